/*
 * Reads and writes validation tasks in two tables: t_mc_validate_record holds one row per task
 * (fid), and t_mc_validate_detail holds that task's items (fentryid) linked back by fid.
 * dispatchTask saves a task, and updateValidateState and updateExtend change its items.
 * finishValidateJob closes one item, and finishValidateTask or stopValidateTask closes the record,
 * both taking the record status from the item states through getValidateTaskState. Progress,
 * completion and an HTML summary table are read from the item states, and the reset methods put
 * items back to state 'C' and return their ids. Every statement runs on DBRoute.base, and most
 * update methods log their exceptions instead of throwing them.
 */
package kd.bos.mc.validate.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 校验结果服务，负责校验任务的持久化、查询等操作
 *
 */
public class ValidateDispatcher {

    private static final Logger LOG = LoggerBuilder.getLogger(ValidateDispatcher.class);

    /**
     * 校验成功的描述模板
     */
    public static final String SUCCESS_FORMAT =
            "<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#18BC71; " +
                    "border-color:#18BC71; color:#FFFFFF; \">✔</div>";

    public static final String SUCCESS_BORDER =
            "<div style=\"height:30px; line-height:25px; background-color:#DCFAE4; border:1px solid #A1E6B5; border-radius:25px; padding-left:10px;\">";


    /**
     * 校验预警的描述模板
     */
    public static final String WARNING_FORMAT =
            "<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#FF991C; " +
                    "border-color:#FF991C; color:#FFFFFF; \">!</div>";

    public static final String WARNING_BORDER =
            "<div style=\"height:30px; line-height:25px; background-color:#FFF1D4; border:1px solid #FFE0A6; border-radius:25px; padding-left:10px;\">";


    /**
     * 校验失败的描述模板
     */
    public static final String FAILED_FORMAT =
            "<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#FD6C6A; " +
                    "border-color:#FD6C6A; color:#FFFFFF; \">✖</div>";

    public static final String FAILED_BORDER =
            "<div style=\"height:30px; line-height:25px; background-color:#FFDBE0; border:1px solid #FFADB6; border-radius:25px; padding-left:10px;\">";

    /**
     * 判断所有校验项是否完成
     *
     * @param taskId 校验任务ID
     * @return true：任务完成，false：任务未完成
     */
    public static boolean checkTaskStatus(long taskId) {
        // Looks for items of the task still in state 'C' or 'D'. The task counts as finished when
        // no such row exists, which is also the result for a task with no items or a null result.
        String sql = "select fentryid from t_mc_validate_detail where fid = ? and fstate in ('C', 'D');";
        Object[] params = {taskId};

        try (DataSet data = DB.queryDataSet("checkTaskStatus", DBRoute.base, sql, params)) {
            return data == null || data.isEmpty();
        }
    }

    /**
     * 获取校验任务的进度
     * 进度计算方法：(已完成数 / 已分配数) * 100
     *
     * @param taskId 校验任务ID
     * @return 校验任务的进度
     */
    public static int getTaskProgress(long taskId) {
        String sql = "select fentryid, fstate from t_mc_validate_detail where fid = ?;";

        Object[] params = {taskId};
        // The SQL and parameters go to the shared overload, which does the counting.
        return getTaskProgress("getTaskProgressByTaskId", sql, params);
    }

    /**
     * 获取批量校验任务的进度
     * 进度计算方法：(已完成数 / 已分配数) * 100
     *
     * @param jobIds 校验项ID
     * @return 校验任务的进度
     */
    public static int getTaskProgress(List<Long> jobIds) {
        StringBuilder sql = new StringBuilder("select fentryid, fstate from t_mc_validate_detail where fentryid in ( ");
        // createParams adds one placeholder per id, so ids [7, 9] turn the clause into "in (  ?, ?
        // )" with parameters {7, 9}.
        Object[] params = createParams(jobIds, sql);

        sql.append(" )");

        return getTaskProgress("getTaskProgressByTaskIdByJobIds", sql.toString(), params);
    }

    /**
     * 获取校验任务的进度
     * 进度计算方法：(已完成数 / 已分配数) * 100
     *
     * @param algoKey algoName
     * @param sql sql
     *  @param params 参数
     * @return 校验任务的进度
     */
    public static int getTaskProgress(String algoKey, String sql, Object[] params) {
        // Each row adds one to sum, and also to finishCount when its fstate is in
        // ValidateStatus.COMPLETE_STATUS. For example, 3 finished out of 8 gives round(37.5) = 38.
        // No rows gives 0.
        try (DataSet data = DB.queryDataSet(algoKey, DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return 0;
            }

            int finishCount = 0, sum = 0;

            for (Row datum : data) {
                String state = datum.getString("fstate");
                if (ValidateStatus.COMPLETE_STATUS.contains(state)) {
                    finishCount += 1;
                }

                sum += 1;
            }

            return sum == 0 ? 0 : (int) Math.round(finishCount * 1.0 / sum * 100);
        }
    }

    /**
     * 创建校验任务，设置状态与创建时间后保存
     *
     * @param task 校验任务
     * @return 校验任务ID
     */
    public static long dispatchTask(DynamicObject task) {
        // A new record always starts with status "D" and the current server time, and both are set
        // before the save so they are written with it.
        task.set("status", "D");
        task.set("createtime", TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{task});

        // The id is read back from the same object after the save call.
        return task.getLong("id");
    }

    /**
     * 获取升级校验对应的校验记录ID
     *
     * @param updateId 升级记录环境Id
     * @return 校验记录Id
     */
    public static long queryTaskId(long updateId) {
        // If several records share the updateId, only the first row returned is used. 0 means no
        // record was found.
        String sql = "select fid from t_mc_validate_record where fupdateId = ?";

        Object[] params = {updateId};

        try (DataSet data = DB.queryDataSet("queryTaskId", DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return 0L;
            }

            Row datum = data.next();
            return datum.getLong("fid");
        }
    }

    /**
     * 获取未完成的校验记录ID
     *
     * @return 未完成的校验记录ID列表
     */
    public static List<Long> queryNotCompletedTaskIds() {
        // Selects records whose fstatus is 'C' or 'D', the same two letters checkTaskStatus treats
        // as unfinished for items.
        String sql = "select fid from t_mc_validate_record where fstatus in ('C', 'D');";

        try (DataSet data = DB.queryDataSet("queryNotCompletedTaskIds", DBRoute.base, sql)) {
            if (data == null || data.isEmpty()) {
                return new ArrayList<>(0);
            }

            List<Long> taskIds = new ArrayList<>();
            for (Row datum : data) {
                taskIds.add(datum.getLong("fid"));
            }
            return taskIds;
        }

    }

    /**
     * 查询重置异常校验项ID
     *
     * @param taskId 校验任务ID
     * @return 异常项ID
     */
    public static List<Long> resetValidateJobs(long taskId) {
        // Selects every item whose state is neither 'A' nor 'E', so 'B' and 'F' items are taken
        // along with unfinished ones. The helper then sets all of them to 'C'.
        String sql = "select fentryid from t_mc_validate_detail where fid = ? and fstate not in ('A', 'E')";

        Object[] params = {taskId};
        try (DataSet data = DB.queryDataSet("queryRevalidateJobs", DBRoute.base, sql, params)) {
            return resetValidateJobs(data);
        }
    }

    /**
     * 查询重置全部校验项ID
     *
     * @param taskId 校验任务ID
     * @return 全部校验项ID
     */
    public static List<Long> resetAllValidateJobs(long taskId) {
        // Takes every item of the task whatever its state, so the helper resets the whole task to
        // 'C'.
        String sql = "select fentryid from t_mc_validate_detail where fid = ? ";

        Object[] params = {taskId};

        try (DataSet data = DB.queryDataSet("queryAllValidateJobs", DBRoute.base, sql, params)) {
            return resetValidateJobs(data);
        }
    }

    /**
     * Groups all items of one task by category number. See the three-argument overload.
     */
    public static Map<String, List<ValidateJob>> queryValidateJobs(long taskId) {
        String sql = "select fentryid, fcategorynumber, ftypenumber, ftype from t_mc_validate_detail where fid = ? ";

        Object[] params = {taskId};
        return queryValidateJobs("queryValidateJobsByTaskId", sql, params);
    }

    public static Map<String, List<ValidateJob>> queryValidateJobs(List<Long> jobIds) {
        // A null or empty id list returns an empty map at once, so no statement with an empty IN
        // list is built.
        if (jobIds == null || jobIds.isEmpty()) {
            return new HashMap<>(0);
        }

        StringBuilder sql = new StringBuilder("select fentryid, fcategorynumber, ftypenumber, ftype from t_mc_validate_detail where fentryid in ( ");
        Object[] params = createParams(jobIds, sql);
        sql.append(" )");

        return queryValidateJobs("queryValidateJobsByJobIds", sql.toString(), params);
    }

    /**
     * Groups rows by fcategorynumber into a LinkedHashMap. Categories keep the order in which they
     * first appear, and each list keeps row order. For example, rows (env, cfg, env) give
     * {env=[row1, row3], cfg=[row2]}.
     */
    public static Map<String, List<ValidateJob>> queryValidateJobs(String algoKey, String sql, Object[] params) {
        try (DataSet data = DB.queryDataSet(algoKey, DBRoute.base, sql, params)) {
            if (data == null || data.isEmpty()) {
                return new LinkedHashMap<>(0);
            }

            // 按分类汇总校验项，存入Map
            Map<
                    String,
                    List<ValidateJob>>
                    items =
                    new LinkedHashMap<>(7);

            for (Row datum : data) {
                String category = datum.getString("fcategorynumber");
                List<ValidateJob> results = items.containsKey(category) ? items.get(category) : new ArrayList<>();

                long entryId = datum.getLong("fentryid");
                String typeNumber = datum.getString("ftypenumber");
                String type = datum.getString("ftype");
                results.add(new ValidateJob(entryId, typeNumber, type));

                // The list goes back into the map on every row. For a category already present
                // this replaces the entry with the same list and keeps its position.
                items.put(category, results);
            }

            return items;
        }
    }

    public static Map<String, String> queryCompleteValidateJobs(long taskId) {
        // Leaves out items in state 'C' and sorts by ffinishtime, so the table lists items in the
        // order they finished.
        String sql = "select fcategory, ftypenumber, ftype, fstate, fextend from t_mc_validate_detail where fid = ? and fstate not in ('C') order by ffinishtime";

        Object[] params = {taskId};

        return queryCompleteValidateJobs("queryCompleteValidateJobsByTaskId", sql, params);
    }

    public static Map<String, String> queryCompleteValidateJobs(List<Long> jobIds) {
        StringBuilder sql = new StringBuilder("select fcategory, ftypenumber, ftype, fstate, fextend from t_mc_validate_detail where fentryid in ( ");
        Object[] params = createParams(jobIds, sql);
        sql.append(" ) and fstate not in ('C') order by ffinishtime");

        return queryCompleteValidateJobs("queryCompleteValidateJobsByJobIds", sql.toString(), params);
    }

    /**
     * Returns a map with "count", the number of rows that are not running (as a string), and
     * "result", an HTML table. When the query gives nothing, they stay "0" and "".
     */
    public static Map<String, String> queryCompleteValidateJobs(String algoKey, String sql, Object[] params) {


        try (DataSet data = DB.queryDataSet(algoKey, DBRoute.base, sql, params)) {
            Map<String, String> info = new HashMap<>(2);
            info.put("count", "0");
            info.put("result", "");

            if (data == null || data.isEmpty()) {
                return info;
            }

            int count = 0;
            List<String> runningRows = new ArrayList<>();

            StringBuilder result = new StringBuilder();
            result.append("<table border=\"0\"; cellspacing=\"5px\">").append("\n");

            for (Row datum : data) {
                String category = datum.getString("fcategory");
                String type = datum.getString("ftype");
                String state = datum.getString("fstate");
                // Running rows are held back in runningRows with an empty icon cell and added
                // after every finished row, so they appear at the bottom of the table and do not
                // raise count.
                if (StringUtils.equals(state, ValidateStatus.RUNNING.getCode())) {
                    String typeNumber = datum.getString("ftypenumber");
                    String extend = datum.getString("fextend");

                    // Only the dependency_third_party_package type shows fextend, in parentheses,
                    // and only when that value is not blank.
                    String content = StringUtils.equals(typeNumber, "dependency_third_party_package") && StringUtils.isNotBlank(extend) ?
                            String.format("%s：%s (%s)", category, type, extend) :
                            String.format("%s：%s", category, type);
                    runningRows.add(runningRows.size(), "<tr><td style=\"width:20px\"><div></div></td><td>" + content + "</td></tr>");

                    continue;
                }

                // Every row that is not running gets the icon of its state and adds one to count.
                String icon = "A".equals(state) ? SUCCESS_FORMAT : "E".equals(state) ? WARNING_FORMAT : FAILED_FORMAT;
                result.append("<tr><td style=\"width:20px\">").append(icon).append("</td><td>")
                        .append(String.format("%s：%s", category, type)).append("</td></tr>");
                count += 1;

            }

            // The held-back running rows are added here, after the loop, and each ends with a line
            // break.
            for (String s : runningRows) {
                result.append(s).append("\n");
            }


            result.append("</table>").append("\n");

            info.put("count", String.valueOf(count));
            info.put("result", result.toString());

            return info;
        }
    }

    /**
     * 更新校验项状态，用以标识该校验项正在执行
     *
     * @param jobId 校验项ID(entryId)
     */
    public static void updateValidateState(long jobId) {
        // Sets one item, chosen by entry id, to state "D". Errors are only logged, so the caller
        // cannot tell whether the row changed.
        try {
            String sql = "update t_mc_validate_detail set fstate = ? where fentryId = ?;";

            Object[] params = new Object[2];
            params[0] = "D";
            params[1] = jobId;

            DB.execute(DBRoute.base, sql, params);
        } catch (Exception ex) {
            LOG.error("updateValidateState error", ex);
        }
    }

    /**
     * 更新校验项状态
     *
     * @param taskId 校验记录ID(fid)
     * @param state 状态
     */
    public static void updateValidateState(long taskId, String state) {
        try {
            // Sets the given state on every item of the task (matched by fid), not on a single
            // item.
            String sql = "update t_mc_validate_detail set fstate = ? where fid = ?;";

            Object[] params = new Object[2];
            params[0] = state;
            params[1] = taskId;

            DB.execute(DBRoute.base, sql, params);
        } catch (Exception ex) {
            LOG.error("updateValidateState error", ex);
        }
    }

    /**
     * Runs in a new transaction of its own, so this link is committed or rolled back apart from
     * the caller's transaction. On failure the handle is marked for rollback and the error is
     * logged; nothing is thrown.
     */
    public static void updateUpdateId(long taskId, long updateId) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                String sql = "update t_mc_validate_record set fupdateid = ? where fid = ? ";
                Object[] params = {updateId, taskId};
                DB.execute(DBRoute.base, sql, params);

            } catch (Exception ex) {
                h.markRollback();
                LOG.error(ResManager.loadKDString("升级校验记录关联updateId异常", "ValidateDispatcher_0", "bos-mc-upgrade", new Object[0]), ex);
            }
        }
    }

    /**
     * Stores free text in fextend for one item. queryCompleteValidateJobs later shows it next to
     * running dependency_third_party_package rows.
     */
    public static void updateExtend(long jobId, String extend) {
        try {
            String sql = "update t_mc_validate_detail set fextend = ? where fentryId = ?;";

            Object[] params = new Object[2];
            params[0] = extend;
            params[1] = jobId;

            DB.execute(DBRoute.base, sql, params);
        } catch (Exception ex) {
            LOG.error("updateExtend error", ex);
        }
    }

    /**
     * Writes the final state, cost time, finish time and error details of one item. Errors are
     * logged, not thrown.
     */
    public static void finishValidateJob(ValidateJob job) {
        try {
            String sql = "update t_mc_validate_detail set fstate = ?, fcosttime = ?, ffinishtime = ?, fdescription = ?, fdescription_tag = ?, fsolution = ? where fentryId = ?;";

            // The capacity of 5 is only a starting size. The list always ends with seven values,
            // one for each placeholder.
            List<Object> params = new ArrayList<>(5);
            params.add(job.getState());
            params.add(job.getCostTime());
            params.add(job.getFinishTime());

            ErrorCode errorCode = job.getErrorCode();
            if (errorCode != null) {
                params.add(errorCode.getErrorCode());
                params.add(errorCode.getFormatMessage());
                params.add(errorCode.getSolution());
            } else {
                // Without an ErrorCode, the three description columns are set to empty strings, so
                // the parameter count still matches the statement.
                params.add("");
                params.add("");
                params.add("");
            }

            params.add(job.getJobId());

            DB.execute(DBRoute.base, sql, params.toArray());
        } catch (Exception ex) {
            LOG.error("finishValidateJob error", ex);
        }
    }

    /**
     * Adds up fcosttime over all items of the task into ftotaltime, and sets fstatus from
     * getValidateTaskState.
     */
    public static void finishValidateTask(long taskId) {
        try {
            List<Object> params = new ArrayList<>(3);

            String sql = "select fentryId, fcosttime from t_mc_validate_detail where fid = ?;";
            long totalTime = DB.query(DBRoute.base, sql, new Object[]{taskId}, rs -> {
                // A null ResultSet counts as a total time of 0.
                if (rs == null) {
                    return 0L;
                }

                long sum = 0L;
                while (rs.next()) {
                    sum += rs.getLong("fcosttime");
                }

                return sum;
            });

            params.add(totalTime);
            params.add(getValidateTaskState(taskId));

            params.add(taskId);

            sql = "update t_mc_validate_record set ftotaltime = ?, fstatus = ? where fid = ?;";
            DB.execute(DBRoute.base, sql, params.toArray());

        } catch (Exception ex) {

            LOG.error("finishValidateTask", ex);

            // If anything above fails, the record falls back to the ERROR status. This update is
            // outside the try, so an exception from it reaches the caller.
            String sql = "update t_mc_validate_record set fstatus = ? where fid = ?;";

            Object[] params = new Object[2];
            params[0] = ValidateStatus.ERROR.getCode();
            params[1] = taskId;

            DB.execute(DBRoute.base, sql, params);
        }
    }

    /**
     * 中止校验任务：将未完成的校验项标记为异常，并更新校验记录状态
     *
     * @param taskId 校验记录ID(fid)
     */
    public static void stopValidateTask(long taskId) {
        // Marks the items not already in 'A', 'B' or 'E' with the ERROR code and the fixed
        // MC-000-001 message. Then it recomputes the record status.
        try {
            // 中止该校验流程下所有未完成的校验项
            String sql = "update t_mc_validate_detail set fstate = ?, fdescription = ?, fdescription_tag = ? " +
                    "where fid = ? and fstate not in ('A', 'B', 'E'); ";
            List<Object> params = new ArrayList<>(4);
            params.add(ValidateStatus.ERROR.getCode());
            params.add("MC-000-001");
            params.add(ResManager.loadKDString("【MC-000-001】服务异常。", "ValidateDispatcher_1", "bos-mc-upgrade", new Object[0]));

            params.add(taskId);

            DB.execute(DBRoute.base, sql, params.toArray());

            // 停止该校验流程
            sql = "update t_mc_validate_record set fstatus = ? where fid = ?;";
            params = new ArrayList<>(2);
            // The record state is computed after the item update, so the items just stopped are
            // counted in their new ERROR state.
            params.add(getValidateTaskState(taskId));
            params.add(taskId);

            DB.execute(DBRoute.base, sql, params.toArray());
        } catch (Exception ex) {

            LOG.error("stopValidateTask", ex);
        }
    }

    /**
     * Adds one " ?" per id, separated by commas, and returns the ids in the same order as the
     * placeholders. The caller must write the opening "in (" before this call and the closing ")"
     * after it.
     */
    private static Object[] createParams(List<Long> jobIds, StringBuilder sql) {
        int size = jobIds.size();
        List<Object> params = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            params.add(jobIds.get(i));

            sql.append(" ?");
            if (i != (size - 1)) {
                sql.append(",");
            }
        }

        return params.toArray();
    }

    /**
     * Picks the record status by priority: any 'F' gives ERROR, else any 'B' gives FAILED, else
     * any 'E' gives WARNING, else SUCCESS only if every row is 'A'. Anything else, and a task with
     * no items, gives ERROR. For example, A,A,E gives WARNING, and A,A,D gives ERROR.
     */
    private static String getValidateTaskState(long taskId) {
        String sql = "select fentryid, fstate from t_mc_validate_detail where fid = ?;";

        try (DataSet data = DB.queryDataSet("queryStateCount", DBRoute.base, sql, new Object[]{taskId})) {
            if (data == null || data.isEmpty()) {
                return ValidateStatus.ERROR.getCode();
            }

            int errorCount = 0, failedCount = 0, warningCount = 0, successCount = 0, sum = 0;

            for (Row datum : data) {
                String state = datum.getString("fstate");

                switch (state) {
                    case "F":
                        errorCount += 1;
                        break;
                    case "B":
                        failedCount += 1;
                        break;
                    case "E":
                        warningCount += 1;
                        break;
                    case "A":
                        successCount += 1;
                        break;
                    default:
                        break;
                }

                sum += 1;
            }

            if (errorCount > 0) {
                return ValidateStatus.ERROR.getCode();
            }

            if (failedCount > 0) {
                return ValidateStatus.FAILED.getCode();
            }

            if (warningCount > 0) {
                return ValidateStatus.WARNING.getCode();
            }

            if (successCount == sum) {
                return ValidateStatus.SUCCESS.getCode();
            }

            return ValidateStatus.ERROR.getCode();
        }
    }

    /**
     * Collects each entry id and sets all of those rows to 'C' in one executeBatch call, then
     * returns the ids in row order. The caller's DataSet is still open while the batch runs. Empty
     * or null input returns an empty list and updates nothing.
     */
    private static List<Long> resetValidateJobs(DataSet data) {
        if (data == null || data.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Long> abnormalJobIds = new ArrayList<>();
        List<Object[]> updateParams = new ArrayList<>();

        String updateSql = "update t_mc_validate_detail set fstate = 'C' where fentryid = ? ";

        for (Row datum : data) {
            long entryId = datum.getLong("fentryid");
            abnormalJobIds.add(entryId);
            updateParams.add(new Object[]{entryId});
        }

        DB.executeBatch(DBRoute.base, updateSql, updateParams);

        return abnormalJobIds;
    }

}
