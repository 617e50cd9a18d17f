/*
 * Runs the termination of a gray upgrade for one application group as a background task. It first
 * asks the remote service to stop the gray deployment. Only if that succeeds does it record
 * history, drop the gray record and mark the task terminated. It then removes and redeploys the
 * gray strategy, removes the app-group generator record and redeploys the graying app groups.
 * Progress and the final outcome are written both to the gray log of the update and to the
 * operation log.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.StopGrayOperation;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

public class CancelGrayWorker implements Runnable {
    private static final Logger logger = LoggerBuilder.getLogger(CancelGrayWorker.class);
    private long envId;
    private GrayOperationParam param;
    private GrayAppUtils grayAppUtils;
    private GrayStrategyProcessor grayStrategyProcessor;

    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    public CancelGrayWorker(long envId, GrayOperationParam param) {
        this.envId = envId;
        this.param = param;
        initialize();
    }

    /**
     * The strategy processor and the graying-app-group processor share one sender bound to this
     * environment.
     */
    private void initialize() {
        grayAppUtils = new GrayAppUtils(envId);
        appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        McDeploySender sender = new McDeploySender(envId);
        grayStrategyProcessor = new GrayStrategyProcessor(sender);
        grayingAppGroupProcessor = new GrayingAppGroupProcessor(sender);
    }


    @Override
    public void run() {
        grayAppUtils.writeGrayLog(param.getUpdateId(), ResManager.loadKDString("开始执行终止灰度操作", "CancelGrayWorker_0", "bos-mc-upgrade", new Object[0]));
        try {
            StopGrayOperation stopGray = GrayOperationFactory.stopGray(envId, param.getAppGroup(), param.getDcIds());
            GrayInvokeResult result = stopGray.stopGray();
            // A failed remote stop is logged and aborts the run, so the local cleanup below is
            // skipped.
            if (!result.isSuccess()) {
                logger.error("stopGray is not success, responses: {} ", result.getResponses());
                throw new GrayUpgradeException("stopGray failure, appGroup=" + param.getAppGroup());
            }

            // History must be saved before the record is deleted, because saveGrayHistory loads
            // that same record to build the history entry.
            grayAppUtils.saveGrayHistory(param.getProdNum(), GrayAppUtils.FinalState.TERMINATION);
            grayAppUtils.deleteGrayRecord(param.getProdNum());
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.TERMINATED);

            // Strategy removal comes before its deploy call, and the generator record removal
            // comes before the second deploy, so each deploy runs after its local change.
            grayStrategyProcessor.removeStrategy(param);
            grayStrategyProcessor.doDeploy();

            appGroupGeneratorRecordService.removeRecord(param.getAppGroup(), param.getAppIds(), param.getProdNum());
            grayingAppGroupProcessor.doDeploy();

            Tools.addLog("mc_grayversion", ResManager.loadKDString("终止灰度", "CancelGrayWorker_1", "bos-mc-upgrade", new Object[0]),
                    String.format(ResManager.loadKDString("终止灰度成功，appId=%1$s,appGroup=%2$s", "CancelGrayWorker_2", "bos-mc-upgrade", new Object[0]), param.getAppIds(), param.getAppGroup()));

            grayAppUtils.writeGrayLog(param.getUpdateId(), ResManager.loadKDString("执行终止灰度操作成功", "CancelGrayWorker_3", "bos-mc-upgrade", new Object[0]));
        } catch (Exception e) {
            // Any exception from the steps above lands here. Steps that already completed are not
            // undone. The task is marked CANCEL_FAIL and the exception message is written to both
            // logs, and the exception is not rethrown.
            logger.error("doCancelGray error ", e);
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.CANCEL_FAIL);
            grayAppUtils.writeGrayLog(param.getUpdateId(), String.format(ResManager.loadKDString("执行终止灰度操作失败:%s", "CancelGrayWorker_4", "bos-mc-upgrade", new Object[0]), e.getMessage()));
            Tools.addLog("mc_grayversion", ResManager.loadKDString("终止灰度", "CancelGrayWorker_1", "bos-mc-upgrade", new Object[0]),
                    String.format(ResManager.loadKDString("终止灰度失败，appId=%1$s,appGroup=%2$s；异常信息:%3$s", "CancelGrayWorker_5", "bos-mc-upgrade", new Object[0]), param.getAppIds(), param.getAppGroup(), e.getMessage()));
        }

    }
}
