/*
 * Persists the execution-time estimate task with plain SQL on the base route. A header row goes
 * into t_mc_estimate_time, and each SqlEstimate becomes one t_mc_estimate_detail row whose fid is
 * the header's id. taskIsExists looks up the header. deleteSqlEstimateTimeById removes the header
 * and detail rows for one fid. finishTask changes the status through the entity layer instead of
 * SQL.
 */
package kd.bos.mc.upgrade.pre.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.sql.tool.scanobject.SqlEstimate;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeEstimateTimeTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * 执行时间预估表ServiceHelper
 */
public class EstimateTimeServiceHelper {

    /**
     * 添加预估时间任务记录
     */
    public static void addEstimateTimeTaskRecord(PreUpgradeEstimateTimeTask task) {
        String sql = "insert into t_mc_estimate_time(fid, fbillno, fclusterid, foperatorid, foperatetime, fstatus) values (?, ?, ?, ?, ?, ?) ";
        // A new header row is always written with status "B"; no status is read from the task.
        Object[] params = {task.getPkId(), task.getBillNo(), task.getClusterId(), task.getOperatorId(), task.getDate(), "B"};
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * 判断预估时间任务记录是否存在
     *
     * @param pkId 任务ID
     */
    public static boolean taskIsExists(Long pkId) {
        String sql = "select fid from t_mc_estimate_time where fid = ?";
        Object[] params = {pkId};
        // ResultSet::next gives true when at least one row has this fid and false when none does.
        return DB.query(DBRoute.base, sql, params, ResultSet::next);
    }

    /**
     * 添加执行时间预估详情
     *
     * @param task 执行时间预估任务
     */
    public static void addEstimateTimeDetail(PreUpgradeEstimateTimeTask task) {
        List<SqlEstimate> sqlEstimates = task.getSqlEstimates();
        // A null or empty estimate list writes nothing and allocates no ids.
        if (CollectionUtils.isEmpty(sqlEstimates)) {
            return;
        }
        String sql = "insert into t_mc_estimate_detail(fid, fentryid, fseq, fdcid, ftablename, fcount, fsize, fpatch, fdm, fscript, fsql_tag, fcosttime, fsequence) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        int size = sqlEstimates.size();
        // All entry ids are allocated in one call, so entryIds[i] belongs to sqlEstimates.get(i).
        long[] entryIds = DB.genLongIds("t_mc_estimate_detail", size);
        List<Object[]> params = new ArrayList<>(size);
        // seq starts at 1 and follows list order, so three estimates get fseq 1, 2 and 3.
        for (int i = 0, seq = 1; i < size; i++) {
            Object[] param = new Object[13];
            param[0] = task.getPkId();
            param[1] = entryIds[i];
            param[2] = seq++;
            SqlEstimate sqlEstimate = sqlEstimates.get(i);
            param[3] = sqlEstimate.getDataCenter().getCenterId();
            param[4] = sqlEstimate.getTableName();
            // In this insert fcount comes before fsize, so the row count goes in param[5] and the
            // size in param[6].
            param[5] = new BigDecimal(sqlEstimate.getRows());
            param[6] = new BigDecimal(sqlEstimate.getSize());
            param[7] = sqlEstimate.getPatchName();
            param[8] = sqlEstimate.getDmName();
            param[9] = sqlEstimate.getScriptName();
            param[10] = sqlEstimate.getSql();
            param[11] = sqlEstimate.getCosttime();
            param[12] = sqlEstimate.getSequence();
            params.add(param);
        }

        // Every detail row is sent in a single batch call.
        DB.executeBatch(DBRoute.base, sql, params);
    }

    /**
     * 删除执行时间预估主表和子表的sql
     *
     * @param id 执行时间预估主表id
     */
    public static boolean deleteSqlEstimateTimeById(Long id) {
        String sql = "DELETE FROM t_mc_estimate_time WHERE FID = ?";
        Object[] params = {id};
        // The same one-element parameter array is reused for both deletes.
        DB.execute(DBRoute.base, sql, params);
        sql = "DELETE FROM t_mc_estimate_detail WHERE FID = ?";
        // Only the outcome of the detail delete is returned; the header delete's result is
        // discarded.
        return DB.execute(DBRoute.base, sql, params);
    }

    public static void finishTask(PreUpgradeEstimateTimeTask task) {
        // The status is set by loading and saving the mc_estimate_time entity rather than by an
        // UPDATE statement.
        PreUpgradeServiceHelper.updateTaskStatus("mc_estimate_time", task.getPkId(), "C");
    }
}
