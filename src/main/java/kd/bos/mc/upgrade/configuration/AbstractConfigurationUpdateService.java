/*
 * Base for the configuration-update segment. The constructor captures the context, environment,
 * patch info and upgrade status from MainUpgradeContext and builds a per-update logger. execute
 * then times a preProcess, configure, postProcess run and turns any exception into a false result.
 * Subclasses supply configure and may override processCode.
 */
package kd.bos.mc.upgrade.configuration;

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
 * @see ConfigurationUpdateService
 */
public abstract class AbstractConfigurationUpdateService implements ConfigurationUpdateService {
    private static final Logger logger = LoggerBuilder.getLogger(AbstractConfigurationUpdateService.class);

    protected final PatchInfo patchInfo;
    /**
     * 升级上下文
     */
    final MainUpgradeContext ctx;
    final UpgradeLogger upgradeLogger;
    /**
     * 当前环境
     */
    final Environment environment;
    /**
     * 升级状态
     */
    final UpgradeStatus upgradeStatus;

    private long startTime;
    private long endTime;

    /**
     * Reads everything from the current MainUpgradeContext, so one must exist when the service is
     * created. processCode() is called here before any subclass fields are set, so an override
     * must return its value without using them.
     */
    public AbstractConfigurationUpdateService() {
        this.ctx = MainUpgradeContext.get();
        environment = ctx.environment();
        patchInfo = ctx.patchInfo();
        upgradeStatus = ctx.upgradeStatus();
        upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), processCode());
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
            // endTime is set in finally, so endTime() - startTime() also covers failed runs. If
            // configure throws, postProcess is skipped and the result is false.
            startTime = System.currentTimeMillis();
            this.preProcess();
            res = configure();
            this.postProcess();
        } catch (Exception e) {
            upgradeLogger().error(e.getMessage());
            logger.error("segment {} execute error. ", name(), e);
            res = false;
        } finally {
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
        return ProcessCode.CONFIGURE_UPDATE;
    }

    /**
     * 配置更新
     *
     * @return 配置更新是否成功
     */
    protected abstract boolean configure();
}
