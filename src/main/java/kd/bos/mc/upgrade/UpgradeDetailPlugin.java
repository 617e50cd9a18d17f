/*
 * Shows one upgrade's progress from its status log, keyed by the updateId show parameter. Opening
 * the form and the refresh button both call refresh. It reads the log once and writes the overall
 * state and percentage. Then, for each segment in the info array, it opens or reuses an embedded
 * step form and fills in its description, progress, data-center status and log. The page cache
 * maps updateId_processCode to the step form's page id, so each segment's form is opened once per
 * page and later refreshes write into the same view. The stop button goes through the shutdown
 * helper from UpgradeShutdownFactory.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.core.upgrade.AbstractUpgradeShutdown;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.flow.service.UpgradeExecution;
import kd.bos.mc.upgrade.framework.UpgradeShutdownFactory;

/**
 * Progress of one upgrade (forms mc_upgradedetail and mc_upgrade_detail): the overall state and one step panel
 * (form mc_upgrade_step) per segment with its progress, time, data centers and log lines, read again on open and
 * on refresh; the stop button asks the node running the upgrade to terminate it.
 */
public class UpgradeDetailPlugin extends AbstractFormPlugin {

    /**
     * Toolbar that holds the refresh and stop items; registerListener attaches the click listener
     * to it.
     */
    private static final String TOOLBAR = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("refresh".equals(evt.getItemKey())) {
            refresh();
        } else if ("stop".equals(evt.getItemKey())) {
            stop();
        }
    }

    /**
     * Parses the updateId custom parameter with ObjectUtil.parseLong; every action reads it again
     * instead of keeping it in a field.
     */
    private long updateId() {
        return ObjectUtil.parseLong(getView().getFormShowParameter().getCustomParam("updateId"));
    }

    private void refresh() {
        long updateId = updateId();
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        // With no status log, the values already on the form stay as they are and only an error
        // notification is shown.
        if (statusLog == null) {
            getView().showErrorNotification(ResManager.loadKDString("无法获取此次升级的状态信息，可能相关日志已被删除",
                    "UpgradeDetailPlugin_0", "bos-mc-upgrade"));
            return;
        }
        getModel().setValue("stat", statusLog.getString("stat"));
        getModel().setValue("process", statusLog.getIntValue("process"));
        IPageCache cache = getView().getService(IPageCache.class);
        for (Object item : statusLog.getJSONArray("info")) {
            JSONObject segment = (JSONObject) item;
            String code = segment.getString("processCode");
            // The key pairs the upgrade with the segment; for example, updateId 1001 and
            // processCode dc give the key 1001_dc.
            String key = updateId + "_" + code;
            // The first time a segment appears, mc_upgrade_step opens inside the container
            // flex_<code>, which must exist on this form, and the new page id is stored so later
            // refreshes find the same child view.
            if (cache.get(key) == null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("mc_upgrade_step");
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey("flex_" + code);
                parameter.setCustomParam("code", code);
                getView().showForm(parameter);
                cache.put(key, parameter.getPageId());
            }
            // These values are set on every refresh, not only when the form first opens, so they
            // follow the latest status log.
            IFormView step = getView().getView(cache.get(key));
            step.getModel().setValue("code", code);
            step.getModel().setValue("updateid", updateId);
            step.getModel().setValue("description", segment.getString("description"));
            // UpgradeExecution wraps the step view; status, consuming time and progress all come
            // from this segment (progress also uses updateId) and are written to the step form.
            UpgradeExecution execution = new UpgradeExecution(step);
            execution.refreshProgress(segment.getString("status"), execution.getConsumingTime(segment),
                    execution.getProgress(segment, updateId));
            // Only codes in UPGRADE_DC_STEPS get a data-center status; other steps never have
            // datacenters set here.
            if (UpgradeExecution.UPGRADE_DC_STEPS.contains(code)) {
                step.getModel().setValue("datacenters", UpdateService.getDataCenterStatus(updateId, code));
            }
            step.getModel().setValue("log", UpgradeUtil.getEnvUpdateLogs(updateId, code));
        }
    }

    private void stop() {
        long updateId = updateId();
        AbstractUpgradeShutdown helper = UpgradeShutdownFactory.getHelper();
        // A true check means the upgrade has ended, so nothing is sent; otherwise shutdown is
        // requested, and the success message only confirms that the request was sent.
        if (helper.check(updateId)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("升级[%s]已结束，无法终止。",
                    "UpgradeDetailPlugin_1", "bos-mc-upgrade"), updateId));
            return;
        }
        helper.shutdown(updateId);
        getView().showSuccessNotification(ResManager.loadKDString("已发送终止升级请求。", "UpgradeDetailPlugin_2",
                "bos-mc-upgrade"));
    }
}
