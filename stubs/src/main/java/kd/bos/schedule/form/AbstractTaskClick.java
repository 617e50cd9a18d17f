// Stands in for the platform class kd.bos.schedule.form.AbstractTaskClick: handles a click on the notice of a job
// started from a form. JobDispatcher.click fills it in and calls click.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String parentPageId;
    private String progressPageId;

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return JobDispatcher.queryTask(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    /**
     * The view the user clicked the notice in.
     */
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /**
     * The view that started the job, or null once it is closed.
     */
    public IFormView getParentView() {
        return parentPageId == null ? null : mainView.getView(parentPageId);
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null && mainView.getView(progressPageId) != null;
    }
}
