/*
 * Runs the final step of a gray upgrade for one product in one environment, as a Runnable. run
 * calls the release operation chosen by GrayOperationFactory; if it fails, no records change. On
 * success it records the apps as pre-main or main depending on whether several versions exist,
 * adjusts and republishes the strategy table, and removes the app group generator record. It then
 * saves history, ends the gray state, marks the task TERMINATED, covers the version table and
 * republishes graying app groups. Any exception skips the remaining steps, leaves earlier ones in
 * place and marks both the gray state and the task RELEASE_FAIL.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.ReleaseGrayOperation;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

public class ReleaseGrayWorker implements Runnable {

    private static final Logger log = LoggerBuilder.getLogger(ReleaseGrayWorker.class);

    /**
     * 当前环境id
     */
    private long envId;
    private long updateId;
    private String prodNum;
    private String appGroup;
    /**
     * Comma-separated app ids; split with PreMainAppGroupProcessor.SEPARATOR_APP_GROUP before
     * being stored as rows.
     */
    private String appIds;
    private List<String> dcIds;
    private GrayOperationParam param;

    private GrayAppUtils grayAppUtils;
    private PreMainAppGroupProcessor preMainAppGroupProcessor;
    private MainAppGroupUtil mainAppGroupUtil;
    private GrayStrategyProcessor grayStrategyProcessor;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;


    /**
     * Copies the operation fields out of param, keeping param itself for the task status updates.
     */
    public ReleaseGrayWorker(long envId, GrayOperationParam param) {
        this.envId = envId;
        this.dcIds = param.getDcIds();
        this.updateId = param.getUpdateId();
        this.prodNum = param.getProdNum();
        this.appGroup = param.getAppGroup();
        this.appIds = param.getAppIds();
        this.param = param;
        initialize(envId);
    }

    /**
     * One McDeploySender is shared by the pre-main, main, strategy and graying processors, so all
     * four publish for the same environment.
     */
    private void initialize(long envId) {
        this.grayAppUtils = new GrayAppUtils(envId);
        this.appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        McDeploySender sender = new McDeploySender(envId);
        this.preMainAppGroupProcessor = new PreMainAppGroupProcessor(sender);
        this.mainAppGroupUtil = new MainAppGroupUtil(sender);
        this.grayStrategyProcessor = new GrayStrategyProcessor(sender);
        this.grayingAppGroupProcessor = new GrayingAppGroupProcessor(sender);
    }

    @Override
    public void run() {
        try {
            this.grayAppUtils.writeGrayLog(this.updateId,
                    String.format(ResManager.loadKDString("开始执行完成灰度，相关参数%s", "ReleaseGrayWorker_0", "bos-mc-upgrade"),
                            this.toString())
            );
            // Computed before the release runs, so both branches below are decided by the
            // multi-version state seen at that moment.
            boolean multiVersion = GrayAppUtils.isHavingMultiVersion(this.envId, appIds);
            ReleaseGrayOperation releaseGray = GrayOperationFactory.releaseGray(this.envId, this.appGroup, this.dcIds);
            GrayInvokeResult releaseResult = releaseGray.releaseGray();
            // Turning a failed release into an exception sends control to the catch block before
            // any record is touched.
            if (!releaseResult.isSuccess()) {
                throw new RuntimeException(releaseResult.getErrorMessage());
            }
            // With several versions the apps join the pre-main rows of this group; otherwise they
            // are saved as main and their pre-main rows are deleted from every group. For example,
            // appIds "a,b" affects rows for a and b.
            if (multiVersion) {
                // pre
                this.preMainAppGroupProcessor.add(this.appGroup, Arrays.asList(this.appIds.split(PreMainAppGroupProcessor.SEPARATOR_APP_GROUP)));
                this.preMainAppGroupProcessor.doDeploy();
            } else {
                // main
                this.mainAppGroupUtil.saveMainAppGroup(this.appIds, this.appGroup);
                this.mainAppGroupUtil.doDeploy();
                // pre
                this.preMainAppGroupProcessor.remove(Arrays.asList(this.appIds.split(PreMainAppGroupProcessor.SEPARATOR_APP_GROUP)));
                this.preMainAppGroupProcessor.doDeploy();
            }
            // 策略表
            if (multiVersion) {
                // 终验租户全部处于灰度
                this.grayStrategyProcessor.addAllUserStrategy(this.dcIds, this.prodNum, this.appIds, this.appGroup);
            } else {
                // For a single-version app set, strategy for all users is removed when this is the
                // latest multi-version product; otherwise only the ordinary strategy is removed.
                if (GrayAppUtils.isLatestMultiVersionProd(this.envId, this.appIds)) {
                    this.grayStrategyProcessor.removeAllUserStrategy(this.dcIds, this.appIds, this.appGroup);
                } else {
                    this.grayStrategyProcessor.removeStrategy(this.dcIds, this.appIds, this.appGroup);
                }
            }
            // Publishes the strategy table after whichever branch ran.
            this.grayStrategyProcessor.doDeploy();

            // remove app group record
            this.appGroupGeneratorRecordService.removeRecord(this.appGroup, this.appIds, this.prodNum);

            // 完成灰度
            this.grayAppUtils.saveGrayHistory(prodNum, GrayAppUtils.FinalState.SUCCESS);
            // History is saved with SUCCESS before the gray state is finished and the task is
            // marked TERMINATED.
            GrayAppUtils.finishGrayState(envId, prodNum);
            GrayOperationTaskHelper.update(this.param, GrayAppUtils.GrayState.TERMINATED);
            // 覆盖之前的版本表
            GrayAppUtils.coverVersion(envId, this.prodNum, this.dcIds);
            // 更新灰度中的表
            this.grayingAppGroupProcessor.doDeploy();
            this.grayAppUtils.writeGrayLog(this.updateId, ResManager.loadKDString("完成灰度升级成功", "ReleaseGrayWorker_1", "bos-mc-upgrade"));
            Tools.addLog("mc_grayversion",
                    ResManager.loadKDString("完成灰度升级", "ReleaseGrayWorker_2", "bos-mc-upgrade"),
                    ResManager.loadKDString("完成灰度升级成功。", "ReleaseGrayWorker_3", "bos-mc-upgrade"));
        } catch (Exception e) {
            // Steps completed before the failure are not undone; only the log, gray state, task
            // status and operation log record it.
            log.error("finishGray failed", e);
            this.grayAppUtils.writeGrayLog(updateId, e.getMessage());
            GrayAppUtils.updateGrayState(envId, prodNum, GrayAppUtils.GrayState.RELEASE_FAIL);
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.RELEASE_FAIL);
            String msg = String.format(ResManager.loadKDString("完成灰度升级失败，%s。", "ReleaseGrayWorker_4", "bos-mc-upgrade"),
                    e.getMessage());
            Tools.addLog("mc_grayversion", ResManager.loadKDString("完成灰度升级", "ReleaseGrayWorker_2", "bos-mc-upgrade"), msg);
        }
    }

    /**
     * Used in the start log; dcIds and param are left out of the text.
     */
    @Override
    public String toString() {
        return "{" +
                "envId=" + envId +
                ", updateId=" + updateId +
                ", prodNum='" + prodNum + '\'' +
                ", appGroup='" + appGroup + '\'' +
                ", appIds='" + appIds + '\'' +
                '}';
    }
}
