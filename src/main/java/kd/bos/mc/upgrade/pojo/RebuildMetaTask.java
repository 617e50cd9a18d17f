package kd.bos.mc.upgrade.pojo;

import java.util.Date;

/**
 * The remote metadata-rebuild task of one data center: its id, when it started and how long it
 * may run (milliseconds).
 */
public class RebuildMetaTask {

    private final long timeout;
    private Date startTime;
    private String taskId;

    public RebuildMetaTask(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * A task not started yet has not timed out.
     */
    public boolean isTimeout() {
        return startTime != null && System.currentTimeMillis() - startTime.getTime() > timeout;
    }
}
