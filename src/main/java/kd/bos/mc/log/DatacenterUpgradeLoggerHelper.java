/*
 * Writes each upgrade log message twice: once to the slf4j logger, and once as a row in
 * t_mc_deploy_log tagged with the environment, update, process code and this datacenter id. The
 * info, warn and error methods each log a formatted line, then call writeLog with the level code
 * '0', '1' or '2'. writeLog inserts the row inside its own new transaction. A failed insert is
 * rolled back and logged, and is not thrown back to the caller, so a logging failure does not
 * interrupt the upgrade step that logs it.
 */
package kd.bos.mc.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.ProcessCode;

import org.slf4j.Logger;

public class DatacenterUpgradeLoggerHelper extends UpgradeLoggerHelper {
    private static final org.slf4j.Logger logger = LoggerBuilder.getLogger(DatacenterUpgradeLoggerHelper.class);
    /**
     * Seven placeholders, in order: generated id, env id, update id, process code, level code,
     * message text, datacenter id (stored in FARGS1).
     */
    protected static final String LOG_FMT =
            "insert into t_mc_deploy_log(FID, FENVID, FUPDATEID, FPROCESSCODE, FTYPE, FCONTENT, FARGS1) values (?, ?, ?, ?, ?, ?, ?);";

    /**
     * Kept as a string so it can be logged and written to FARGS1 as given.
     */
    private final String datacenterId;

    public DatacenterUpgradeLoggerHelper(long envId, long updateId, ProcessCode processCode, long datacenterId) {
        super(envId, updateId, processCode);
        this.datacenterId = String.valueOf(datacenterId);
    }

    @Override
    public long getUpdateId() {
        return super.getUpdateId();
    }

    @Override
    public void info(String msg) {
        logger.info("envId - {} updateId - {} processCode - {} datacenterId - {} msg - {}", envId, updateId,
                processCode.getProcessCode(), datacenterId, msg);
        this.writeLog('0', msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn("envId - {} updateId - {} processCode - {} datacenterId - {} msg - {}", envId, updateId,
                processCode.getProcessCode(), datacenterId, msg);
        this.writeLog('1', msg);
    }

    @Override
    public void error(String msg) {
        logger.error("envId - {} updateId - {} processCode - {} datacenterId - {} msg - {}", envId, updateId,
                processCode.getProcessCode(), datacenterId, msg);
        this.writeLog('2', msg);
    }

    protected void writeLog(Character type, String content) {
        // TX.requiresNew lets the log row commit or roll back apart from any transaction the
        // caller has open.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.base, LOG_FMT, new Object[]{
                        DB.genLongId("t_mc_deploy_log"),
                        envId,
                        updateId,
                        processCode.getProcessCode(),
                        type,
                        content,
                        datacenterId
                });
            } catch (Exception e) {
                // Only this log transaction is rolled back; the exception is logged and swallowed.
                handle.markRollback();
                logger.error("write mc deploy log error.", e);
            }
        }
    }

}
