/*
 * Validates an upgrade request against the patch contents and the configured steps. It then hands
 * the upgrade to a pooled worker thread and blocks until that worker releases a latch. Afterwards
 * it returns the status log stored under the update id. Requests that do not come from the API
 * first take a per-environment distributed lock with a 5-second try timeout. That lock is passed
 * to the worker and released in the finally block once waiting ends. The three public upgrade
 * entry points all delegate to update. The singleton is built lazily with double-checked locking.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.listener.UpgradeRegisterListener;
import kd.bos.mc.upgrade.listener.UpgradeSemaphoreListener;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * @Description 升级流程分发<br/>
 */
public class FlowControl {

    private static final Logger LOGGER = LoggerBuilder.getLogger(FlowControl.class);

    private static final long TRY_LOCK_TIMEOUT = 5000L;
    /**
     * volatile lets the double-checked locking in getFlowControl publish a fully constructed
     * instance.
     */
    private static volatile FlowControl flowControl;

    private FlowControl() {
    }

    public static FlowControl getFlowControl() {
        if (flowControl == null) {
            synchronized (FlowControl.class) {
                if (flowControl == null) {
                    flowControl = new FlowControl();
                }
            }
        }
        return flowControl;
    }

    public JSONObject sepUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam);
    }


    public JSONObject grayUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam);
    }

    public JSONObject defaultUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam);
    }

    public JSONObject update(UpgradeParam upgradeParam) {
        // Validation runs before locking, so rejected requests never take the lock. It may also
        // switch off the metadata option in the exec steps map.
        invalidExecuteStep(upgradeParam);
        DLock lock = null;
        if (!upgradeParam.isFromApi()) {
            lock = DLock.create("bos/mc/upgrade-lock-" + upgradeParam.getEnvId());
            // Another upgrade holding this environment's lock for more than 5 seconds makes this
            // call log the failure and throw error code 628.
            if (!lock.tryLock(TRY_LOCK_TIMEOUT)) {
                String msg = ResManager.loadKDString("此环境处于升级锁定中,当前无法执行升级操作,请稍后重试。双击苍穹集群可以查看升级进度。", "FlowControl_0",
                        "bos-mc-upgrade", new Object[]{});
                Tools.addLog("mc_update_choice", ResManager.loadKDString("升级", "FlowControl_1",
                        "bos-mc-upgrade", new Object[]{}), String.format(ResManager.loadKDString("升级失败：%s", "FlowControl_2",
                        "bos-mc-upgrade", new Object[]{}), msg));
                ErrorCode error = new ErrorCode(String.valueOf(628), msg);
                throw new KDException(error);
            }
        }
        // Count of one; only the worker receives this latch, so await below returns only after
        // that worker counts it down.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            ExecuteUpgradeThread upgradeThread = new ExecuteUpgradeThread(upgradeParam, lock, countDownLatch);
            upgradeThread.addResultListener(new UpgradeSemaphoreListener(upgradeParam.getUpdateId()));
            upgradeThread.addResultListener(new UpgradeRegisterListener(upgradeThread));
            ThreadPools.executeOnceIncludeRequestContext("upgradeThread", upgradeThread);
            LOGGER.info(ResManager.loadKDString("等待升级触发结果, 当前升级id -> {}", "FlowControl_3",
                    "bos-mc-upgrade", new Object[]{}), upgradeParam.getUpdateId());
            countDownLatch.await();

        } catch (Throwable ex) {
            LOGGER.error("update error.", ex);
            UpgradeUtil.unLockCluster(upgradeParam.getEnvId());
            throw new KDException(new ErrorCode(String.valueOf(625), ex.getMessage()));
        } finally {
            // lock is null for API requests. Otherwise it is released here whatever the outcome,
            // as soon as waiting ends.
            if (lock != null) {
                lock.unlock();
            }
        }
        JSONObject statusLog = UpdateService.getStatusLog(upgradeParam.updateId);
        // If the worker recorded no status log, the trigger is treated as failed.
        if (Objects.isNull(statusLog)) {
            throw new KDException(new ErrorCode(String.valueOf(625),
                    ResManager.loadKDString("触发升级失败", "FlowControl_4", "bos-mc-upgrade", new Object[]{})));
        }
        return statusLog;
    }

    /**
     * Rejects a request with error code 601 when the patch contains nothing to upgrade, when no
     * step is enabled, or when no content type in the patch has its step enabled. For example, a
     * jar-only patch with app upgrade off and data center upgrade on fails the last check: the
     * message lists the app repository step as present but configured not to run.
     */
    private void invalidExecuteStep(UpgradeParam upgradeParam) {
        PatchInfo patchInfo = upgradeParam.getPatchInfo();
        //补丁是否包含进行升级的内容
        boolean isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        boolean isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        boolean isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());
        //集群配置的升级步骤
        Map<String, String> configs = upgradeParam.getExecSteps();
        // Boolean.parseBoolean yields false for a missing key, so an absent option counts as
        // disabled.
        boolean appUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.appstore"));
        boolean staticRsUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.staticresource"));
        boolean dmUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.datacenter"));
        boolean metaRebuild = Boolean.parseBoolean(configs.get("mc.upgrade.metadata"));

        //api调用且配置了自动重建元数据时，不校验升级步骤。
        if (upgradeParam.isFromApi() && metaRebuild) {
            return;
        }

        // Because the API check above returns first, this reset applies only to non-API requests.
        // The change is written into the map returned by getExecSteps.
        if (metaRebuild && (!isIncludeDms || !dmUpgrade)) {
            //此次升级补丁不包含元数据，或没有升级数据中心，配置的自动重建元数据直接取消。
            configs.put("mc.upgrade.metadata", "false");
        }

        //升级步骤配置合法性校验
        //补丁不包含任何可执行的步骤
        if (!isIncludeJar && !isIncludeStaticRs && !isIncludeDms) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(601), ResManager.loadKDString("未在补丁中解析到需要升级的内容，请检查相关补丁版本。",
                    "FlowControl_5", "bos-mc-upgrade", new Object[]{}));
            throw new KDException(errorCode);
        }

        //集群升级选项未配置任何升级步骤
        if (!appUpgrade && !staticRsUpgrade && !dmUpgrade) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(601), ResManager.loadKDString("未配置需要升级的步骤，请检查集群升级选项。",
                    "FlowControl_6", "bos-mc-upgrade", new Object[]{}));
            throw new KDException(errorCode);
        }

        //部分可执行的步骤
        StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("检测到补丁存在可执行步骤：","FlowControl_7",
                "bos-mc-upgrade", new Object[]{}));
        // Each content type that is present but disabled adds its name here. The message is used
        // only if the check below finds no runnable step.
        if (isIncludeJar && !appUpgrade) {
            errMsg.append(ResManager.loadKDString("应用仓库升级、","FlowControl_8",
                    "bos-mc-upgrade", new Object[]{}));
        }

        if (isIncludeStaticRs && !staticRsUpgrade) {
            errMsg.append(ResManager.loadKDString("静态资源更新、","FlowControl_9",
                    "bos-mc-upgrade", new Object[]{}));
        }

        if (isIncludeDms && !dmUpgrade) {
            errMsg.append(ResManager.loadKDString("数据中心升级、","FlowControl_10",
                    "bos-mc-upgrade", new Object[]{}));
        }

        // One runnable step is enough to proceed. Other present-but-disabled steps are then not
        // reported.
        if ((isIncludeJar && appUpgrade)
                || (isIncludeStaticRs && staticRsUpgrade)
                || (isIncludeDms && dmUpgrade)) {
            return;
        }

        // Drops the trailing separator left by the last appended step name.
        String msg = StringUtils.removeEnd(errMsg.toString(), "、");
        msg = String.format(ResManager.loadKDString("%s，但在升级选项中配置不执行。","FlowControl_11",
                "bos-mc-upgrade", new Object[]{}), msg);
        ErrorCode errorCode = new ErrorCode(String.valueOf(601), msg);
        throw new KDException(errorCode);
    }

}
