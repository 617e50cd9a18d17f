/*
 * Big-table scan step. Before scanning, it checks that at least one data center is selected and
 * that every selected one is enabled, then runs the inherited checks. scan describes a realtime
 * background job that carries the scan task and the context's data centers as JSON, and stores it
 * in the context. addRecord writes the t_mc_pre_record row for the scan task with operate type
 * "0". Both scan and addRecord read the scan task from the shared context.
 */
package kd.bos.mc.upgrade.pre.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeRecord;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeScanTask;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 大表扫描实现
 */
public class ScanBigTable extends UpgradeScanStep {

    public ScanBigTable(PreUpgradeContext context) {
        super(context);
    }

    @Override
    public void validateScan(PreUpgradeResult result, Map<String, Object> conditions) {
        // The select_dc entry must be present, because a missing entry makes isEmpty throw
        // NullPointerException.
        DynamicObjectCollection datacenters = (DynamicObjectCollection) conditions.get("select_dc");
        if (datacenters.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("请先选择数据中心。", "ScanBigTable_0", "bos-mc-upgrade"));
            return;
        }
        // Each entry's fbasedataid holds the data center object, and every entry whose enable flag
        // is false is collected.
        List<DynamicObject> notEnabledDc = datacenters.stream().filter(dc -> !dc.getDynamicObject("fbasedataid").getBoolean("enable")).collect(Collectors.toList());
        if (!notEnabledDc.isEmpty()) {
            result.setSuccess(false);
            // The numbers of all disabled data centers are joined with commas; for example, DC1
            // and DC3 disabled gives "DC1,DC3" in the message.
            String dcs = notEnabledDc.stream().map(dc -> dc.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining(","));
            result.setMessage(String.format(ResManager.loadKDString("数据中心【%s】未启用。", "ScanBigTable_3", "bos-mc-upgrade"), dcs));
            return;
        }
        // The parent checks run only when both local checks pass, since each failure returns
        // early.
        super.validateScan(result, conditions);
    }

    @Override
    public void scan() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("大表扫描", "ScanBigTable_1", "bos-mc-upgrade"));
        jobInfo.setNumber("scanBigTable");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.mc.upgrade.pre.sqlscan.SqlScanTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>();
        params.put("task", JSON.toJSONString(context.getScanTask()));
        // Only two params are passed, the scan task and the context's data centers, both as
        // fastjson strings.
        params.put("datacenters", JSON.toJSONString(context.getDataCenters()));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("大表扫描任务", "ScanBigTable_2", "bos-mc-upgrade"));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.mc.upgrade.pre.sqlscan.SqlScanTaskClick");
        // No job starts in this method; the form info is only kept in the context.
        context.setScanBigTableTaskInfo(jobFormInfo);
    }

    @Override
    public void addRecord() {
        PreUpgradeScanTask scanTask = context.getScanTask();
        PreUpgradeRecord preUpgradeRecord = new PreUpgradeRecord(scanTask.getPkId());
        preUpgradeRecord.setBillNo(scanTask.getBillNo());
        // Operate type "0" marks a scan record; EstimateTime uses "1".
        preUpgradeRecord.setOperateType("0");
        preUpgradeRecord.setOperateDate(scanTask.getDate());
        preUpgradeRecord.setOperatorId(scanTask.getOperatorId());
        preUpgradeRecord.setClusterId(scanTask.getClusterId());
        PreUpgradeServiceHelper.addPreUpgradeRecord(preUpgradeRecord);
    }

    @Override
    public String getStatusConditionKey() {
        return "scan_status";
    }

}
