/*
 * Segment contract for after-data-center-update work. Its default initLog marks the current
 * segment as running in the shared upgrade status, stamps both start times with one timestamp and
 * persists the status, so the running state is saved before the work starts.
 */
package kd.bos.mc.upgrade.afterdc;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

public interface AfterDCUpdateService extends Segment, ProcessAware {

    default void initLog() {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        upgradeStatus.setCurrentExecProcessCode(processCode());

        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
        segmentDetails.setStatus(SegmentStatusEnum.RUNNING);
        long startTime = System.currentTimeMillis();
        segmentDetails.setProcessStartTime(startTime);
        segmentDetails.setStartTime(startTime);

        // save
        UpdateService.updateUpgradeStatus(upgradeStatus);
    }

}
