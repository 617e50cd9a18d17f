/*
 * Groups the shared pre-upgrade database operations. It allocates task ids and inserts an
 * estimate-time header in its own transaction. It writes one t_mc_pre_record row per recorded
 * operation, changes a task's status through the entity layer and builds the fixed step list. The
 * scan and estimate helpers call updateTaskStatus to finish their tasks, and the step classes call
 * addPreUpgradeRecord.
 */
package kd.bos.mc.upgrade.pre.helper;

import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeRecord;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeSteps;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 【升级预处理】服务Helper
 * 规则：
 * 1、升级预处理相关的信息操作，都涵盖在这里面；
 * 2、方法命名规则：
 * 2.1 前缀：
 * get 获取信息，不修改db相关数据
 * add 添加db数据
 * delete 删除db数据
 * update 更新db数据
 * 2.2 后缀（无）：
 * Type 跟类型相关
 * Id 跟ID相关
 * Name 跟名称相关
 * Number 跟编号相关
 */
public class PreUpgradeServiceHelper {

    private static final Logger LOG = LoggerBuilder.getLogger(PreUpgradeServiceHelper.class);

    /**
     * get
     */
    public static Long genEstimateTimeTaskId() {
        // Ids are drawn from the t_mc_pre_record sequence. createNewEstimateTimeBaseTask stores
        // the result as the fid of a t_mc_estimate_time row.
        return DB.genLongId("t_mc_pre_record");
    }

    /**
     * 新建一个执行时间预估任务
     */
    public static Long createNewEstimateTimeBaseTask(Long clusterId, Long userId, Date date, String status) {
        String sql = "insert into t_mc_estimate_time(fid, fbillno, fclusterid, foperatorid, foperatetime, fstatus) values (?, ?, ?, ?, ?, ?) ";
        long id = genEstimateTimeTaskId();
        // fbillno is the first 30 characters of a random 36-character UUID string.
        Object[] params = {id, UUID.randomUUID().toString().substring(0, 30), clusterId, userId, date, status};
        // requiresNew runs the insert in a separate transaction, which commits or rolls back apart
        // from any transaction the caller holds.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.base, sql, params);
                return id;
            } catch (Exception ex) {
                // On failure the inner transaction is marked for rollback and null is returned
                // instead of an exception, so callers have to check for null.
                handle.markRollback();
                LOG.error("createNewScanBaseTask error", ex);
                return null;
            }
        }
    }

    /*
     * add
     */
    public static void addPreUpgradeRecord(PreUpgradeRecord preUpgradeRecord) {
        String sql = "insert into t_mc_pre_record(fid, fbillno, foperatetime, foperatorid, foperatetype, fclusterid) values (?, ?, ?, ?, ?, ?) ";
        Object[] params = {preUpgradeRecord.getPkId(), preUpgradeRecord.getBillNo(), preUpgradeRecord.getOperateDate(), preUpgradeRecord.getOperatorId(), preUpgradeRecord.getOperateType(), preUpgradeRecord.getClusterId()};
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * update
     */
    public static void updateTaskStatus(String entityName, Long taskId, String status) {
        // The task is loaded by id from the named entity, its status field is set, and the whole
        // object is saved back.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, entityName);
        task.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * get
     */
    public static PreUpgradeSteps createPreUpgradeSteps() {
        PreUpgradeSteps steps = new PreUpgradeSteps();
        // Steps are added in a fixed order: scan, then patch, then estimate time.
        steps.addStep("step_scan");
        steps.addStep("step_patch");
        steps.addStep("step_estimate_time");
        return steps;
    }

}
