/*
 * Records and tracks gray operation tasks in the T_MC_GRAYTASK_R table. record and recordBatch
 * insert one row per operation parameter under a fresh task id and return that id. update and
 * updateBatch later move rows to a new state by upgrade id. getState, isDone and getSummaryState
 * read a task's rows back and reduce them to one of four status strings. A task is running while
 * any row is RELEASING or CANCELLING; once done, it is failed if any row is RELEASE_FAIL or
 * CANCEL_FAIL, and otherwise successful.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.gray.GrayAppUtils.GrayState;

import org.slf4j.Logger;

/**
 * 维护灰度操作任务的状态
 */
public class GrayOperationTaskHelper {

    // 灰度任务记录表名称
    private static final String TABLE_NAME = "T_MC_GRAYTASK_R";

    private static final Logger logger = LoggerBuilder.getLogger(GrayOperationTaskHelper.class);

    /**
     * Status strings returned by getSummaryState.
     */
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String RUNNING = "running";
    public static final String NOT_EXIST = "not_exist";

    /**
     * Throws so the class cannot be instantiated, even through reflection; all members are static.
     */
    private GrayOperationTaskHelper() {
        throw new UnsupportedOperationException("utility class.");
    }

    /**
     * Queries the table twice, once in isDone and once in isSummarySuccess. Example: rows {7:
     * GRAYING, 8: RELEASING} give running, and {7: GRAYING, 8: RELEASE_FAIL} give failed. No rows
     * make isDone throw, which becomes not_exist.
     */
    public static String getSummaryState(long taskId) {
        try {
            String result;
            if (isDone(taskId)) {
                result = isSummarySuccess(taskId) ? SUCCESS : FAILED;
            } else {
                result = RUNNING;
            }
            return result;
        } catch (GrayUpgradeException e) {
            logger.error("get summary state error.", e);
            return NOT_EXIST;
        }
    }

    private static boolean isSummarySuccess(long taskId) {
        Map<Long, GrayState> state = getState(taskId);
        return !state.containsValue(GrayState.RELEASE_FAIL)
                && !state.containsValue(GrayState.CANCEL_FAIL);
    }

    public static boolean isDone(long taskId) {
        Map<Long, GrayState> state = getState(taskId);
        if (state.isEmpty()) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString(
                    "不存在taskId=%s的任务。", "GrayOperationTaskHelper_0", "bos-mc-upgrade"), taskId));
        }
        return !state.containsValue(GrayState.RELEASING) && !state.containsValue(GrayState.CANCELLING);
    }

    /**
     * Maps each upgrade id of the task to its state; if a task has two rows for one upgrade id,
     * the row read last wins. FSTATE has to hold an enum constant name, since valueOf throws on
     * any other text.
     */
    public static Map<Long, GrayState> getState(long taskId) {
        String sql = "SELECT FUPDATEID, FSTATE FROM " + TABLE_NAME + " WHERE FTASKID = ?;";
        return DB.query(DBRoute.base, sql, new Object[]{taskId},
                rs -> {
                    Map<Long, GrayState> res = new HashMap<>(4);
                    while (rs.next()) {
                        res.put(rs.getLong("FUPDATEID"), GrayState.valueOf(rs.getString("FSTATE")));
                    }
                    return res;
                });
    }

    /**
     * Writes one row with a new task id and a row id from the table's id generator. The row stores
     * the upgrade id, the gray record id and the app group, and both timestamps are set to now.
     */
    public static long record(GrayOperationParam param, GrayState grayState) {
        long taskId = genTaskId();
        String sql = "INSERT INTO " + TABLE_NAME
                + " (FID, FTASKID, FUPDATEID, FGRAYHISTORYID, FAPPGROUP, FSTATE, FCREATETIME, FMODIFYTIME) "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
                DB.execute(DBRoute.base, sql, new Object[]{genId(), taskId, param.getUpdateId(), param.getId(),
                param.getAppGroup(), grayState, new Date(), new Date()});
        return taskId;
    }

    public static long recordBatch(List<GrayOperationParam> params, GrayState grayState) {
        long taskId = genTaskId();
        // Generates one row id per parameter. toParamsList pairs ids[i] with params.get(i), and
        // all rows share the single task id.
        long[] ids = DB.genLongIds(TABLE_NAME, params.size());
        String sql = "INSERT INTO " + TABLE_NAME
                + " (FID, FTASKID, FUPDATEID, FGRAYHISTORYID, FAPPGROUP, FSTATE, FCREATETIME, FMODIFYTIME) "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
        DB.executeBatch(DBRoute.base, sql, toParamsList(taskId, ids, params, grayState));
        return taskId;
    }

    /**
     * Matches by upgrade id, not task id, so every row for that upgrade id is updated, across all
     * tasks that recorded it.
     */
    public static void update(GrayOperationParam param, GrayState grayState) {
        String sql = "UPDATE " + TABLE_NAME + " SET FSTATE = ?, FMODIFYTIME = ? WHERE FUPDATEID = ?;";
        DB.execute(DBRoute.base, sql, new Object[]{grayState, new Date(), param.getUpdateId()});
    }

    /**
     * Runs one statement per parameter, each keyed by its upgrade id as in update.
     */
    public static void updateBatch(List<GrayOperationParam> params, GrayState grayState) {
        String sql = "UPDATE " + TABLE_NAME + " SET FSTATE = ?, FMODIFYTIME = ? WHERE FUPdateId = ?;";
        DB.executeBatch(DBRoute.base, sql, toParamsList(params, grayState));
    }

    private static List<Object[]> toParamsList(List<GrayOperationParam> params, GrayState grayState) {
        return params.stream().map(param -> new Object[]{grayState, new Date(), param.getUpdateId()})
                .collect(Collectors.toList());
    }

    /**
     * Loops over ids.length, which equals params.size() when called from recordBatch, so every
     * parameter gets exactly one row.
     */
    private static List<Object[]> toParamsList(long taskId, long[] ids, List<GrayOperationParam> params,
                                               GrayState grayState) {
        List<Object[]> paramsList = new ArrayList<>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            GrayOperationParam param = params.get(i);
            paramsList.add(new Object[]{ids[i], taskId, param.getUpdateId(), param.getId(), param.getAppGroup(),
                    grayState, new Date (), new Date()});
        }
        return paramsList;
    }

    private static long genTaskId() {
        return CommonUtils.createRandomID();
    }

    private static long genId() {
        return DB.genLongId( TABLE_NAME);
    }

}
