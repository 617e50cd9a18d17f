/*
 * Supplies the finished and page-closed messages that PreTaskClick shows for the time-estimate
 * task.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import kd.bos.dataentity.resource.ResManager;

public class EstimateTimeTaskClick extends PreTaskClick {


    @Override
    protected String getSuccessNotification() {
        return ResManager.loadKDString("任务已完成，请在执行时间预估界面查看结果。","EstimateTimeTaskClick_0", "bos-mc-upgrade");
    }

    @Override
    protected String getTipNotification() {
        return ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。","EstimateTimeTaskClick_1", "bos-mc-upgrade");

    }
}
