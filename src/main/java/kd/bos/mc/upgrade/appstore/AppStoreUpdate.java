/*
 * Contract for the repository-update segment: it combines segment, process and step behaviour with
 * the lists of items to remove and jars to upload, and adds initLog, which marks the segment as
 * started.
 */
package kd.bos.mc.upgrade.appstore;

import java.util.List;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.core.upgrade.Steps;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

/**
 * 更新应用仓库
 */
public interface AppStoreUpdate extends Segment, ProcessAware, Steps {

    /**
     * 获取删除项
     *
     * @return 删除列表
     */
    List<RemoveItem> removeItems();

    /**
     * 获取更新项
     *
     * @return 更新项
     */
    List<Jar> updateItems();

    /**
     * Sets this process code as current, marks its segment RUNNING, and gives both start-time
     * fields the same timestamp before persisting the status. An upgrade context must be active.
     */
    default void initLog() {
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
