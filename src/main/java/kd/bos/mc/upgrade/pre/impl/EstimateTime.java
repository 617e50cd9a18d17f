/*
 * Estimate-time step. scan builds a realtime background job description and stores it in the
 * context without running anything. The job carries the estimate task, the big-table scan results
 * and the patch's DM count and DM list. addRecord writes a t_mc_pre_record row for the estimate
 * task with operate type "1". scan dereferences the estimate task, the scan task and the patch
 * info, so the context must already hold all three.
 */
package kd.bos.mc.upgrade.pre.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeEstimateTimeTask;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeRecord;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 执行时间预估
 */
public class EstimateTime extends UpgradeScanStep {

    public EstimateTime(PreUpgradeContext context) {
        super(context);
    }

    @Override
    public void scan() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("执行时间预估", "EstimateTime_1", "bos-mc-upgrade"));
        jobInfo.setNumber("estimateTimeScan");
        // A fresh random UUID gives each job description a distinct id.
        jobInfo.setId(UUID.randomUUID().toString());
        // The job runs the task class named here, while the click handler class is set on the form
        // info below.
        jobInfo.setTaskClassname("kd.bos.mc.upgrade.pre.sqlscan.EstimateTimeTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>();
        // Every param value is a String. The task and big tables are serialized with fastjson, the
        // DMs with SerializationUtils, and the DM count with String.valueOf.
        params.put("task", JSON.toJSONString(context.getEstimateTimeTask()));
        params.put("bigTables", JSON.toJSONString(context.getScanTask().getScanResults()));
        params.put("dmCount", String.valueOf(context.getPatchInfo().getDmCount()));
        params.put("dms", SerializationUtils.toJsonString(context.getPatchInfo().getDms()));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行时间预估扫描任务", "EstimateTime_2", "bos-mc-upgrade"));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.mc.upgrade.pre.sqlscan.EstimateTimeTaskClick");
        // Nothing is started here; the job form info is only stored in the context.
        context.setEstimateTimeTaskInfo(jobFormInfo);
    }

    @Override
    public void addRecord() {
        PreUpgradeEstimateTimeTask estimateTimeTask = context.getEstimateTimeTask();
        PreUpgradeRecord preUpgradeRecord = new PreUpgradeRecord(estimateTimeTask.getPkId());
        preUpgradeRecord.setBillNo(estimateTimeTask.getBillNo());
        // Operate type "1" separates this record from the big-table scan record, which uses "0".
        preUpgradeRecord.setOperateType("1");
        preUpgradeRecord.setOperateDate(estimateTimeTask.getDate());
        preUpgradeRecord.setOperatorId(estimateTimeTask.getOperatorId());
        preUpgradeRecord.setClusterId(estimateTimeTask.getClusterId());
        PreUpgradeServiceHelper.addPreUpgradeRecord(preUpgradeRecord);
    }

    @Override
    public String getStatusConditionKey() {
        // Condition key specific to this step; ScanBigTable uses scan_status instead.
        return "estimate_time_status";
    }

}
