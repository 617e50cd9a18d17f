// Stands in for the platform class kd.bos.schedule.executor.AbstractTask: the base of scheduled tasks; a task
// reports progress and custom data into its TaskInfo and polls isStop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public boolean isStop() {
        return taskInfo.isStopRequested();
    }

    /**
     * Ends the task at a user's stop request, as the platform does: by throwing its stop error.
     */
    public void stop() {
        throw new KDException(new ErrorCode("TASK_STOPED_BY_USER", "task stopped by user"));
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            taskInfo.putCustomData(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.putCustomData(customData);
    }
}
