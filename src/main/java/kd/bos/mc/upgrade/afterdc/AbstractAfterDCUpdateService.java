/*
 * Base class for segments that run after data centers are updated. The constructor pulls
 * environment, patch info and upgrade status from MainUpgradeContext.get(), so instances must be
 * built on a thread where that context is set. execute runs preProcess, the subclass's rebuildMeta
 * and postProcess in order, times the run, and turns any exception into a logged false result.
 */
package kd.bos.mc.upgrade.afterdc;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

import org.slf4j.Logger;

public abstract class AbstractAfterDCUpdateService implements AfterDCUpdateService {

    private static final Logger logger = LoggerBuilder.getLogger(AbstractAfterDCUpdateService.class);

    private long startTime;
    private long endTime;

    final Environment environment;
    protected final PatchInfo patchInfo;
    final MainUpgradeContext ctx;
    protected final UpgradeLogger upgradeLogger;
    final UpgradeParam upgradeParam;
    final UpgradeStatus upgradeStatus;

    public AbstractAfterDCUpdateService(UpgradeParam upgradeParam) {
        this.ctx = MainUpgradeContext.get();
        this.environment = this.ctx.environment();
        this.patchInfo = ctx.patchInfo();
        this.upgradeStatus = ctx.upgradeStatus();
        // The upgrade logger is keyed by environment id, update id and processCode(), which here
        // is AFTER_DC_UPDATE.
        this.upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), processCode());
        this.upgradeParam = upgradeParam;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    @Override
    public boolean execute() {
        boolean res;
        try {
            this.startTime = System.currentTimeMillis();
            preProcess();
            res = rebuildMeta();
            // postProcess runs only when rebuildMeta returns without throwing, and it does not
            // change the returned result.
            postProcess();
        } catch (Exception e) {
            upgradeLogger().error(e.getMessage());
            logger.error("segment {} execute error. ", name(), e);
            res = false;
        } finally {
            // endTime is set in finally, so timing is recorded for failed runs too.
            this.endTime = System.currentTimeMillis();
        }
        return res;
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.AFTER_DC_UPDATE;
    }

    protected abstract boolean rebuildMeta();
}
