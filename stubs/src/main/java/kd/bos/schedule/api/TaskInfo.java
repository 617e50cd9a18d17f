// Stands in for the platform class kd.bos.schedule.api.TaskInfo: the state of one run of a job, as its task
// reports it (progress, description, custom data).
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskInfo {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String STOPPED = "STOPPED";
    public static final String FAILED = "FAILED";

    private final String id;
    private final String jobId;
    private volatile String status = SCHEDULED;
    private volatile int progress;
    private volatile String desc;
    private volatile String failure;
    private volatile boolean stopRequested;
    private final Map<String, Object> customData = new LinkedHashMap<>();

    public TaskInfo(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || STOPPED.equals(status) || FAILED.equals(status);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The error that ended a failed task.
     */
    public String getFailure() {
        return failure;
    }

    public void setFailure(String failure) {
        this.failure = failure;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public synchronized Map<String, Object> getCustomData() {
        return new LinkedHashMap<>(customData);
    }

    public synchronized void putCustomData(Map<String, Object> data) {
        customData.putAll(data);
    }

    @Override
    public String toString() {
        return id + " " + status + " " + progress + "% " + desc + " " + getCustomData()
                + (failure == null ? "" : " " + failure);
    }
}
