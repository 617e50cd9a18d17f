/*
 * Stores and reads the big-table scan task. A header row goes into t_mc_scan, with one
 * t_mc_scan_dc row per selected data center and one t_mc_scan_detail row per BigTable result. All
 * of these rows share the task's fid. addScanBigTableTaskRecord writes the header and data-center
 * rows together, while results are added by a separate call. finishTask sets status "C" through
 * the mc_scan_big_table entity. getScanTaskId reads back a cluster's newest task through the query
 * layer rather than raw SQL.
 */
package kd.bos.mc.upgrade.pre.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeScanTask;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 大表扫描ServiceHelper
 */
public class ScanBigTableServiceHelper {

    /**
     * 获取集群下，最新一次大表扫描任务id
     *
     * @param clusterId 集群id
     */
    public static Long getScanTaskId(Long clusterId) {
        QFilter filter = new QFilter("cluster", "=", clusterId);
        // Sorting by operatetime descending with a limit of 1 yields only the latest scan task for
        // the cluster.
        DataSet data = QueryServiceHelper.queryDataSet("getScanTaskId",
                "mc_scan_big_table", "id", filter.toArray(), "operatetime desc", 1);
        // try-with-resources closes the DataSet on every path, including the early return for an
        // empty result.
        try (DataSet ignored = data) {
            // A cluster with no scan task gives null rather than an exception.
            if (data == null || data.isEmpty()) {
                return null;
            }
            Row row = data.next();
            return row.getLong("id");
        }
    }

    /**
     * get
     */
    public static Long genScanTaskId() {
        // Allocates from the t_mc_pre_record sequence, the same one used for estimate-time task
        // ids.
        return DB.genLongId("t_mc_pre_record");
    }

    /**
     * 添加大表扫描任务记录
     */
    public static void addScanBigTableTaskRecord(PreUpgradeScanTask task) {
        String sql = "insert into t_mc_scan(fid, fbillno, fclusterid, foperatorid, foperatetime, fstatus) values (?, ?, ?, ?, ?, ?) ";
        // A new scan header is always written with status "B".
        Object[] params = {task.getPkId(), task.getBillNo(), task.getClusterId(), task.getOperatorId(), task.getDate(), "B"};
        DB.execute(DBRoute.base, sql, params);
        // Data-center rows are written in the same call, right after the header, and use the
        // header id as their fid.
        addScanTaskDcList(task.getPkId(), task.getDcIds());
    }

    /**
     * 添加大表扫描任务结果
     *
     * @param task 大表扫描任务
     */
    public static void addScanBigTableTaskResult(PreUpgradeScanTask task) {
        List<BigTable> scanResults = task.getScanResults();
        // A null or empty result list writes nothing and allocates no ids.
        if (scanResults == null || scanResults.isEmpty()) {
            return;
        }
        String sql = "insert into t_mc_scan_detail(fid, fentryid, fseq, fdcid, ftablename, fsize, fcount, fdb, fdbtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        int size = scanResults.size();
        // Ids are allocated in one call, so entryIds[i] pairs with scanResults.get(i).
        long[] entryIds = DB.genLongIds("t_mc_scan_detail", size);
        List<Object[]> params = new ArrayList<>(size);
        // fseq counts from 1 in list order; for example, two results get 1 and 2.
        for (int i = 0, seq = 1; i < size; i++) {
            Object[] param = new Object[9];
            param[0] = task.getPkId();
            param[1] = entryIds[i];
            param[2] = seq++;
            BigTable scanResult = scanResults.get(i);
            param[3] = scanResult.getDataCenter().getCenterId();
            param[4] = scanResult.getTableName();
            // Here fsize precedes fcount, so param[5] holds the size and param[6] the row count,
            // the reverse of the estimate detail insert.
            param[5] = new BigDecimal(scanResult.getSize());
            param[6] = new BigDecimal(scanResult.getRows());
            param[7] = scanResult.getDataBaseName();
            param[8] = scanResult.getDataBaseType();
            params.add(param);
        }
        DB.executeBatch(DBRoute.base, sql, params);
    }

    public static void finishTask(PreUpgradeScanTask task) {
        // The status changes through the entity layer via
        // PreUpgradeServiceHelper.updateTaskStatus.
        PreUpgradeServiceHelper.updateTaskStatus("mc_scan_big_table", task.getPkId(), "C");
    }

    private static void addScanTaskDcList(Long id, List<Long> dcIds) {
        String sql = "insert into t_mc_scan_dc(fpkid, fid, fbasedataid) values (?, ?, ?) ";
        // dcIds must not be null, since its size is read directly.
        int size = dcIds.size();
        // Each row gets its own fpkid while fid repeats the task id, so one task fans out into one
        // row per data center.
        long[] pkIds = DB.genLongIds("t_mc_scan_dc", size);
        List<Object[]> params = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Object[] param = new Object[3];
            param[0] = pkIds[i];
            param[1] = id;
            param[2] = dcIds.get(i);
            params.add(param);
        }
        DB.executeBatch(DBRoute.base, sql, params);
    }

    /**
     * 判断大表扫描任务记录是否存在
     *
     * @param pkId 任务ID
     */
    public static boolean taskIsExists(Long pkId) {
        String sql = "select fid from t_mc_scan where fid = ?";
        Object[] params = {pkId};
        // True when a t_mc_scan row with this fid exists.
        return DB.query(DBRoute.base, sql, params, ResultSet::next);
    }

    /**
     * 删除指定id的sql扫描任务和数据中心列表
     *
     * @param id 任务id
     */
    public static boolean deleteSqlScanById(Long id) {
        String sql = "DELETE FROM T_MC_SCAN WHERE FID = ?";
        Object[] params = {id};
        // Both deletes use the same parameter array; only the result of the data-center delete is
        // returned.
        DB.execute(DBRoute.base, sql, params);
        sql = "DELETE FROM T_MC_SCAN_DC WHERE FID = ?";
        return DB.execute(DBRoute.base, sql, params);
    }

}
