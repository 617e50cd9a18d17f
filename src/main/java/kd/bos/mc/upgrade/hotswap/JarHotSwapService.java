/*
 * Deploys the patch's jar zips to each data center of the patch in turn, recording each center's
 * step status and a rising progress value in the shared UpgradeStatus. preProcess() initializes
 * the segment log first. For each center, the code gets an invocation token, builds a
 * HotSwapHelper and sets its arguments from the app store machine URL and the jar zips. It then
 * calls deploy() and then init(). A failure in one center is logged and recorded but does not stop
 * the other centers, and hotswap() returns true only if no center failed.
 */
package kd.bos.mc.upgrade.hotswap;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.utils.HotSwapHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class JarHotSwapService extends AbstractHotSwapService {
    private static final Logger logger = LoggerBuilder.getLogger(JarHotSwapService.class);

    @Override
    public String name() {return "JarHotSwapService";}

    @Override
    protected boolean hotswap() {
        // An empty center list counts as success and skips the step computation below, which
        // divides by the list size.
        if (patchInfo.getDataCenters().isEmpty()) {
            return true;
        }
        List<DataCenter> failedDcs = new ArrayList<>(patchInfo.getDataCenters().size());
        int process = 1;
        // Progress step per center, rounded down. With 3 centers, floor(100.0 / 3) = 33, so the
        // centers report progress 1, 34 and 67. With more than 100 centers the step is 0 and
        // progress stays at 1.
        int stepProcess = (int) Math.round(Math.floor(100.0 / patchInfo.getDataCenters().size()));
        for (DataCenter dc : patchInfo.getDataCenters()) {
            final Long dcId = dc.getCenterId();
            long start = TimeServiceHelper.getTimeStamp();
            String stepKey = "deploy_" + dcId;
            SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
            segmentDetails.setProcess(process);
            // The step is marked RUNNING before the deploy, and the elapsed time here is near zero
            // because start was just taken.
            UpgradeSteps.updateStep(upgradeStatus, stepKey, SegmentStatusEnum.RUNNING, TimeServiceHelper.getTimeStamp() - start);
            process += stepProcess;
            // Progress is capped at 99 so the loop never reports the segment as complete. For
            // example, with one center the step is 100, and 1 + 100 becomes 99.
            if (process >= 100) {
                process = 99;
            }
            try {
                Invocation invocation = MserviceApiUtil.getInvocationToken(dcId);
                upgradeLogger.info(String.format(ResManager.loadKDString("热部署执行中，请稍候。数据中心：%1$s，租户：%2$s。", "JarHotSwapService_0", "bos-mc-upgrade", new Object[0]), dc.getDcName(), invocation.getTenantAlias()));
                HotSwapHelper hs = new HotSwapHelper(invocation);
                upgradeLogger.info(String.format(ResManager.loadKDString("当前执行api：%s", "JarHotSwapService_1", "bos-mc-upgrade", new Object[0]), hs.getApi()));
                JSONArray args = hs.setArgs(this.environment.getAppstore_machine_url(), patchInfo.getJarZips());
                // Only the first argument's url is logged, as a sample target.
                upgradeLogger.info(String.format(ResManager.loadKDString("热部署目标地址参考：%s", "JarHotSwapService_2", "bos-mc-upgrade", new Object[0]), args.getJSONObject(0).get("url")));
                upgradeLogger.info(ResManager.loadKDString("正在热部署jar(deploy)......", "JarHotSwapService_3", "bos-mc-upgrade", new Object[0]));
                hs.deploy();
                upgradeLogger.info(ResManager.loadKDString("正在初始化热部署环境(init)......", "JarHotSwapService_4", "bos-mc-upgrade", new Object[0]));
                hs.init();
                upgradeLogger.info(String.format(ResManager.loadKDString("数据中心[%s]热部署成功", "JarHotSwapService_5", "bos-mc-upgrade", new Object[0]), dcId));
                UpgradeSteps.updateStep(upgradeStatus, stepKey, SegmentStatusEnum.SUCCESS, TimeServiceHelper.getTimeStamp() - start);
            } catch (Exception e) {
                // Any exception from the token lookup through init() lands here, and the loop goes
                // on with the next center.
                failedDcs.add(dc);
                logger.error("hot swap error.", e);
                UpgradeSteps.updateStep(upgradeStatus, stepKey, SegmentStatusEnum.FAILURE, TimeServiceHelper.getTimeStamp() - start);
                upgradeLogger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                upgradeLogger.error(String.format(ResManager.loadKDString("数据中心[%1$s]热部署失败：%2$s", "JarHotSwapService_6", "bos-mc-upgrade", new Object[0]), dcId, e.getMessage()));
            }
        }
        return (failedDcs.isEmpty());
    }

    @Override
    public void preProcess() {
        this.initLog();
    }
}
