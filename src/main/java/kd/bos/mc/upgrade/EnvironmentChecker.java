/*
 * Polls whether the target environment answers a token request, retrying every 20 seconds up to a
 * count derived from the configured restart timeout. The constructor reads that timeout once per
 * checker. checkOnline first checks the shared upgrade context for termination on every round,
 * then calls isEnvWebOnline, which counts any exception from the token request as offline. On
 * success it waits the given delay before returning true. An interrupt restores the thread's
 * interrupt flag and returns false.
 */
package kd.bos.mc.upgrade;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.utils.MserviceApiUtil;

import org.slf4j.Logger;

/**
 * @Description 检查集群环境是否处于链接正常状态，如果出现几种情况中断升级：
 * 1.重启集群链接失败。
 * 2.保持环境链接可用超时，超过配置的上限还没用。
 */
public class EnvironmentChecker {

    private static final Logger logger = LoggerBuilder.getLogger(EnvironmentChecker.class);

    private static final long RETRY_INTERVAL =   20 * 1000L;
    /**
     * Delay in seconds before the next stage; the no-argument checkOnline uses it.
     */
    private static final int DEFAULT_REDUNDANCY_TIME = 60;
    private final long timeout;
    private final long retryTime;
    private final long envId;
    private final UpgradeLogger upgradeLogger;
    private final DataCenter target;

    public EnvironmentChecker(long envId, DataCenter target, UpgradeLogger upgradeLogger) {
        this.envId = envId;
        this.target = target;
        this.upgradeLogger = upgradeLogger;

        Integer timeoutMin = (Integer) UpgradeOptionService.getUpgradeOption("apps_restart_timeout", envId, Constants.APPS_RESTART_DEFAULT_TIMEOUT);
        this.timeout = TimeUnit.MINUTES.toMillis(timeoutMin);
        // Number of polling attempts, at least one. For example, a 10-minute timeout is 600000 ms,
        // and 600000 / 20000 gives 30 attempts. Any timeout under 20 seconds still gives 1
        // attempt.
        this.retryTime = Math.max(timeout / RETRY_INTERVAL, 1);
    }

    public boolean checkOnline() {
        return checkOnline(DEFAULT_REDUNDANCY_TIME);
    }

    public boolean checkOnline(int delayTime) {
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        String tenantNumber = TenantService.getNumber(target.getTenantId());
        String accountId = String.valueOf(target.getCenterId());

        MainUpgradeContext ctx = MainUpgradeContext.get();

        try {
            for (int j = 0 ; j < retryTime; j++) {
                // Checked before each attempt, so a terminated task stops polling within about one
                // retry interval.
                if (Objects.nonNull(ctx) && ctx.upgradeStatus().isUnlock()) {
                    upgradeLogger.error(ResManager.loadKDString("升级终止，任务已被终止。","EnvironmentChecker_6",
                            "bos-mc-upgrade", new Object[]{}));
                    return false;
                }

                upgradeLogger.info(String.format(ResManager.loadKDString("第%d次尝试获取苍穹状态。","EnvironmentChecker_1",
                        "bos-mc-upgrade", new Object[]{}), j + 1));
                if (isEnvWebOnline(mserviceUrl, accountId, tenantNumber)) {
                    //获取状态成功后，延迟一段时间再执行下一阶段
                    upgradeLogger.info(String.format(ResManager.loadKDString("等待%s秒后执行下一阶段操作。","EnvironmentChecker_2",
                            "bos-mc-upgrade", new Object[]{}), delayTime));
                    // Multiplying by 1000L gives long arithmetic, so large delays in seconds do
                    // not overflow int.
                    Thread.sleep(delayTime * 1000L);
                    return true;
                }

                // The last attempt returns at once instead of sleeping. The total wait is
                // therefore about (retryTime - 1) * 20 seconds plus the time the calls take.
                if (j == retryTime - 1) {
                    upgradeLogger.error(String.format(ResManager.loadKDString("获取苍穹状态失败，超过最大等待时间 %d 分钟。","EnvironmentChecker_3",
                            "bos-mc-upgrade", new Object[]{}), TimeUnit.MILLISECONDS.toMinutes(timeout)));
                    return false;
                }

                Thread.sleep(RETRY_INTERVAL);
            }
        } catch (InterruptedException e) {
            logger.error("check online error.", e);
            upgradeLogger.error("thread is interrupted.");
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
        }

        return false;
    }

    private boolean isEnvWebOnline(String serviceUrl, String accountId, String tenantNumber) {
        try {
            // The returned token is discarded; only whether this call throws decides the result.
            MserviceApiUtil.getAccessToken(serviceUrl, tenantNumber, accountId, true);
            upgradeLogger.info(ResManager.loadKDString("获取苍穹状态成功。","EnvironmentChecker_4",
                    "bos-mc-upgrade", new Object[]{}));
            return true;
        } catch (Exception e) {
            logger.error(ResManager.loadKDString("尝试获取苍穹状态失败。","EnvironmentChecker_5",
                    "bos-mc-upgrade", new Object[]{}), e);
            upgradeLogger.info(ResManager.loadKDString("尝试获取苍穹状态失败。","EnvironmentChecker_5",
                    "bos-mc-upgrade", new Object[]{}));
            return false;
        }
    }
}
