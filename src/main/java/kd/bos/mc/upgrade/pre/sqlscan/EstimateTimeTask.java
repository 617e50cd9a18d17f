/*
 * Runs as a scheduled task that estimates how long upgrade SQL will take on large tables. execute
 * reads the task record, big tables, per-data-center DM stages and the DM total from the task
 * parameters, which are JSON text. It then rewrites the task record, walks every DM to find
 * scripts that touch a big table and have no run record in sys.meta, and passes them to
 * EstimateService. The results are saved and the task is finished, unless the user stopped it, in
 * which case the record is deleted. Progress and a scanStatus flag are reported back to the
 * scheduler as it goes.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.service.DatacenterDbServiceHelper;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.sql.tool.scanobject.SqlEstimate;
import kd.bos.mc.sql.tool.scanobject.SqlObject;
import kd.bos.mc.upgrade.pre.estimate.EstimateService;
import kd.bos.mc.upgrade.pre.estimate.ParserSqlService;
import kd.bos.mc.upgrade.pre.helper.EstimateTimeServiceHelper;
import kd.bos.mc.upgrade.pre.pojo.EstimateObject;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeEstimateTimeTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;

import org.slf4j.Logger;

public class EstimateTimeTask extends AbstractTask {

    private static final Logger logger = LoggerBuilder.getLogger(EstimateTimeTask.class);

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Each parameter is JSON text; a missing dmCount gives the string "null", and parseInt
        // then throws before any work starts.
        PreUpgradeEstimateTimeTask preUpgradeEstimateTimeTask = JSON.parseObject(String.valueOf(map.get("task")), PreUpgradeEstimateTimeTask.class);
        List<BigTable> bigTables = JSON.parseArray(String.valueOf(map.get("bigTables")), BigTable.class);
        List<Map> dms = JSON.parseArray(String.valueOf(map.get("dms")), Map.class);
        int dmCount = Integer.parseInt(String.valueOf(map.get("dmCount")));
        // The record must exist before estimating, so that a stopped run has a record to delete
        // and a finished run has one to finish.
        beforeSqlScanTask(preUpgradeEstimateTimeTask);
        List<SqlEstimate> sqlEstimateList = estimate(bigTables, dms, dmCount);
        // Checked after estimate returns, because a stop inside the loop is caught and logged
        // there rather than thrown out.
        if (isStop()) {
            EstimateTimeServiceHelper.deleteSqlEstimateTimeById(preUpgradeEstimateTimeTask.getPkId());
            return;
        }
        preUpgradeEstimateTimeTask.setSqlEstimates(sqlEstimateList);
        afterSqlScanTask(preUpgradeEstimateTimeTask);
        Map<String, Object> res = new HashMap<>(1);
        res.put("scanStatus", "true");
        this.feedbackCustomdata(res);
        // Progress reaches 100 only here; the loop skips the report for the last DM.
        this.feedbackProgress(100, ResManager.loadKDString("执行时间预估任务完成。","EstimateTimeTask_0", "bos-mc-upgrade"), null);
    }


    /**
     * Groups big tables by data center, keeps the scripts of each DM that touch one of those
     * tables, drops scripts already run, and gathers the estimates. Any failure is logged and the
     * estimates gathered so far are returned.
     */
    private List<SqlEstimate> estimate(List<BigTable> bigTables, List<Map> dms, int dmCount) {
        this.feedbackProgress(0, ResManager.loadKDString("开始执行时间预估扫描任务。","EstimateTimeTask_1", "bos-mc-upgrade"), null);
        List<SqlEstimate> sqlEstimates = new ArrayList<>();
        if (dms.isEmpty() || bigTables.isEmpty()) {
            return sqlEstimates;
        }
        int count = 0;
        try {
            for (Map info : dms) {
                DataCenter dc = (DataCenter) JSON.toJavaObject((JSON) info.get("datacenter"), DataCenter.class);
                Long dcId = dc.getCenterId();
                // Big tables are matched to a data center by center id, so a table scanned
                // elsewhere is ignored here.
                List<BigTable> bigTablesByDcId = bigTables.stream().filter(p -> p.getDataCenter().getCenterId().equals(dcId)).collect(Collectors.toList());
                //存在大表时，才进行扫描
                JSONArray stages = (JSONArray) info.get("dms");
                // A data center with no big tables or no DM stages adds nothing.
                if (bigTablesByDcId.isEmpty() || stages.isEmpty()) {
                    continue;
                }
                List<EstimateObject.EstimateDM> estimateDMS = new ArrayList<>();
                // Keys are upper-case table names; when two tables differ only in case, the later
                // one is kept.
                Map<String, BigTable> upperBigTableNameMap = bigTablesByDcId.stream().collect(Collectors.toMap(p -> p.getTableName().toUpperCase(), p -> p, (o1, o2) -> o2));
                for (Object stage : stages) {
                    List<DM> list = JSON.parseArray(JSON.toJSONString(stage), DM.class);
                    for (DM dm : list) {
                        // A user stop goes through stop(); a KDException whose code is
                        // TASK_STOPED_BY_USER is logged with a fixed message by the catch below.
                        if (isStop()) {
                            this.stop();
                        }
                        // count runs across all data centers, so it measures progress against the
                        // overall dmCount.
                        count++;
                        // The dmCount check avoids division by zero. For example, dmCount 8 and
                        // count 3 report 3*100/8 = 37.
                        if (count != dmCount && dmCount != 0) {
                            int progress = count * 100 / dmCount;
                            String tips = ResManager.loadKDString("正在计算预估dm包：%s。","EstimateTimeTask_2", "bos-mc-upgrade");
                            String desc = String.format(tips, dm.getName());
                            this.feedbackProgress(progress, desc, null);
                        }

                        // The callback keeps, for each script, only the SQL statements that touch
                        // a big table.
                        List<EstimateObject.EstimateSqlScript> estimateSqlScripts = ParserSqlService.querySqlScriptByDm(dm, (sqlScript, sqlObjects) -> filterContainsBigTable(sqlObjects, upperBigTableNameMap));
                        if (CollectionUtils.isNotEmpty(estimateSqlScripts)) {
                            estimateDMS.add(new EstimateObject.EstimateDM(dm, estimateSqlScripts));
                        }
                    }
                }
                EstimateObject estimateObject = filterNoExecSql(dc, estimateDMS);
                sqlEstimates.addAll(EstimateService.estimate(estimateObject));
            }
        } catch (KDException e) {
            String message = e.getMessage();
            String code = e.getErrorCode().getCode();
            if (StringUtils.equals("TASK_STOPED_BY_USER", code)) {
                message = "user stop estimateTimeTask";
            }
            logger.error(message, e);
        } catch (Exception e) {
            logger.error("query estimate time error:", e);
        }
        return sqlEstimates;
    }

    /**
     * Returns null when no DM has scripts, when no script names exist, or when every script
     * already has a run record; otherwise it returns the DMs cut down to their scripts that have
     * not run.
     */
    private EstimateObject filterNoExecSql(DataCenter dc, List<EstimateObject.EstimateDM> estimateDMS) {
        EstimateObject estimateObject = null;
        if (CollectionUtils.isEmpty(estimateDMS)) {
            return estimateObject;
        }
        Set<String> sqlScriptNames = estimateDMS.stream().map(EstimateObject.EstimateDM::getSqlScriptNames).flatMap(Collection::stream).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(sqlScriptNames)) {
            return estimateObject;
        }
        // Each name is wrapped in single quotes with inner quotes doubled, so a name such as a'b
        // becomes 'a''b' in the IN list.
        String params = sqlScriptNames.stream().map(e -> "'" + e.replace("'", "''") + "'").collect(Collectors.joining(","));
        String sql = "select fdetailid, fentryid, fexectime, ffilename from t_bas_deployinfodetail tbd where ffilename in (" + params + ");";
        // Maps each file name to its detail id. If the query fails, the warning is logged and an
        // empty map is used, so every script counts as not yet run.
        Map<String, Object> execSqlScriptMap = DatacenterDbServiceHelper.query(dc.getCenterId(), "sys.meta", sql, resultList -> {
            Map<String, Object> map = new HashMap<>(resultList.size());
            for (Map<String, Object> m : resultList) {
                map.put((String) m.get("ffilename"), m.get("fdetailid"));
            }
            return map;
        }, throwable -> {
            logger.warn(ResManager.loadKDString("查询数据中心【{}】sys.meta库 t_bas_deployinfodetail 表执行记录异常，语句【{}】，请检查。","EstimateTimeTask_3", "bos-mc-upgrade"), dc.getCenterId(), sql, throwable);
            return new HashMap<>(0);
        });

        List<EstimateObject.EstimateDM> noExecObj = new ArrayList<>();
        for (EstimateObject.EstimateDM estimateDM : estimateDMS) {
            // A script counts as already run only when its name maps to a non-null detail id.
            List<EstimateObject.EstimateSqlScript> noExecSqlScripts = estimateDM.getEstimateSqlScripts().stream().filter(p -> Objects.isNull(execSqlScriptMap.get(p.getSqlScript().getName()))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(noExecSqlScripts)) {
                noExecObj.add(new EstimateObject.EstimateDM(estimateDM.getDm(), noExecSqlScripts));
            }
        }
        if (CollectionUtils.isNotEmpty(noExecObj)) {
            estimateObject = new EstimateObject(dc, noExecObj);
        }

        return estimateObject;
    }

    /**
     * Keeps the statements whose manipulated tables include an upper-cased big table name exactly,
     * and tags each one with the matching BigTable objects and their original-case names.
     */
    private List<SqlObject> filterContainsBigTable(List<SqlObject> sqlObjects, Map<String, BigTable> upperBigTableNameMap) {
        Set<String> upperBigTableNames = upperBigTableNameMap.keySet();
        List<SqlObject> result = new ArrayList<>();
        for (SqlObject sqlObject : sqlObjects) {
            // A copy is made because retainAll changes the set it is called on.
            Set<String> tableNamesBySql = new HashSet<>(sqlObject.getManipulationTable());
            tableNamesBySql.retainAll(upperBigTableNames);
            if (CollectionUtils.isNotEmpty(tableNamesBySql)) {
                List<BigTable> bigTables = tableNamesBySql.stream().map(upperBigTableNameMap::get).collect(Collectors.toList());
                List<String> bigTableNames = bigTables.stream().map(BigTable::getTableName).collect(Collectors.toList());
                sqlObject.setBigTableNames(bigTableNames);
                sqlObject.setBigTables(bigTables);
                result.add(sqlObject);
            }
        }
        return result;
    }


    /**
     * Deleting an existing record first lets the same task id be run again without duplicate
     * records.
     */
    private void beforeSqlScanTask(PreUpgradeEstimateTimeTask preUpgradeEstimateTimeTask) {
        Long pkId = preUpgradeEstimateTimeTask.getPkId();
        boolean exists = EstimateTimeServiceHelper.taskIsExists(pkId);
        if (exists) {
            EstimateTimeServiceHelper.deleteSqlEstimateTimeById(pkId);
        }
        EstimateTimeServiceHelper.addEstimateTimeTaskRecord(preUpgradeEstimateTimeTask);
    }

    /**
     * Details are stored before the task is marked finished.
     */
    private void afterSqlScanTask(PreUpgradeEstimateTimeTask preUpgradeEstimateTimeTask) {
        EstimateTimeServiceHelper.addEstimateTimeDetail(preUpgradeEstimateTimeTask);
        EstimateTimeServiceHelper.finishTask(preUpgradeEstimateTimeTask);
    }
}
