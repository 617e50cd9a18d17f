/*
 * Controls how one upgrade step's panel appears on its form. It collapses and expands the step's
 * content, folds the sibling step panels listed in the parent page cache, and renders a segment's
 * progress percentage, colour and elapsed time. Progress comes straight from the segment JSON, or,
 * for data-centre steps, from the share of finished rows in the data-centre update log. Elapsed
 * time comes from the segment's start and finish timestamps, with fallbacks for missing values.
 * The collapsed or expanded state is written to the page cache under kdfont, next to the arrow
 * icon class.
 */
package kd.bos.mc.upgrade.flow.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.servicehelper.TimeServiceHelper;

import org.slf4j.Logger;

public class UpgradeExecution {

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeExecution.class);

    /**
     * 数据中心升级步骤
     */
    public static final List<String> UPGRADE_DC_STEPS = Arrays.asList(ProcessCode.DATACNETER_UPDATE.getProcessCode(), ProcessCode.METE_SCHEMA_UPDATE.getProcessCode(), ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode());

    /**
     * Form of the step this helper acts on; every control lookup, cache access and form action
     * goes through it.
     */
    IFormView view;

    public UpgradeExecution(IFormView view) {
        this.view = view;
    }

    /**
     * Collapses this step: the arrow points right, the content panel is hidden and a border is
     * drawn on the hosting panel. The cache records the same icon class.
     */
    public void bottomToRight(Vector vector) {
        IPageCache cache = view.getService(IPageCache.class);
        cache.put("kdfont", "kdfont kdfont-right");
        vector.setFontClass("kdfont kdfont-right");
        view.setVisible(Boolean.FALSE, new String[]{"pnl_content"});
        showPanelBorder(true);
    }

    /**
     * Expands this step, the inverse of bottomToRight: the arrow points down, content is shown and
     * the host border is removed.
     */
    public void rightToBottom(Vector vector) {
        IPageCache cache = view.getService(IPageCache.class);
        cache.put("kdfont", "kdfont kdfont-bottom");
        vector.setFontClass("kdfont kdfont-bottom");
        view.setVisible(Boolean.TRUE, new String[]{"pnl_content"});
        showPanelBorder(false);
    }

    /**
     * Collapses the other step panels of the same upgrade. The parent cache maps keys to page ids.
     * An entry is folded when its key contains the upgrade id but not this step's code, and its
     * page id is not in the notExpand list. Example: with updateid 42, a key containing 42 but not
     * this code is folded.
     */
    public void foldPanel() {
        IPageCache parentCache = (IPageCache) view.getParentView().getService(IPageCache.class);
        Map<String, String> caches = parentCache.getAll();
        String code = (String) view.getModel().getValue("code");
        // String.valueOf turns a null updateid into the text "null", which is then matched as a
        // substring.
        String updateid = String.valueOf(view.getModel().getValue("updateid"));
        Set<String> notExpandItem = this.getNotExpandItem(parentCache);
        for (Map.Entry<String, String> entry : caches.entrySet()) {
            String key = entry.getKey();
            String pageId = entry.getValue();
            // Plain substring checks, so any key containing these texts matches.
            if (!key.contains(code) && key.contains(updateid) && !notExpandItem.contains(pageId)) {
                IFormView otherStepView = view.getView(pageId);
                Vector vector = (Vector) otherStepView.getControl("vector");
                IPageCache otherCache = otherStepView.getService(IPageCache.class);
                otherCache.put("kdfont", "kdfont kdfont-right");
                vector.setFontClass("kdfont kdfont-right");
                otherStepView.setVisible(Boolean.FALSE, new String[]{"pnl_content"});
                // Each folded view's changes are pushed to the client with its own form action.
                view.sendFormAction(otherStepView);
            }
        }
    }

    /**
     * 刷新进度条
     */
    public void refreshProgress(String status, long consumingTime, String progress) {
        SegmentStatusEnum segmentStatus = SegmentStatusEnum.getByName(status);
        // SUCCESS and WARN force 100%, and FAILURE and TERMINATED keep the reported value. RUNNING
        // shows the time so far, while the other listed states show a total. Any other status
        // hides the three controls.
        switch (segmentStatus) {
            case SUCCESS:
                // 完成
                view.setVisible(Boolean.TRUE, new String[]{"lbl_progress", "lbl_total_time", "link_detail"});
                updateProgress("100%", "#1BA854");
                updateCostTime(false, consumingTime);
                break;
            case RUNNING:
                // 更新中
                view.setVisible(Boolean.TRUE, new String[]{"lbl_progress", "lbl_total_time", "link_detail"});
                // 预防数据中心((t_mc_updatacenterlog)最后一行记录状态没更新成功情况的处理。
                if (StringUtils.equals(progress, "100%")) {
                    // While running, the bar therefore never reads as complete.
                    progress = "99%";
                }
                updateProgress(progress, "#5582F3");
                updateCostTime(true, consumingTime);
                break;
            case FAILURE:
            case TERMINATED:
                // 失败
                view.setVisible(Boolean.TRUE, new String[]{"lbl_progress", "lbl_total_time", "link_detail"});
                updateProgress(progress, "#FB2323");
                updateCostTime(false, consumingTime);
                break;
            case WARN:
                // 警告
                view.setVisible(Boolean.TRUE, new String[]{"lbl_progress", "lbl_total_time", "link_detail"});
                updateProgress("100%", "#FF991C");
                updateCostTime(false, consumingTime);
                break;
            default:
                view.setVisible(Boolean.FALSE, new String[]{"lbl_progress", "lbl_total_time", "link_detail"});
                break;
        }
    }

    /**
     * Returns an integer percentage string such as 45%. An empty or null log result leaves it at
     * 0%.
     */
    public String getProgress(JSONObject segment, long updateId) {
        int progress = 0;
        String processCode = segment.getString("processCode");

        // 非数据中心升级步骤直接取进度，否则按数据中心升级记录计算
        if (!UPGRADE_DC_STEPS.contains(processCode)) {
            // fastjson's getIntValue yields 0 when the process field is absent.
            progress = segment.getIntValue("process");
        } else {
            // Each log row for this execution number counts as one data-centre task. Progress is
            // the share of tasks whose state is terminal.
            String sql = "select fid, fstate from t_mc_updatacenterlog where fexcutenumber = ?";
            Object[] params = new Object[]{updateId};
            try (DataSet data = DB.queryDataSet("getDcUpdateProgress", DBRoute.base, sql, params)) {
                if (Objects.nonNull(data) && !data.isEmpty()) {
                    int finishCount = 0;
                    int sum = 0;
                    for (Row datum : data) {
                        String state = datum.getString("fstate");
                        DMStatusEnum dmStatusEnum = DMStatusEnum.getByName(state);
                        if (dmStatusEnum.getUltimate()) {
                            finishCount++;
                        }
                        sum++;
                    }
                    // Example: 3 of 8 rows finished gives 3 / 8 * 100 = 37.5, which rounds to 38.
                    progress = sum == 0 ? 0 : (int) Math.round(finishCount * 1D / sum * 100);
                }
            }
        }
        return progress + "%";
    }

    /**
     * 获取步骤消耗的时间
     */
    public long getConsumingTime(JSONObject segment) {
        // Any failure while mapping or reading the segment is logged and gives 0.
        try {
            SegmentDetails segmentDetails = segment.toJavaObject(SegmentDetails.class);
            SegmentStatusEnum statusEnum = segmentDetails.getStatus();
            long startTime = Objects.isNull(segmentDetails.getStartTime()) ? 0 : segmentDetails.getStartTime();
            long finishTime = Objects.isNull(segmentDetails.getFinishTime()) ? 0 : segmentDetails.getFinishTime();
            // 瞬间失败无明细时开始时间、结束时间从所有明细记录中取。
            if (statusEnum.getUltimate() && finishTime <= 0) {
                long consumingTime = 0;
                if (Objects.nonNull(segmentDetails.getSteps())) {
                    for (Map.Entry<String, SegmentDetails.StepsDetails> entry : segmentDetails.getSteps().entrySet()) {
                        SegmentDetails.StepsDetails stepsDetails = entry.getValue();
                        consumingTime += stepsDetails.getCostTime();
                    }
                }
                if (Objects.nonNull(segmentDetails.getDcInfo())) {
                    for (Map.Entry<String, SegmentDetails.DcDetails> entry : segmentDetails.getDcInfo().entrySet()) {
                        SegmentDetails.DcDetails dcDetails = entry.getValue();
                        if (Objects.nonNull(dcDetails.getFinishTime()) && dcDetails.getFinishTime() >= 0) {
                            long costTime = dcDetails.getFinishTime() - dcDetails.getStartTime();
                            consumingTime = Math.max(consumingTime, costTime);
                        }
                    }
                }
                return consumingTime;
            }
            // 计算耗时(没有结束时间时用当前时间近似计算)
            if (startTime > 0 && (SegmentStatusEnum.RUNNING == statusEnum || finishTime <= 0)) {
                finishTime = TimeServiceHelper.getTimeStamp();
            }
            // Example: start 1000, status RUNNING, current time 6000 gives 5000.
            return finishTime - startTime;
        } catch (Exception e) {
            LOGGER.warn("Incompatible with old upgrade records, please check!", e);
            return 0;
        }
    }

    /**
     * Sets the label text and changes its font colour through the fc metadata key.
     */
    private void updateProgress(String progress, String color) {
        Label label = (Label) view.getControl("lbl_progress");
        label.setText(progress);
        Map<String, Object> style = new HashMap<>();
        style.put("fc", color);
        view.updateControlMetadata("lbl_progress", style);
    }

    /**
     * Uses the "elapsed" wording while updating and the "total" wording otherwise;
     * CommonUtils.formatTime renders the duration.
     */
    private void updateCostTime(boolean isUpdating, long consumingTime) {
        Label label = (Label) view.getControl("lbl_total_time");
        String time = CommonUtils.formatTime(consumingTime);
        String format = isUpdating ?
                ResManager.loadKDString("已耗时：%s", "UpgradeExecution_0", "bos-mc-upgrade", new Object[0])
                : ResManager.loadKDString("总耗时：%s", "UpgradeExecution_1", "bos-mc-upgrade", new Object[0]);
        label.setText(String.format(format, time));
    }

    public void showPanelBorder(boolean isShow) {
        // 收缩和展开控制面板边框
        String panelKey = view.getFormShowParameter().getOpenStyle().getTargetKey();
        Map<String, Object> border = new HashMap<>(1);
        border.put("b", isShow ? "1px_solid_#eaebef" : "0px_solid_#eaebef");
        Map<String, Object> borderStyle = new HashMap<>(1);
        borderStyle.put("b", border);
        Map<String, Object> style = new HashMap<>(1);
        style.put("s", borderStyle);
        view.getParentView().updateControlMetadata(panelKey, style);
        // The metadata change is made on the parent view, so that view's form action is sent for
        // the change to reach the client.
        view.sendFormAction(view.getParentView());
    }

    /**
     * Reads the comma-separated page ids stored under notExpand. A blank value gives an empty set,
     * so no page is excluded from folding.
     */
    private Set<String> getNotExpandItem(IPageCache cache) {
        String value = cache.get("notExpand");
        if (StringUtils.isBlank(value)) {
            return new HashSet<>();
        } else {
            // Items are not trimmed, so spaces around commas stay part of the ids.
            return new HashSet<>(Arrays.asList(value.split(",")));
        }
    }
}
