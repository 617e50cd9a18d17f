/*
 * Segment contract for data-center upgrade services, with initLog as its shared start-of-segment
 * step. initLog marks this process code as current in the context's UpgradeStatus, sets that
 * segment RUNNING with one timestamp for both process start and start, and persists the status.
 * The three services shown call it from preProcess.
 */
package kd.bos.mc.upgrade.datacenter;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

public interface DataCenterService extends Segment, ProcessAware {
    /**
     * 初始化日志
     */
    default void initLog(){
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        upgradeStatus.setCurrentExecProcessCode(processCode());

        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
        segmentDetails.setStatus(SegmentStatusEnum.RUNNING);
        long startTime = System.currentTimeMillis();
        segmentDetails.setProcessStartTime(startTime);
        segmentDetails.setStartTime(startTime);

        UpdateService.updateUpgradeStatus(upgradeStatus);
    }
}
