package kd.bos.mc.upgrade.entity.validate;

import java.util.Date;

import kd.bos.mc.common.entity.ErrorCode;

/**
 * One pre-check item of a validate task (a row of t_mc_validate_detail) while it runs: its type,
 * and the state, error, cost and finish time it ends with.
 */
public class ValidateJob {

    private final long jobId;
    private final String typeNumber;
    private final String type;
    private String state;
    private ErrorCode errorCode;
    private long costTime;
    private Date finishTime;

    /**
     * @param jobId      the detail row id (fentryid)
     * @param typeNumber the check's type number
     * @param type       the check's type name
     */
    public ValidateJob(long jobId, String typeNumber, String type) {
        this.jobId = jobId;
        this.typeNumber = typeNumber;
        this.type = type;
    }

    public long getJobId() {
        return jobId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }
}
