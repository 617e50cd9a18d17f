/*
 * Marks the static-resource segment as running: a default method sets it as the current process in
 * the shared upgrade status, stamps its start times and saves the status through UpdateService.
 */
package kd.bos.mc.upgrade.staticrs;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

/**
 * 静态资源更新阶段
 */
public interface StaticResourseService extends Segment, ProcessAware {
	
	
	default void initLog() {
		UpgradeStatus upgradeStatus =MainUpgradeContext.get().upgradeStatus();
		// 初始化设置相关状态
		upgradeStatus.setCurrentExecProcessCode(processCode());
		SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
		segmentDetails.setStatus(SegmentStatusEnum.RUNNING);
		// One timestamp is used for both the process start and the segment start, so the two
		// match.
		long startTime=System.currentTimeMillis();
		segmentDetails.setProcessStartTime(startTime);
		segmentDetails.setStartTime(startTime);
		// Saves the changed status so that the running state and the start time are stored.
		UpdateService.updateUpgradeStatus(upgradeStatus);
	}
	

}
