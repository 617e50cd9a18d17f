/*
 * Rebuilds metadata for every data center in the patch in parallel. toTaskCollect builds one
 * parameter map per data center; each becomes an AfterDCPoll task that is registered with
 * AfterDCPollManager and submitted to a pool sized by an environment option. The segment's
 * progress is set to 25 after submission, 50 after all results and 75 while resolving, each
 * persisted through UpdateService. The pool is shut down and the update's tasks unregistered in
 * finally, whatever the outcome; preProcess calls initLog so the segment shows as running first.
 */
package kd.bos.mc.upgrade.afterdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.log.DatacenterUpgradeLoggerHelper;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.enums.RebuildResponseStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.framework.AfterDCPollManager;
import kd.bos.mc.upgrade.pojo.AfterDCPoll;
import kd.bos.mc.upgrade.pojo.RebuildResponse;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.utils.ExecutorFactory;

import org.slf4j.Logger;

public class RebuildMetaDataService extends AbstractAfterDCUpdateService {

    private static final Logger logger = LoggerBuilder.getLogger(RebuildMetaDataService.class);

    public RebuildMetaDataService(UpgradeParam upgradeParam) {
        super(upgradeParam);
    }

    @Override
    public String name() {
        return RebuildMetaDataService.class.getSimpleName();
    }

    @Override
    protected boolean rebuildMeta() {
        // One request context is created on the calling thread and shared by all tasks.
        RequestContext rc = RequestContextCreator.createForThreadPool();
        int parallelSize = UpgradeOptionService.getRebuildParallelSize(environment.getId());
        ExecutorService executor = ExecutorFactory.getRebuildExecutor(ctx.updateId(), parallelSize);
        // The timeout option is in minutes and defaults to
        // Constants.REBUILD_METADATA_DEFAULT_TIMEOUT; 30 minutes becomes 1,800,000 ms passed to
        // each task.
        Integer timeoutMin = (Integer) UpgradeOptionService.getUpgradeOption("rebuild_metadata_timeout", environment.getId(), Constants.REBUILD_METADATA_DEFAULT_TIMEOUT);
        Long timeoutMillis = TimeUnit.MINUTES.toMillis(timeoutMin);
        try {
            List<RebuildResponse> responses = new LinkedList<>();
            List<Map<String, String>> tasks = toTaskCollect();
            CompletionService<RebuildResponse> completionService = new ExecutorCompletionService<>(executor);
            tasks.forEach(info -> {
                // Each task gets its own logger keyed by its data center id, parsed back from the
                // string that toTaskCollect stored.
                UpgradeLoggerHelper loggerHelper = new DatacenterUpgradeLoggerHelper(environment.getId(), ctx.updateId(), processCode(), Long.parseLong(info.get("dcId")));
                AfterDCPoll task = new AfterDCPoll(rc, info, loggerHelper, timeoutMillis);
                // 向管理器注册任务
                AfterDCPollManager.register(task);
                completionService.submit(task);
            });
            SegmentDetails segmentDetails = upgradeStatus.getCurrentExecSegmentDetails();
            segmentDetails.setProcess(25);
            UpdateService.updateUpgradeStatus(upgradeStatus);
            // Takes exactly one completed result per submitted task, in completion order. A task
            // that throws is logged and adds an error response with no data centre name.
            for (int i = 0; i < tasks.size(); i++) {
                try {
                    Future<RebuildResponse> future = completionService.take();
                    RebuildResponse rebuildResponse = future.get();
                    responses.add(rebuildResponse);
                } catch (InterruptedException | ExecutionException e) {
                    logger.error("get rebuild task error, {}", e.getMessage());
                    responses.add(new RebuildResponse(null, RebuildResponseStatusEnum.ERROR.getCode(), e.getMessage()));
                }
            }
            segmentDetails.setProcess(50);
            UpdateService.updateUpgradeStatus(upgradeStatus);
            return resolveRebuildResponse(responses);
        } finally {
            executor.shutdown();
            // 将任务从管理器中注销
            AfterDCPollManager.unregister(ctx.updateId());
        }
    }

    /**
     * Builds one map per entry of patchInfo.getDms(), reading the DataCenter under the
     * "datacenter" key. Every value is a string, so ids and the gray flag are stored through
     * String.valueOf, and the service URL is looked up once and shared by all maps.
     */
    private List<Map<String, String>> toTaskCollect() {
        List<Map<String, String>> res = new LinkedList<>();

        String mserviceUrl = EnvironmentService.getMserviceUrl(environment.getId());
        for (Map<String, Object> dcDMs : patchInfo.getDms()) {
            DataCenter dc = (DataCenter) dcDMs.get("datacenter");
            String centerId = String.valueOf(dc.getCenterId());
            String tenantAlias = TenantService.getTenantNumByTenantId(dc.getTenantId());

            Map<String, String> info = new HashMap<>(10);
            info.put("tenantAlias", tenantAlias);
            info.put("mserviceUrl", mserviceUrl);
            info.put("dcName", dc.getDcName());
            info.put("dcId", centerId);
            info.put("updateId", String.valueOf(ctx.updateId()));
            info.put("ver", patchInfo.getVer());
            info.put("isv", patchInfo.getIsv());
            info.put("envId", String.valueOf(environment.getId()));
            info.put("appGroup", upgradeParam.getAppGroup());
            info.put("allAppGray", String.valueOf(upgradeParam.isAllAppGray()));
            res.add(info);
        }
        return res;
    }

    /**
     * 解析任务执行结果，判断是否有失败的任务
     * 根据任务执结果更新环节的状态
     *
     * @param responses 任务执行结果
     * @return true全部成功，false有失败的任务
     */
    private boolean resolveRebuildResponse(List<RebuildResponse> responses) {
        boolean success = true;
        List<String> failedDC = new ArrayList<>();

        // Any status other than the SUCCESS code marks failure; responses from failed futures
        // carry a null data center name, which then appears in the failed list. An empty response
        // list counts as success.
        for (RebuildResponse response : responses) {
            if (!RebuildResponseStatusEnum.SUCCESS.getCode().equals(response.getStatus())) {
                success = false;
                failedDC.add(response.getDcName());
            }
        }

        SegmentDetails segmentDetails = upgradeStatus.getCurrentExecSegmentDetails();
        segmentDetails.setProcess(75);
        UpdateService.updateUpgradeStatus(upgradeStatus);

        if (failedDC.isEmpty()) {
            // 全部成功
            upgradeLogger.info(ResManager.loadKDString("所有数据中心重建成功。", "RebuildMetaDataService_0", "bos-mc-upgrade", new Object[0]));
            UpgradeSteps.updateStep(upgradeStatus, ChildStep.REBUILD_METADATA, SegmentStatusEnum.SUCCESS);
        } else {
            // 有失败的任务
            // 输出错误信息
            upgradeLogger.info(String.format(ResManager.loadKDString("数据中心%s重建失败。", "RebuildMetaDataService_1", "bos-mc-upgrade", new Object[0]), failedDC));
            // 更新环节状态
            UpgradeSteps.updateStep(upgradeStatus, ChildStep.REBUILD_METADATA, upgradeStatus.isUnlock() ? SegmentStatusEnum.TERMINATED : SegmentStatusEnum.FAILURE);
        }
        return success;
    }

    @Override
    public void preProcess() {
        initLog();
    }
}
