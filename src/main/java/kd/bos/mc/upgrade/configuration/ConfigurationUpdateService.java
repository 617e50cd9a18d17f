/*
 * Default start-of-segment bookkeeping for configuration update services. initLog marks this
 * segment's process code as current and sets its SegmentDetails to RUNNING. It uses one timestamp
 * for both process start and start time, then persists the whole UpgradeStatus.
 */
package kd.bos.mc.upgrade.configuration;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

/**
 * 配置更新服务
 *
 * @see DefaultConfigurationUpdateService
 * @see AbstractConfigurationUpdateService
 */
public interface ConfigurationUpdateService extends Segment, ProcessAware {
    /**
     * 初始化日志
     */
    default void initLog() {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        upgradeStatus.setCurrentExecProcessCode(processCode());

        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
        segmentDetails.setStatus(SegmentStatusEnum.RUNNING);
        long startTime = System.currentTimeMillis();
        segmentDetails.setProcessStartTime(startTime);
        segmentDetails.setStartTime(startTime);

        // The whole status object is saved, so the current process code and the RUNNING detail are
        // written together.
        UpdateService.updateUpgradeStatus(upgradeStatus);
    }
}
