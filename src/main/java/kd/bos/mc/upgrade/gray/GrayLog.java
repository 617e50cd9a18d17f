/*
 * Form plugin that, when the form creates new data, reads the numeric updateId custom parameter
 * and shows that upgrade's gray log in the markdown control. When no log exists, it shows a prompt
 * to run the complete-gray-upgrade operation instead.
 */
package kd.bos.mc.upgrade.gray;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 灰度日志
 */
public class GrayLog extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String updateId = (String) getView().getFormShowParameter().getCustomParam("updateId");
        Markdown markdownap = (Markdown) this.getControl("markdownap");
        // A null or empty log selects the prompt branch.
        String log = GrayLogService.queryGrayLog(Long.parseLong(updateId));
        if (log == null || log.length() == 0) {
            markdownap.setText(ResManager.loadKDString("请执行“完成灰度升级”操作。","GrayLog_0","bos-mc-upgrade"));
        } else {
            markdownap.setText(GrayLogService.queryGrayLog(Long.parseLong(updateId)));
        }
    }
}
