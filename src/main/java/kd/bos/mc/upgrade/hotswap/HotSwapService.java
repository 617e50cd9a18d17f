/*
 * Hot-swap segments share initLog(). It marks this segment's process code as the current one in
 * the shared UpgradeStatus and sets the segment details to RUNNING. It stamps the process start
 * time and the start time with a single timestamp, then saves the status through UpdateService.
 */
package kd.bos.mc.upgrade.hotswap;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

/**
 * 热部署服务接口
 */
public interface HotSwapService extends Segment, ProcessAware {

    /** 初始化当前步骤的log */
    default void initLog() {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        upgradeStatus.setCurrentExecProcessCode(this.processCode());
        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(this.processCode());
        segmentDetails.setStatus(SegmentStatusEnum.RUNNING);

        long startTime = System.currentTimeMillis();
        segmentDetails.setProcessStartTime(startTime);// 流程开始时间
        segmentDetails.setStartTime(startTime);
        UpdateService.updateUpgradeStatus(upgradeStatus);
    }
}
