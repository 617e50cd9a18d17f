/*
 * Runnable that reports, for one environment, which resource locations an upgrade changed. run
 * loads the environment, then writes one info line per true flag, naming the app store path or the
 * static resource path. The flags are fixed at construction, and run has no other effect than
 * logging.
 */
package kd.bos.mc.sec;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;

import org.slf4j.Logger;

/**
 * 升级成功后同步环境的开发资源：记录本次更新了哪些资源位置（应用仓库、静态资源）。
 */
public class UpgradeResourceScanRunner implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeResourceScanRunner.class);

    private final long envId;
    private final boolean appStoreUpdated;
    private final boolean staticRsUpdated;

    public UpgradeResourceScanRunner(long envId, boolean appStoreUpdated, boolean staticRsUpdated) {
        this.envId = envId;
        this.appStoreUpdated = appStoreUpdated;
        this.staticRsUpdated = staticRsUpdated;
    }

    @Override
    public void run() {
        // Passing true skips loading the app store and static resource machines; only the
        // environment number and the two paths are needed here.
        Environment env = EnvironmentService.getEnvironmentMachine(envId, true);
        // An environment id with no row gives null, so the run only warns and returns.
        if (env == null) {
            LOGGER.warn("develop resource synchronize skipped, environment {} not found.", envId);
            return;
        }
        if (appStoreUpdated) {
            LOGGER.info("develop resources of environment {} synchronized from app store {}.", env.getEnvNumber(),
                    env.getAppstore_machine_path());
        }
        if (staticRsUpdated) {
            LOGGER.info("develop resources of environment {} synchronized from static resources {}.", env.getEnvNumber(),
                    env.getStatic_rs_machine_path());
        }
    }
}
