/*
 * Provides the big-table scan button's two localized messages: a completion notice pointing to the
 * scan results page, and a notice that progress can't reopen once the launching page has closed.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: SQL扫描按钮操作
 *
 */
public class SqlScanTaskClick extends PreTaskClick {

    @Override
    protected String getSuccessNotification() {
        return ResManager.loadKDString("任务已完成，请在大表扫描界面查看结果。", "SqlScanTaskClick_0", "bos-mc-upgrade", new Object[0]);
    }

    @Override
    protected String getTipNotification() {
        return ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "SqlScanTaskClick_1", "bos-mc-upgrade", new Object[0]);
    }
}
