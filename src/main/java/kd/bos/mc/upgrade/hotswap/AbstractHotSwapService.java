/*
 * Base for the jar hot-deploy segment. It reads the environment, patch info and upgrade status
 * from the current MainUpgradeContext when it is constructed. execute() runs preProcess, the
 * subclass's hotswap() and postProcess in that order and times the run. An exception from any of
 * these steps is written to both the upgrade log and the class logger, and the result becomes
 * false.
 */
package kd.bos.mc.upgrade.hotswap;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

import org.slf4j.Logger;

/**
 * 应用热部署基础类
 */
public abstract class AbstractHotSwapService implements HotSwapService {

    private static final Logger logger = LoggerBuilder.getLogger(AbstractHotSwapService.class);

    private long startTime;
    private long endTime;

    final Environment environment;
    /** 补丁包信息 */
    protected final PatchInfo patchInfo;
    /**
     * Field initializers run before the constructor body, so ctx is already set when the
     * constructor reads from it.
     */
    final MainUpgradeContext ctx = MainUpgradeContext.get();
    /** 升级日志 */
    protected final UpgradeLogger upgradeLogger;
    /** 升级状态 */
    final UpgradeStatus upgradeStatus;

    public AbstractHotSwapService() {
        this.environment = ctx.environment();
        this.patchInfo = ctx.patchInfo();
        this.upgradeStatus = ctx.upgradeStatus();
        // processCode() is called during construction, so an override in a subclass runs before
        // that subclass's own fields are initialized.
        this.upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), processCode());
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
            startTime = System.currentTimeMillis();
            // preprocess
            preProcess();
            // hotswap jar
            res = hotswap();
            // post process
            postProcess();
        } catch (Exception e) {
            upgradeLogger().error(e.getMessage());
            logger.error("segment {} execute error. ", name(), e);
            res = false;
        } finally {
            // endTime is stamped in finally, so it is set whether the run succeeded or threw.
            endTime = System.currentTimeMillis();
        }
        return res;
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.JAR_HOT_SWAP;
    }

    /**
     * do hotswap jar.
     */
    protected abstract boolean hotswap();

}
