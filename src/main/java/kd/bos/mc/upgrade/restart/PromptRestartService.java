/*
 * Waits for the user to confirm a restart, then checks that the environment is back online. The
 * logger is built from the environment id, update id and this segment's process code, and the
 * constructor hands that same logger to the environment checker. doExecute polls while the marker
 * holds its lock and the upgrade status is not unlocked, advancing progress on each pass, and then
 * calls the checker.
 */
package kd.bos.mc.upgrade.restart;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.ProcessCode;

/**
 * 提示用户确认重启，确认后检查环境是否上线
 *
 */
public class PromptRestartService extends AbstractLoopCheckRestartService {
    /**
     * Field initializers run before the constructor body, so this logger is already set when the
     * constructor passes it to the checker.
     */
    private final UpgradeLogger upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(),
            processCode());
    private final LoopCheck loopCheck = new LoopCheckImpl();

    public PromptRestartService() {
        this.envChecker = new EnvironmentChecker(environment.getId(), target, upgradeLogger);
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.TIPS_RESTART;
    }

    @Override
    public String name() {
        return "PromptRestartService";
    }

    @Override
    protected LoopCheck loopCheck() {
        return loopCheck;
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    private class LoopCheckImpl extends AbstractLoopCheckRestartService.LoopCheck {
        private static final long INTERVAL = 4 * 1000L;
        private static final int REDUNDANCY = 10;

        @Override
        public String id() {
            return "LoopCheck";
        }

        @Override
        public String name() {
            return ResManager.loadKDString("服务重启","PromptRestartService_0","bos-mc-upgrade");
        }

        @Override
        public boolean doExecute() throws Exception {
            upgradeLogger.info(
                    String.format(ResManager.loadKDString("当前集群为%s","PromptRestartService_1","bos-mc-upgrade"), environment.getName() + "(" + environment.getEnvNumber() + ")"));
            int count = 0;
            while (marker.holdsLock() && !upgradeStatus.isUnlock()) {
                addProgress();
                updateProgress();
                // Each pass sleeps INTERVAL, so this reminder is logged when count is 0, 5, 10 and
                // so on, which is about every 20 seconds.
                if (count % 5 == 0) {
                    upgradeLogger.info(ResManager.loadKDString("请确认是否重启。","PromptRestartService_2","bos-mc-upgrade"));
                }
                count++;
                Thread.sleep(INTERVAL);
            }
            // The confirmation is logged only when the loop ended because the lock was released
            // and not because the status became unlocked; the online check runs in both cases.
            if (!upgradeStatus.isUnlock()) {
                upgradeLogger.info(ResManager.loadKDString("用户完成重启确认，准备检查苍穹启动状态。","PromptRestartService_3","bos-mc-upgrade"));
            }
            return envChecker.checkOnline(REDUNDANCY);
        }
    }
}
