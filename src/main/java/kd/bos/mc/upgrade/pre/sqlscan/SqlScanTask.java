/*
 * Runs a scheduled big-table scan. The task record and the data-center list arrive as JSON
 * parameters, a record is written, and each configured database instance is queried for big
 * tables. The results are then saved and reported to the front end. Progress is fed back during
 * the scan and set to 100 only after the results are stored. A user stop during the scan deletes
 * the record instead of saving results.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.upgrade.pre.helper.ScanBigTableServiceHelper;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeScanTask;
import kd.bos.schedule.executor.AbstractTask;

import org.slf4j.Logger;

/**
 * description: SQL扫描定时任务
 *
 */
public class SqlScanTask extends AbstractTask {

    private final static Logger log = LoggerBuilder.getLogger(SqlScanTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // Both values go through String.valueOf and are parsed with fastjson, so each key must
        // hold JSON text: a task object and a data-center array.
        PreUpgradeScanTask scanTask = JSON.parseObject(String.valueOf(params.get("task")), PreUpgradeScanTask.class);
        List<DataCenter> dataCenters = JSON.parseArray(String.valueOf(params.get("datacenters")), DataCenter.class);

        // 数据库记录
        beforeSqlScanTask(scanTask);
        // 执行SQL扫描
        List<BigTable> bigTables = this.scanBigTable(dataCenters);
        // 中断任务
        if (isStop()) {
            // The stop is checked after the scan returns, because scanBigTable catches its own
            // stop errors and returns what it had collected. The record written at the start is
            // removed so no partial result is kept.
            ScanBigTableServiceHelper.deleteSqlScanById(scanTask.getPkId());
            return;
        }
        scanTask.setScanResults(bigTables);

        // 写结果并前台展示
        afterSqlScanTask(scanTask);
        // 设置前台进度展示并关闭进度条
        Map<String, Object> res = new HashMap<>(1);
        res.put("scanStatus", "true");
        feedbackCustomdata(res);
        feedbackProgress(100, ResManager.loadKDString("大表扫描任务完成。", "SqlScanTask_0", "bos-mc-upgrade", new Object[0]), null);
    }


    /**
     * 查询大表数据
     *
     * @param dataCenters 数据中心
     */
    public List<BigTable> scanBigTable(List<DataCenter> dataCenters) {
        // taskCount counts every database in every data center, including ones later skipped for
        // lacking a connection. Reported percentages can therefore stay low until execute sends
        // 100.
        feedbackProgress(0, ResManager.loadKDString("开始执行大表扫描任务。", "SqlScanTask_1", "bos-mc-upgrade", new Object[0]), null);
        final int taskCount = getTaskCount(dataCenters);
        List<BigTable> bigTableList = new ArrayList<>(10);
        int count = 0;
        try {
            for (DataCenter dataCenter : dataCenters) {
                List<DataBase> dataBaseList = dataCenter.getDataBaseList();
                // Duplicate detection is per data center because the set is rebuilt for each one.
                // The same instance name in two data centers is scanned twice.
                Set<String> instanceSet = new HashSet<>(dataBaseList.size());
                for (DataBase db : dataBaseList) {
                    // Stop requests are checked only between databases, so a running query is not
                    // interrupted. A KDException with code TASK_STOPED_BY_USER is logged below as
                    // a user stop, and the partial list is returned.
                    if (this.isStop()) {
                        this.stop();
                    }
                    DynamicObject data = DbConnectionService.getDbConnection(db.getDbId());
                    // Databases without connection data are skipped before count is incremented,
                    // so they never advance progress.
                    if (data == null) {
                        continue;
                    }
                    // 任务总数为0时不计算进度，避免除0
                    if (++count != taskCount && taskCount != 0) {
                        // Example: with 4 databases the first gives 1*100/4 = 25 and the third
                        // gives 75. The fourth equals taskCount and reports nothing, leaving 100
                        // to execute.
                        int progress = count * 100 / taskCount;
                        String tips = ResManager.loadKDString("开始扫描数据中心：%1$s下数据库：%2$s的大表。", "SqlScanTask_2", "bos-mc-upgrade", new Object[0]);
                        String desc = String.format(tips, dataCenter.getDcName(), db.getDbinstance());
                        feedbackProgress(progress, desc, null);
                    }

                    // The instance name is set before the duplicate check, so DBManager receives
                    // it for the first database of each instance.
                    data.set("instancename", db.getDbinstance());
                    if (instanceSet.add(db.getDbinstance())) {
                        try {
                            DBManager dbManager = DBManager.getDBManager(data);
                            dbManager.setDataCenter(dataCenter);
                            List<BigTable> bigTables = dbManager.queryBigTable();
                            if (!bigTables.isEmpty()) {
                                bigTableList.addAll(bigTables);
                            }
                        } catch (Exception e) {
                            log.error("query bigTable error", e);
                        }
                    }
                }
            }
        } catch (KDException e) {
            String message = e.getMessage();
            String code = e.getErrorCode().getCode();
            if (StringUtils.equals("TASK_STOPED_BY_USER", code)) {
                message = "user stop bigTableScanTask";
            }
            log.error(message, e);
        } catch (Exception e) {
            log.error("query bigTable data error:", e);
        }
        return bigTableList;
    }

    private int getTaskCount(List<DataCenter> dataCenters) {
        int count = 0;
        for (DataCenter dataCenter : dataCenters) {
            count += dataCenter.getDataBaseList().size();
        }
        return count;
    }

    private void beforeSqlScanTask(PreUpgradeScanTask scanTask) {
        ScanBigTableServiceHelper.addScanBigTableTaskRecord(scanTask);
    }

    /**
     * Results are written before the task is marked finished.
     */
    private void afterSqlScanTask(PreUpgradeScanTask scanTask) {
        ScanBigTableServiceHelper.addScanBigTableTaskResult(scanTask);
        ScanBigTableServiceHelper.finishTask(scanTask);
    }
}
