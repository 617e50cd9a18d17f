package kd.bos.mc.upgrade.pojo;

import java.util.Date;

import kd.bos.mc.upgrade.enums.DMStatusEnum;

/**
 * One DM upgrade task sent to a data center: its log row, the remote task id, its state and
 * times. The end time is set while the state is final.
 */
public class DMUpgradeInfo {

    private final long logId;
    private final Long timeout;
    private final Date startTime;
    private Date endTime;
    private String taskId;
    private DMStatusEnum dmStatusEnum;

    /**
     * @param logId   the t_mc_updatacenterlog row
     * @param timeout milliseconds the task may run; null for no limit
     */
    public DMUpgradeInfo(long logId, Long timeout) {
        this.logId = logId;
        this.timeout = timeout;
        this.startTime = new Date();
    }

    public long getLogId() {
        return logId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public DMStatusEnum getDmStatusEnum() {
        return dmStatusEnum;
    }

    public void setDmStatusEnum(DMStatusEnum dmStatusEnum) {
        this.dmStatusEnum = dmStatusEnum;
        this.endTime = dmStatusEnum != null && Boolean.TRUE.equals(dmStatusEnum.getUltimate()) ? new Date() : null;
    }

    /**
     * @param cosmicStatus the status code the data center reports (an unknown code gives ERROR)
     */
    public void setDmStatusEnum(String cosmicStatus) {
        setDmStatusEnum(DMStatusEnum.getByCosmicStatus(cosmicStatus));
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isTimeout() {
        return timeout != null && System.currentTimeMillis() - startTime.getTime() > timeout;
    }
}
