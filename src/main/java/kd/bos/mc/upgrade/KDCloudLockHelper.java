/*
 * Locks the environment's cluster on the cloud platform for an upgrade and unlocks it afterwards.
 * It does nothing when the environment does not use the cloud platform. The constructor loads the
 * operation info once and builds an upgrade logger for the apps restart process; tryLock and
 * unlock pass both to KdCloudOperationService. needUnlock is set only when locking succeeds and
 * cleared only when unlocking succeeds, so unlock acts only after a successful tryLock. Failures
 * in either direction are logged as warnings, not thrown.
 */
package kd.bos.mc.upgrade;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Environment;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 金蝶云平台锁定苍穹集群
 *
 */
public class KDCloudLockHelper {
    private static final Logger logger = LoggerBuilder.getLogger(KDCloudLockHelper.class);
    /**
     * Lock duration in seconds (3600), passed to lockCluster. The messages divide it by 60 to
     * report 60 minutes.
     */
    private final int maxLockTime = 60 * 60;
    private final Environment environment;
    private final UpgradeLogger loggerHelper;
    private volatile boolean needUnlock = Boolean.FALSE;
    /**
     * Stays null when the environment does not use the cloud platform; each use is behind the same
     * check.
     */
    private Map<String, KdCloudOperationInfo> operations;


    public KDCloudLockHelper(long updateId, Environment environment) {
        this.environment = environment;
        this.loggerHelper = new UpgradeLoggerHelper(environment.getId(), updateId, ProcessCode.APPS_RESTART);

        if (environment.getIsusekdcloud()) {
            operations = KdCloudOperationService.getKdCloudOperationService().loadKdCloudOperationsInfo(environment);
        }
    }

    public void tryLock() {
        if (!environment.getIsusekdcloud()) {
            return;
        }

        try {
            if (KdCloudOperationService.getKdCloudOperationService().lockCluster(operations, maxLockTime, loggerHelper)) {
                loggerHelper.info(String.format(ResManager.loadKDString("金蝶云平台锁定苍穹集群成功(clusterName=%s)", "KDCloudLockHelper_0",
                        "bos-mc-upgrade", new Object[]{}), environment.getEnvNumber()));
                this.needUnlock = Boolean.TRUE;
            } else {
                loggerHelper.warn(String.format(ResManager.loadKDString("金蝶云平台锁定苍穹集群失败(clusterName=%s),升级过程中请勿操作集群环境.", "KDCloudLockHelper_1",
                        "bos-mc-upgrade", new Object[]{}), environment.getEnvNumber()));
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            loggerHelper.warn(String.format(ResManager.loadKDString("金蝶云平台锁定苍穹集群失败(clusterName=%s),升级过程中请勿操作集群环境.", "KDCloudLockHelper_1",
                    "bos-mc-upgrade", new Object[]{}), environment.getEnvNumber()));
        }

    }

    public void unlock() {
        // Skips the call when nothing was locked, so calling unlock twice or without tryLock is
        // harmless.
        if (!environment.getIsusekdcloud() || !this.needUnlock) {
            return;
        }
        try {
            if (KdCloudOperationService.getKdCloudOperationService().unlockCluster(this.operations, loggerHelper)) {
                loggerHelper.info(String.format(ResManager.loadKDString("金蝶云平台解锁苍穹集群成功(clusterName=%s)", "KDCloudLockHelper_2",
                        "bos-mc-upgrade", new Object[]{}), environment.getEnvNumber()));
                this.needUnlock = Boolean.FALSE;
            } else {
                loggerHelper.warn(String.format(ResManager.loadKDString("金蝶云平台解锁苍穹集群失败(clusterName=%1$s),最大锁定时长为%2$d分钟,可能需要等待自动解锁.", "KDCloudLockHelper_3",
                        "bos-mc-upgrade", new Object[]{}), environment.getEnvNumber(), maxLockTime / 60));
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            loggerHelper.warn(String.format(ResManager.loadKDString("金蝶云平台解锁苍穹集群失败(clusterName=%1$s),最大锁定时长为%2$d分钟,可能需要等待自动解锁.", "KDCloudLockHelper_3",
                    "bos-mc-upgrade", new Object[]{}), environment.getEnvNumber(), maxLockTime / 60));
        }
    }

    /**
     * Final cleanup. If needUnlock is still true after the attempt, the cluster stays locked until
     * the platform's timeout. That case is also written to the system log.
     */
    public void release() {
        try {
            this.unlock();
        } catch (Exception e) {
            loggerHelper.error(String.format("unlockCluster error：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        if (this.needUnlock) {
            logger.error(String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s),最大锁定时长为%d分钟,等待自动解锁", environment.getEnvNumber(), maxLockTime / 60));
        }
    }
}
