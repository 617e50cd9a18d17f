/*
 * Restart service that waits on an environment check. execute acquires the restart marker, runs
 * the subclass-supplied LoopCheck once, releases the marker and records start and end times.
 * LoopCheck subclasses drive progress through addProgress and updateProgress, which write into the
 * shared segment details and persist the upgrade status. Its pre and post hooks mark the
 * CHECK_ENV_STATUS child step as running and then as finished.
 */
package kd.bos.mc.upgrade.restart;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.ProgressiveStep;
import kd.bos.mc.upgrade.StepProgressRecord;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

import org.slf4j.Logger;

/**
 * 循环检查环境状态的重启服务
 *
 */
public abstract class AbstractLoopCheckRestartService extends AbstractRestartService {

    private static final Logger logger = LoggerBuilder.getLogger(AbstractLoopCheckRestartService.class);

    protected abstract LoopCheck loopCheck();

    private long startTime;

    private long endTime;

    final UpgradeStatus upgradeStatus;
    final SegmentDetails childSteps;

    public AbstractLoopCheckRestartService() {
        super();
        this.upgradeStatus = ctx.upgradeStatus();
        // Uses the ctx field already initialized by the superclass and the segment details for
        // this service's processCode().
        this.childSteps = ctx.upgradeStatus().getSegmentDetails(processCode());
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    @Override
    public boolean execute() {
        // Exceptions are logged, not thrown, and leave res false unless the loop check had already
        // returned a value. The marker is released only if it was acquired.
        boolean res = false;
        boolean acquired = false;
        startTime = System.currentTimeMillis();
        try {
            preProcess();

            acquired = marker.acquire();
            res = loopCheck().execute();

            postProcess();
        } catch (Exception e) {
            logger.error("loop check error.", e);
        } finally {
            if (acquired) {
                marker.release();
            }
        }
        endTime = System.currentTimeMillis();
        return res;
    }

    @Override
    public void preProcess() {
        initLog();
    }

    protected abstract class LoopCheck extends ProgressiveStep {

        /**
         * Starts at 1 and grows by 5 per addProgress call, capped at 99, so 100 is never reported
         * here. For example, after 19 calls it is 96, and the 20th gives 101, which is clamped to
         * 99.
         */
        int progress = 1;

        public void addProgress() {
            progress += 5;
            if (progress >= 100) {
                progress = 99;
            }
        }

        public void updateProgress() {
            AbstractLoopCheckRestartService.this.childSteps.setProcess(progress);
            // Persists the whole upgrade status after writing progress into this segment's
            // details.
            UpdateService.updateUpgradeStatus(AbstractLoopCheckRestartService.this.upgradeStatus);
        }

        public UpgradeLogger upgradeLogger() {
            return AbstractLoopCheckRestartService.this.upgradeLogger();
        }

        @Override
        public StepProgressRecord stepProgressRecord() {
            // No progress record is kept for this step, and calling this method throws.
            throw new UnsupportedOperationException("not impl");
        }

        @Override
        public void preProcess() {
            AbstractLoopCheckRestartService.this.childSteps.setProcess(progress);
            UpgradeSteps.updateStep(AbstractLoopCheckRestartService.this.upgradeStatus, ChildStep.CHECK_ENV_STATUS, SegmentStatusEnum.RUNNING);
        }

        @Override
        public void postProcess() {
            // An unlocked upgrade status marks the step TERMINATED instead of SUCCESS, with the
            // elapsed cost time.
            UpgradeSteps.updateStep(AbstractLoopCheckRestartService.this.upgradeStatus, ChildStep.CHECK_ENV_STATUS, AbstractLoopCheckRestartService.this.upgradeStatus.isUnlock() ? SegmentStatusEnum.TERMINATED : SegmentStatusEnum.SUCCESS, costTime());
        }
    }
}
