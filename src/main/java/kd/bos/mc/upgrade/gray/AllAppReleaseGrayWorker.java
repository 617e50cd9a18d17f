/*
 * Completes a gray release for one app group: it promotes the gray version to the main group on
 * its data centers, then rewires the app-group relations and records the outcome for each upgrade
 * in the batch. The constructor rejects an empty list, derives the id lists and builds the
 * collaborators, sharing one McDeploySender among all processors. run follows a fixed sequence:
 * release, history, gray-strategy removal, pre-main removal, main-group save, version cover, state
 * updates and graying-record removal, with each deploy right after its change. Any exception stops
 * the sequence and marks both gray state and tasks RELEASE_FAIL.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.ReleaseGrayOperation;

import org.slf4j.Logger;

public class AllAppReleaseGrayWorker implements Runnable {
    private static final Logger logger = LoggerBuilder.getLogger(AllAppReleaseGrayWorker.class);

    private long envId;
    /**
     * 这些灰度参数的appGroup和dcIds都在同一个组
     */
    private List<GrayOperationParam> grayOperationParams;

    /**
     * updateIds and appIds are filled in parameter order, so index i of each list belongs to the
     * same parameter; appIds holds one getAppIds value per parameter.
     */
    private List<Long> updateIds;
    private List<String> appIds;
    private List<String> dcIds;
    private String appGroup;

    private GrayAppUtils grayAppUtils;
    private ReleaseGrayOperation releaseGray;
    private GrayStrategyProcessor grayStrategyProcessor;
    private PreMainAppGroupProcessor preMainAppGroupProcessor;
    private MainAppGroupUtil mainAppGroupUtil;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    public AllAppReleaseGrayWorker(long envId, List<GrayOperationParam> grayOperationParams) {
        this.envId = envId;
        // A null or empty list throws KDException before any field or collaborator is set.
        if (grayOperationParams == null || grayOperationParams.isEmpty()) {
            throw new KDException("releaseGrayParams can not be null!");
        }
        this.grayOperationParams = grayOperationParams;
        initialize();
    }

    private void initialize() {
        // Group and data centers come from the first parameter, relying on the rule on
        // grayOperationParams that every parameter shares them.
        GrayOperationParam grayOperationParam = grayOperationParams.get(0);
        this.appGroup = grayOperationParam.getAppGroup();
        this.dcIds = grayOperationParam.getDcIds();
        updateIds = new ArrayList<>(grayOperationParams.size());
        appIds = new ArrayList<>(grayOperationParams.size());
        for (GrayOperationParam grayParam : grayOperationParams) {
            updateIds.add(grayParam.getUpdateId());
            appIds.add(grayParam.getAppIds());
        }
        grayAppUtils = new GrayAppUtils(envId);
        appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        // A single sender is passed to all four processors, so each of their deploys goes through
        // the same environment sender.
        McDeploySender sender = new McDeploySender(envId);
        grayStrategyProcessor = new GrayStrategyProcessor(sender);
        preMainAppGroupProcessor = new PreMainAppGroupProcessor(sender);
        mainAppGroupUtil = new MainAppGroupUtil(sender);
        grayingAppGroupProcessor = new GrayingAppGroupProcessor(sender);
    }

    @Override
    public void run() {
        // This start log is written before the try, so an exception here leaves run without the
        // RELEASE_FAIL handling.
        grayAppUtils.writeLogBatch(updateIds, String.format(ResManager.loadKDString("开始执行全应用完成灰度, 执行参数：%s", "AllAppReleaseGrayWorker_0", "bos-mc-upgrade", new Object[]{}), this.toString()));
        try {
            // 调用释放灰度到主组接口
            releaseGray = GrayOperationFactory.releaseGray(envId, appGroup, dcIds);
            GrayInvokeResult result = releaseGray.releaseGray();
            // A failed release throws with the result's error message into the catch, so no
            // history, relation or version change happens.
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getErrorMessage());
            }
            // 保存灰度历史记录
            grayAppUtils.saveGrayHistoryBatch(grayOperationParams, GrayAppUtils.FinalState.SUCCESS);
            /*
              释放版本到主组后
              1. 删除灰度组与算力，灰度算力与机器关系，并部署
              2. 删除预主应用组算力机器关系，并部署
              3. 保存主应用组算力机器关系，并部署
             */
            // 删除灰度组与算力，灰度算力与机器关系，并部署
            grayStrategyProcessor.removeAllAppStrategy(dcIds, appGroup);
            grayStrategyProcessor.doDeploy();

            // 删除预主应用组、备份组等基础版本算力与机器的关联关系
            preMainAppGroupProcessor.remove(appIds);
            preMainAppGroupProcessor.doDeploy();

            // 保存主应用组、备份组等与算力机器的关联关系，并部署
            mainAppGroupUtil.saveMainAppGroupBatch(appIds, appGroup);
            mainAppGroupUtil.doDeploy();

            //更新平台版本
            grayAppUtils.coverVersionBatch(grayOperationParams);
            //完成灰度记录
            grayAppUtils.finishGrayStateBatch(grayOperationParams);
            //更新灰度状态
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.TERMINATED);
            // 删除正在灰度应用组
            appGroupGeneratorRecordService.removeRecord(appGroup);
            grayingAppGroupProcessor.doDeploy();

        } catch (Exception e) {
            logger.error("AllAppReleaseGray#run error", e);
            // Both gray records and operation tasks are set to RELEASE_FAIL; steps finished before
            // the failure are not undone.
            GrayAppUtils.updateGrayStateBatch(envId, grayOperationParams, GrayAppUtils.GrayState.RELEASE_FAIL);
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.RELEASE_FAIL);
            grayAppUtils.writeLogBatch(updateIds, String.format(ResManager.loadKDString("全应用完成灰度失败, %s", "AllAppReleaseGrayWorker_1", "bos-mc-upgrade", new Object[]{}), e.getMessage()));
        }
    }

    @Override
    public String toString() {
        // Used for the start log: envId followed by each parameter's own toString, concatenated
        // with no separator.
        return "AllAppReleaseGray params{" +
                "envId=" + envId +
                ", releaseGrayParams=" + releaseGrayParamsToString() +
                '}';
    }

    private String releaseGrayParamsToString() {
        StringBuilder sb = new StringBuilder();
        for (GrayOperationParam grayOperationParam : grayOperationParams) {
            sb.append(grayOperationParam.toString());
        }
        return sb.toString();
    }
}
