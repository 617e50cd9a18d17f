/*
 * Each call of info, warn or error first logs through slf4j with the environment, update and
 * segment code, then inserts one row through writeLog. getFormatLog reads those rows back for one
 * update, optionally one segment, and renders them as text lines. A null processCode is stored as
 * a null FPROCESSCODE, so such rows come back only when getFormatLog is given a blank code.
 */
package kd.bos.mc.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.upgrade.ProcessCode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Log of one upgrade segment: each message goes to the slf4j log and becomes a row in
 * t_mc_deploy_log (FTYPE '0' info, '1' warn, '2' error). Writing never throws.
 */
public class UpgradeLoggerHelper implements UpgradeLogger {

    private static final Logger logger = LoggerBuilder.getLogger(UpgradeLoggerHelper.class);
    private static final String INSERT_SQL =
            "insert into t_mc_deploy_log(FID, FENVID, FUPDATEID, FPROCESSCODE, FTYPE, FCONTENT) values (?, ?, ?, ?, ?, ?);";
    /**
     * Indexed by the level that getFormatLog derives from FTYPE: 0 INFO, 1 WARN, 2 ERROR.
     */
    private static final String[] LEVELS = {"INFO", "WARN", "ERROR"};

    protected final long envId;
    protected final long updateId;
    /**
     * May be null when no segment has started yet.
     */
    protected final ProcessCode processCode;

    public UpgradeLoggerHelper(long envId, long updateId, ProcessCode processCode) {
        this.envId = envId;
        this.updateId = updateId;
        this.processCode = processCode;
    }

    @Override
    public long getUpdateId() {
        return updateId;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    @Override
    public void info(String msg) {
        logger.info("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId, code(), msg);
        writeLog('0', msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId, code(), msg);
        writeLog('1', msg);
    }

    @Override
    public void error(String msg) {
        logger.error("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId, code(), msg);
        writeLog('2', msg);
    }

    private String code() {
        // Lets a logger built before any segment started both log and write rows with a null code.
        return processCode == null ? null : processCode.getProcessCode();
    }

    protected void writeLog(Character type, String content) {
        // Own transaction: the row commits even when the caller rolls back, and a failed insert
        // touches nothing of the caller's.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // The char type becomes the one-character string stored in FTYPE; for example '2'
                // is stored as "2".
                DB.execute(DBRoute.base, INSERT_SQL, new Object[]{
                        DB.genLongId("t_mc_deploy_log"), envId, updateId, code(), String.valueOf(type), content});
            } catch (Exception e) {
                // Ends the new transaction without committing the failed insert. The error is only
                // logged, so upgrade code calling info, warn or error is not interrupted by a
                // failed log write.
                handle.markRollback();
                logger.error("write mc deploy log error.", e);
            }
        } catch (Exception e) {
            // Catches failures in opening or closing the transaction itself, so writeLog does not
            // throw.
            logger.error("write mc deploy log error.", e);
        }
    }

    /**
     * The log lines of an upgrade, oldest first, as "time LEVEL ---> message".
     *
     * @param processCode the segment code, or blank for every segment
     */
    public static JSONArray getFormatLog(long updateId, String processCode) {
        JSONArray lines = new JSONArray();
        StringBuilder sql = new StringBuilder(
                "select FCREATETIME, FTYPE, FCONTENT from t_mc_deploy_log where FUPDATEID = ?");
        List<Object> params = new ArrayList<>(2);
        params.add(updateId);
        // A null or blank code leaves the filter off, so rows of every segment come back,
        // including rows with a null code.
        if (StringUtils.isNotBlank(processCode)) {
            sql.append(" and FPROCESSCODE = ?");
            params.add(processCode);
        }
        // FID breaks ties between rows with the same FCREATETIME, so lines from the same moment
        // keep a stable order.
        sql.append(" order by FCREATETIME, FID");
        // Made per call: SimpleDateFormat is not thread-safe, and this static method may run on
        // several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try (DataSet data = DB.queryDataSet("getFormatLog", DBRoute.base, sql.toString(), params.toArray())) {
            for (Row row : data) {
                String type = row.getString("FTYPE");
                // Any other FTYPE, null included, shows as INFO. For example, FTYPE "2" with
                // content "x" gives "<time> ERROR ---> x".
                int level = "1".equals(type) ? 1 : "2".equals(type) ? 2 : 0;
                Date time = row.getDate("FCREATETIME");
                // A null FCREATETIME leaves the time empty, so that line starts with a space.
                lines.add((time == null ? "" : format.format(time)) + " " + LEVELS[level] + " ---> "
                        + row.getString("FCONTENT"));
            }
        } catch (Exception e) {
            // On a read error the lines gathered so far are returned instead of an exception.
            logger.error("read mc deploy log error.", e);
        }
        return lines;
    }
}
