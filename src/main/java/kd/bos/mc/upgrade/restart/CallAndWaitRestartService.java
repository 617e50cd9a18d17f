/*
 * Restarts applications in two steps run in order: a sender issues the restart command, then a
 * checker waits for the environment status. execute holds the restart marker throughout and stops
 * at the first step that returns false or throws, returning that outcome. Subclasses provide both
 * steps by implementing sendRestartCommand and checkStatus. Each step reports under its own
 * child-step record and writes to this service's upgrade logger.
 */
package kd.bos.mc.upgrade.restart;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.Step;
import kd.bos.mc.core.upgrade.Steps;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.ProgressiveStep;
import kd.bos.mc.upgrade.StepProgressRecord;

import org.slf4j.Logger;

/**
 * 应用重启服务
 * 分两步操作：
 * 1、发送重启指令
 * 2、检查重启状态
 */
public abstract class CallAndWaitRestartService extends AbstractRestartService implements Steps {

    private static final Logger logger = LoggerBuilder.getLogger(CallAndWaitRestartService.class);

    /**
     * Volatile, so another thread reading startTime() or endTime() sees the latest write.
     */
    private volatile long startTime;

    private volatile long endTime;

    final UpgradeLogger upgradeLogger;

    private List<Step> steps;

    public CallAndWaitRestartService() {
        super();
        final MainUpgradeContext ctx = MainUpgradeContext.get();
        this.upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), ProcessCode.APPS_RESTART);
        // The checker is bound to the target data center chosen by the superclass and logs to the
        // APPS_RESTART logger created above.
        this.envChecker = new EnvironmentChecker(environment.getId(), target, this.upgradeLogger);
    }

    public List<Jar> updateItems() {
        return this.patchInfo.getJarZips();
    }

    public Set<String> updateItemNames() {
        // replaceAll removes every ".zip" occurrence, so "a.zip" becomes "a". Names that match
        // after stripping collapse into one set entry.
        return updateItems().stream().map(jar -> jar.getName().replaceAll("\\.zip", "")).collect(Collectors.toSet());
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.APPS_RESTART;
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    public List<Step> steps() {
        // The list is built on the first call and cached, so sender() and checker() are each
        // invoked once and run in that order.
        if (steps == null) {
            List<Step> res = new LinkedList<>();
            res.add(sender());
            res.add(checker());
            steps = res;
        }
        return steps;
    }

    /**
     * 执行
     *
     * @return 执行结果
     */
    @Override
    public boolean execute() {
        boolean res = true;
        boolean acquire = false;
        try {
            // The marker is acquired before preProcess, and the finally block releases it only
            // when acquisition succeeded.
            acquire = marker.acquire();
            preProcess();
            this.startTime = System.currentTimeMillis();

            for (Step step : steps()) {
                try {
                    res = step.execute();
                    if (res) {
                        // 步骤成功后延时再执行下一步
                        long delay = 5000;
                        Thread.sleep(delay);
                        upgradeLogger().info("delay " + delay + "ms.");
                        continue;
                    }
                } catch (Exception e) {
                    upgradeLogger().error(String.format(ResManager.loadKDString("%1$s执行异常,%2$s", "CallAndWaitRestartService_0", "bos-mc-upgrade",
                            new Object[0]), step.name(), e.getMessage()));
                    logger.error("step {} execute error.", step.id(), e);
                    // A thrown step counts as a failure, and the break below then skips any
                    // remaining steps, just as a false result does.
                    res = false;
                }
                break;
            }

            this.endTime = System.currentTimeMillis();
            postProcess();
        } catch (Exception e) {
            upgradeLogger().error(String.format(ResManager.loadKDString("%1$s阶段执行异常,%2$s", "CallAndWaitRestartService_1", "bos-mc-upgrade",
                    new Object[0]), this.name(), e.getMessage()));
            logger.error("segment {} execute error. ", this.name(), e);
        } finally {
            if (acquire) {
                this.marker.release();
            }
        }
        return res;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    /**
     * 返回发送重启指令的步骤
     */
    protected abstract RestartCommandSender sender();

    /**
     * 返回检查重启状态的步骤
     */
    protected abstract RestartStatusChecker checker();

    protected abstract class RestartCommandSender extends ProgressiveStep {
        /**
         * Progress for the send step is recorded under RESTART_ENV.
         */
        private final StepProgressRecord record = new StepProgressRecord(ChildStep.RESTART_ENV);

        /**
         * 发送重启指令
         */
        abstract boolean sendRestartCommand() throws Exception;

        @Override
        public StepProgressRecord stepProgressRecord() {
            return record;
        }

        public boolean doExecute() throws Exception {
            return sendRestartCommand();
        }

        public UpgradeLogger upgradeLogger() {
            return CallAndWaitRestartService.this.upgradeLogger;
        }
    }

    protected abstract class RestartStatusChecker extends ProgressiveStep {
        /**
         * Progress for the check step is recorded under CHECK_ENV_STATUS, the same child step that
         * a LoopCheck updates.
         */
        private final StepProgressRecord record = new StepProgressRecord(ChildStep.CHECK_ENV_STATUS);

        /**
         * 检查是否重启完成
         */
        abstract boolean checkStatus() throws Exception;

        public boolean doExecute() throws Exception {
            return checkStatus();
        }

        @Override
        public StepProgressRecord stepProgressRecord() {
            return record;
        }

        public UpgradeLogger upgradeLogger() {
            return CallAndWaitRestartService.this.upgradeLogger();
        }

    }

}
