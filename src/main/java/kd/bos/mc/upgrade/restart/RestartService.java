/*
 * Marks a restart segment as running. The shared upgrade status records this segment's process
 * code, and the segment details get status RUNNING and one timestamp for both start times. The
 * status is then persisted through UpdateService.
 */
package kd.bos.mc.upgrade.restart;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

/**
 * 重启环节服务
 *
 */
public interface RestartService extends Segment, ProcessAware {
    default void initLog() {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        upgradeStatus.setCurrentExecProcessCode(processCode());
        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
        segmentDetails.setStatus(SegmentStatusEnum.RUNNING);
        // Taking a single reading keeps the process and segment start times equal.
        long startTime = System.currentTimeMillis();
        segmentDetails.setProcessStartTime(startTime);
        segmentDetails.setStartTime(startTime);
        UpdateService.updateUpgradeStatus(upgradeStatus);
    }
}
