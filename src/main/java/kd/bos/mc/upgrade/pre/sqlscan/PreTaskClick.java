/*
 * Handles the click on a running pre-upgrade task notice. click looks up the task. A finished task
 * is cleared and a success message is shown; for a running one it either shows a modal progress
 * form on the page that started the task or, when that page is gone, a tip message. Subclasses
 * supply only the two message texts.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class PreTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        // The parent's handling runs first; queryTask below then reads the current task state.
        super.click(e);
        TaskInfo taskInfo = queryTask();
        //打开时间进度界面
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            //任务结束
            //删除任务信息
            e.setClearTask(true);
            this.getMainView().showSuccessNotification(this.getSuccessNotification());
        } else {
            // With no parent view there is no page to open the progress form on.
            if (parentView == null) {
                this.getMainView().showTipNotification(this.getTipNotification());
            } else {
                this.showProgress(parentView);
            }
        }
    }

    /**
     * 成功提示
     */
    protected abstract String getSuccessNotification();

    /**
     * 查看进度提示
     */
    protected abstract String getTipNotification();

    private void showProgress(IFormView view) {
        // Opens the form only when none is already shown, so repeated clicks do not stack modal
        // forms.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            // The progress form gets the serialized job info and task id, which link it to the
            // running task.
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            // The form is opened on the parent view, so that view's actions are sent through the
            // main view.
            this.getMainView().sendFormAction(view);
            // Keeps the new form's page id on this click handler.
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
