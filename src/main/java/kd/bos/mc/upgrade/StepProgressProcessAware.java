/*
 * Moves a child upgrade step through its states around execution, using the upgrade status held by
 * the current MainUpgradeContext. Before a step runs, the current segment's progress is set to the
 * step's initial progress and the step is marked RUNNING. After it runs, the step becomes SUCCESS
 * or FAILURE, with its elapsed time recorded.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.core.upgrade.StepProcessAware;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

public class StepProgressProcessAware implements StepProcessAware<StepProgressRecord> {

    public MainUpgradeContext ctx() {
        return MainUpgradeContext.get();
    }

    @Override
    public void preProcess(StepProgressRecord record) {
        UpgradeStatus upgradeStatus = ctx().upgradeStatus();
        SegmentDetails segmentDetails = upgradeStatus.getCurrentExecSegmentDetails();
        // Progress is set before the RUNNING update so the step reports its starting progress when
        // the status changes.
        segmentDetails.setProcess(record.childStep().initProgress());
        UpgradeSteps.updateStep(upgradeStatus, record.childStep(), SegmentStatusEnum.RUNNING);
    }

    @Override
    public void postProcess(boolean success, StepProgressRecord record, long costTime) {
        UpgradeStatus upgradeStatus = ctx().upgradeStatus();
        UpgradeSteps.updateStep(upgradeStatus, record.childStep(), success ? SegmentStatusEnum.SUCCESS : SegmentStatusEnum.FAILURE, costTime);
    }
}
