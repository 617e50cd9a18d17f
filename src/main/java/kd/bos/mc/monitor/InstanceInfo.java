/*
 * Holds one application instance's id and start time; InstanceInfoDto extends it with the app name
 * and loaded libraries.
 */
package kd.bos.mc.monitor;

/**
 * 应用实例
 */
public class InstanceInfo {

    private String instanceId;

    /**
     * Primitive, so 0 when unset.
     */
    private long startTimestamp;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
