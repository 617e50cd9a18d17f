/*
 * Stops an in-progress gray release of one app group across all its apps, for a batch of upgrades
 * that share that group and its data centers. The constructor takes the group and data centers
 * from the first parameter and builds the collaborators. run calls the stop-gray operation; on
 * success it saves termination history, marks the tasks TERMINATED, deletes the gray records,
 * removes and redeploys the gray strategy, and removes and redeploys the graying app-group record.
 * Any exception in run is written to every upgrade's log and marks the tasks CANCEL_FAIL; nothing
 * is rethrown.
 */
package kd.bos.mc.upgrade.gray;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.StopGrayOperation;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

public class AllAppCancelGrayWorker implements Runnable {
    private static final Logger logger = LoggerBuilder.getLogger(AllAppCancelGrayWorker.class);
    private long envId;
    private List<GrayOperationParam> grayOperationParams;

    /**
     * Taken from the first parameter only; the other parameters are treated as sharing the same
     * app group and data centers.
     */
    private String appGroup;
    /**
     * One entry per parameter, in list order; writeLogBatch uses it to write each message to every
     * upgrade in the batch.
     */
    private List<Long> updateIds;
    private List<String> dcIds;

    private GrayAppUtils grayAppUtils;
    private GrayStrategyProcessor grayStrategyProcessor;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    public AllAppCancelGrayWorker(long envId, List<GrayOperationParam> grayOperationParams) {
        this.envId = envId;
        this.grayOperationParams = grayOperationParams;
        initialize();
    }

    private void initialize() {
        // A null or empty list throws GrayUpgradeException from the constructor, so a worker never
        // exists without its collaborators.
        if (grayOperationParams != null && !grayOperationParams.isEmpty()) {
            GrayOperationParam operationParam = grayOperationParams.get(0);
            this.appGroup = operationParam.getAppGroup();
            this.dcIds = operationParam.getDcIds();
            this.updateIds = grayOperationParams.stream().map(GrayOperationParam::getUpdateId).collect(Collectors.toList());
            grayAppUtils = new GrayAppUtils(envId);
            grayStrategyProcessor = new GrayStrategyProcessor(envId);
            appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
            grayingAppGroupProcessor = new GrayingAppGroupProcessor(new McDeploySender(envId));
        } else {
            throw new GrayUpgradeException("releaseGrayParams can not be null!");
        }
    }

    @Override
    public void run() {
        try {
            grayAppUtils.writeLogBatch(updateIds, String.format(ResManager.loadKDString("开始执行全应用终止灰度操作，appGroup=%s", "AllAppCancelGrayWorker_0", "bos-mc-upgrade", new Object[]{}), this.appGroup));
            // 调用停止灰度接口
            StopGrayOperation stopGray = GrayOperationFactory.stopGray(envId, appGroup, dcIds);
            GrayInvokeResult result = stopGray.stopGray();
            // A failed stop call is logged and aborts the run, so history, state and strategy
            // cleanup are skipped.
            if (!result.isSuccess()) {
                logger.error("stopGray failure, responses: {} ", result.getResponses());
                throw new GrayUpgradeException("stopGray failure, appGroup=" + this.appGroup);
            }
            // 保存灰度历史记录、删除灰度记录
            grayAppUtils.saveGrayHistoryBatch(grayOperationParams, GrayAppUtils.FinalState.TERMINATION);
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.TERMINATED);
            grayAppUtils.deleteGrayRecordBatch(grayOperationParams);
            // 删除灰度机器与算力关联关系，并部署
            grayStrategyProcessor.removeAllAppStrategy(dcIds, appGroup);
            grayStrategyProcessor.doDeploy();

            // 删除正在灰度应用组
            appGroupGeneratorRecordService.removeRecord(appGroup);
            grayingAppGroupProcessor.doDeploy();

            Tools.addLog("mc_grayversion", ResManager.loadKDString("全应用终止灰度", "AllAppCancelGrayWorker_1", "bos-mc-upgrade", new Object[]{}), String.format(ResManager.loadKDString("全应用终止灰度成功，appGroup=%s", "AllAppCancelGrayWorker_2", "bos-mc-upgrade", new Object[]{}), this.appGroup));
            grayAppUtils.writeLogBatch(updateIds, ResManager.loadKDString("执行全应用终止灰度操作成功", "AllAppCancelGrayWorker_3", "bos-mc-upgrade", new Object[]{}));

        } catch (Exception e) {
            // e.getMessage() can be null, and String.format then writes the text null into the
            // log.
            grayAppUtils.writeLogBatch(updateIds, String.format(ResManager.loadKDString("全应用终止灰度失败，失败原因：%s", "AllAppCancelGrayWorker_4", "bos-mc-upgrade", new Object[]{}), e.getMessage()));
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.CANCEL_FAIL);
            logger.error("cancelGrayBatch error", e);
        }
    }
}
