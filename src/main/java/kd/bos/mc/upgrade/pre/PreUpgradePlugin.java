/*
 * Drives the wizard through two plugin fields, the current step and a shared PreUpgradeContext,
 * and itemClick reads both. Each click creates a fresh step handler from the current step name. It
 * checks the handler against conditions rebuilt from the model and the stored task records. Only
 * on success does it create a task for a scan, execute the handler, and then either dispatch a job
 * or move the step pointer. The scan task must exist before an estimate task is created, because
 * the estimate copies the scan's stored results.
 */
package kd.bos.mc.upgrade.pre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.helper.ScanBigTableServiceHelper;
import kd.bos.mc.upgrade.pre.impl.EstimateTime;
import kd.bos.mc.upgrade.pre.impl.ScanBigTable;
import kd.bos.mc.upgrade.pre.impl.SelectPatch;
import kd.bos.mc.upgrade.pre.impl.UpgradeScanStep;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeEstimateTimeTask;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeScanTask;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeSteps;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 升级预处理向导：大表扫描（step_scan） -> 选择补丁（step_patch） -> 执行时间预估（step_estimate_time）。
 * Toolbar items (previous, next, scan, export) go to the current step's validate and execute; a scan
 * dispatches the task its step built, and the task id is kept in the page cache under "taskid". The
 * cluster comes from the custom parameter "clusterid"; the model holds select_dc (the data centers to
 * scan) and patch_path (the selected patch's warehouse path).
 */
public class PreUpgradePlugin extends AbstractFormPlugin {

    /**
     * Shared by every handler that getPreUpgrade creates; it carries the cluster, paths, selected
     * data centers and both task records from one click to the next.
     */
    private PreUpgradeContext context;

    /**
     * Changes only on next or previous after validate passes; at the first or last step the
     * pointer stays where it is.
     */
    private PreUpgradeSteps.PreUpgradeStep step;

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter may arrive as any type, so it is turned into text and parsed as a
        // long cluster id.
        context = new PreUpgradeContext(Long.valueOf(String.valueOf(getView().getFormShowParameter().getCustomParam("clusterid"))));
        context.setPatchType(new PatchType(0));
        step = PreUpgradeServiceHelper.createPreUpgradeSteps().findStep("step_scan");
        // Seeds select_dc with the empty collection of a new mc_scan_big_table object, so no data
        // centers start out chosen.
        getModel().setValue("select_dc", BusinessDataServiceHelper.newDynamicObject("mc_scan_big_table")
                .getDynamicObjectCollection("select_dc"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String op = evt.getItemKey();
        IPreUpgrade preUpgrade = getPreUpgrade();
        PreUpgradeResult result = preUpgrade.validate(op, getConditions());
        if (!result.isSuccess()) {
            getView().showTipNotification(result.getMessage());
            return;
        }
        // A task is created and dispatched only for "scan" on an UpgradeScanStep; on any other
        // step, "scan" goes through validate and execute only.
        boolean scan = "scan".equals(op) && preUpgrade instanceof UpgradeScanStep;
        if (scan) {
            // newTask runs before execute, so the context already holds the new task record when
            // the handler executes.
            newTask(preUpgrade instanceof ScanBigTable);
        }
        preUpgrade.execute(op);
        if (scan) {
            // ScanBigTable dispatches the scan job and any other scan step dispatches the estimate
            // job; the returned job id replaces any earlier one under "taskid".
            String taskId = JobDispatcher.dispatch(preUpgrade instanceof ScanBigTable
                    ? context.getScanBigTableTaskInfo() : context.getEstimateTimeTaskInfo(), getView());
            getView().getService(IPageCache.class).put("taskid", taskId);
        } else if ("next".equals(op) && step.getNext() != null) {
            step = step.getNext();
        } else if ("previous".equals(op) && step.getPrevious() != null) {
            step = step.getPrevious();
        }
    }

    private IPreUpgrade getPreUpgrade() {
        // Any step name other than step_scan or step_patch, including step_estimate_time, gets
        // EstimateTime.
        switch (step.getStepName()) {
            case "step_scan":
                return new ScanBigTable(context);
            case "step_patch":
                return new SelectPatch(context);
            default:
                return new EstimateTime(context);
        }
    }

    private Map<String, Object> getConditions() {
        String path = (String) getModel().getValue("patch_path");
        // Side effect: each click overwrites the context's paths with the current patch_path,
        // which may be null.
        context.setPaths(Collections.singletonList(path));
        Map<String, Object> conditions = new HashMap<>(4);
        conditions.put("select_dc", getModel().getValue("select_dc"));
        // A null status means this page has not created that task yet, or its record cannot be
        // loaded.
        conditions.put("scan_status", getStatus("mc_scan_big_table",
                context.getScanTask() == null ? null : context.getScanTask().getPkId()));
        conditions.put("estimate_time_status", getStatus("mc_estimate_time",
                context.getEstimateTimeTask() == null ? null : context.getEstimateTimeTask().getPkId()));
        // 0 or 1: the patch counts as selected whenever its path is not blank.
        conditions.put("patch_select_count", StringUtils.isBlank(path) ? 0 : 1);
        return conditions;
    }

    /**
     * The status of the task's record (B running, C complete), or null when there is none.
     */
    private static String getStatus(String entity, Long pkId) {
        DynamicObject task = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, entity);
        return task == null ? null : task.getString("status");
    }

    private void newTask(boolean scanTask) {
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        if (scanTask) {
            // fbasedataid_id holds the id of each data center chosen in the multi-select field.
            List<Long> dcIds = ((DynamicObjectCollection) getModel().getValue("select_dc")).stream()
                    .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Loads the chosen data centers of the cluster from the comma-joined ids; for example,
            // ids [3, 7] are sent as "3,7".
            context.setDataCenters(DataCenterService.getDataCenters(context.getClusterId(),
                    dcIds.stream().map(String::valueOf).collect(Collectors.joining(",")), false));
            PreUpgradeScanTask task = new PreUpgradeScanTask();
            task.setPkId(ScanBigTableServiceHelper.genScanTaskId());
            // The bill number is the first 30 characters of a random UUID's 36-character text,
            // dashes included.
            task.setBillNo(UUID.randomUUID().toString().substring(0, 30));
            task.setOperatorId(userId);
            task.setClusterId(context.getClusterId());
            task.setDate(date);
            task.setDcIds(dcIds);
            context.setScanTask(task);
            return;
        }
        PreUpgradeEstimateTimeTask task = new PreUpgradeEstimateTimeTask();
        // The estimate's pk comes from creating its base record with status B (running).
        task.setPkId(PreUpgradeServiceHelper.createNewEstimateTimeBaseTask(context.getClusterId(), userId, date, "B"));
        task.setBillNo(UUID.randomUUID().toString().substring(0, 30));
        task.setOperatorId(userId);
        task.setClusterId(context.getClusterId());
        task.setDate(date);
        context.setEstimateTimeTask(task);
        // Needs a scan task created earlier in this page, because that scan's stored big tables
        // are copied into the context for the estimate.
        context.getScanTask().setScanResults(getScanResults(context.getScanTask().getPkId()));
    }

    /**
     * The big tables the scan task stored, each with its data center.
     */
    private List<BigTable> getScanResults(Long scanTaskId) {
        List<BigTable> bigTables = new ArrayList<>();
        DynamicObject scan = BusinessDataServiceHelper.loadSingle(scanTaskId, "mc_scan_big_table");
        for (DynamicObject row : scan.getDynamicObjectCollection("entryentity")) {
            BigTable bigTable = new BigTable();
            bigTable.setTableName(row.getString("tablename"));
            // Size is kept as plain decimal text with no exponent, and the row count is truncated
            // to a whole number.
            bigTable.setSize(row.getBigDecimal("size").toPlainString());
            bigTable.setRows(row.getBigDecimal("count").toBigInteger());
            bigTable.setDataBaseName(row.getString("db"));
            bigTable.setDataBaseType(row.getString("dbtype"));
            // Matches each row to a data center by dcid among those loaded when the scan was
            // created; a row with no match gets a null data center.
            bigTable.setDataCenter(context.getDataCenters().stream()
                    .filter(dc -> dc.getCenterId() == row.getLong("dcid")).findFirst().orElse(null));
            bigTables.add(bigTable);
        }
        return bigTables;
    }
}
