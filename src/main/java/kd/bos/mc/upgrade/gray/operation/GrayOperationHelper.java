/*
 * Starts a gray release or cancel for one environment, product and app group, and returns before
 * the work itself is done. Both public entry points refuse to run while GrayAppUtils reports a
 * release in progress for the product. Otherwise they take a batch path covering every graying
 * param of the app group, or a single path built from one release param. Each path writes the new
 * gray state, records a task, calls the caller's hook and only then hands a worker to
 * ExecutorFactory. The returned GrayOperationResult carries the operation type, the task id and a
 * localized in-progress message, not the final outcome.
 */
package kd.bos.mc.upgrade.gray.operation;

import static kd.bos.mc.upgrade.gray.GrayAppUtils.GrayState.CANCELLING;
import static kd.bos.mc.upgrade.gray.GrayAppUtils.GrayState.RELEASING;
import static kd.bos.mc.upgrade.gray.GrayAppUtils.getReleaseGrayParam;
import static kd.bos.mc.upgrade.gray.GrayAppUtils.getSameAppGroupGrayingParams;
import static kd.bos.mc.upgrade.gray.GrayAppUtils.updateGrayState;
import static kd.bos.mc.upgrade.gray.GrayAppUtils.updateGrayStateBatch;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.gray.AllAppCancelGrayWorker;
import kd.bos.mc.upgrade.gray.AllAppReleaseGrayWorker;
import kd.bos.mc.upgrade.gray.CancelGrayWorker;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayAppUtils.GrayState;
import kd.bos.mc.upgrade.gray.GrayOperationParam;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;
import kd.bos.mc.upgrade.gray.GrayUpgradeException;
import kd.bos.mc.upgrade.gray.ReleaseGrayWorker;
import kd.bos.mc.utils.ExecutorFactory;

public class GrayOperationHelper {

    /**
     * Set only by the constructor: envId scopes every lookup, product drives the in-progress check
     * and the single-path state update, and appGroup drives the group lookups and executor task
     * names.
     */
    private long envId;
    private String appGroup;
    private String product;

    /**
     * The parameter order is product before appGroup, which differs from the field order.
     */
    public GrayOperationHelper(long envId, String product, String appGroup) {
        this.envId = envId;
        this.product = product;
        this.appGroup = appGroup;
    }

    /**
     * 是否完成或者取消中
     */
    public boolean isGrayReleasing() {
        // The check takes only envId and product, so appGroup plays no part in whether an
        // operation is blocked.
        return GrayAppUtils.isReleasing(envId, product);
    }

    /**
     * 是否存在实际为多应用灰度参与的灰度组
     */
    public boolean existsAllAppGrayAppGroup() {
        return GrayAppUtils.existsAllAppGrayAppGroup(envId, appGroup);
    }

    /**
     * Throws GrayUpgradeException while a release or cancel is in progress; otherwise picks the
     * batch path when an all-app gray group exists for the app group, else the single path.
     */
    public GrayOperationResult releaseGray(OnUpdateStatusHook onUpdateStatusHook) throws Exception {
        if (isGrayReleasing()) {
            throw new GrayUpgradeException(ResManager.loadKDString("正在完成灰度中，请等待完成结果.", "GrayOperationHelper_0", "bos-mc-upgrade"));
        }
        return existsAllAppGrayAppGroup() ? releaseGrayBatch(onUpdateStatusHook) : releaseGraySingle(onUpdateStatusHook);
    }

    /**
     * Uses the same in-progress guard and message as releaseGray, then the same batch-or-single
     * choice with the cancel paths.
     */
    public GrayOperationResult cancelGray(OnUpdateStatusHook onUpdateStatusHook) throws Exception {
        if (isGrayReleasing()) {
            throw new GrayUpgradeException(ResManager.loadKDString("正在完成灰度中，请等待完成结果.", "GrayOperationHelper_0", "bos-mc-upgrade"));
        }
        return existsAllAppGrayAppGroup() ? cancelGrayBatch(onUpdateStatusHook) : cancelGraySingle(onUpdateStatusHook);
    }

    /**
     * The hook must be non-null; it runs after the state write and task record, so a null hook
     * fails only after those writes are done.
     */
    private void onUpdateState(OnUpdateStatusHook onUpdateStatusHook) {
        onUpdateStatusHook.hook();
    }

    /**
     * Order matters: params are loaded (KDException if none), the state is set to CANCELLING and
     * the task recorded before the worker is submitted, so the task id is known and the state
     * already written when the worker starts.
     */
    private GrayOperationResult cancelGrayBatch(OnUpdateStatusHook onUpdateStatusHook) {
        GrayOperationResult result = new GrayOperationResult(OperationType.ALL_APP_GRAY_CANCEL);
        List<GrayOperationParam> grayOperationParams = getGrayOperationParams();
        result.setTaskId(String.valueOf(updateStateBatch(grayOperationParams, CANCELLING, onUpdateStatusHook)));
        AllAppCancelGrayWorker worker = new AllAppCancelGrayWorker(envId, grayOperationParams);
        // The executor name depends only on the app group, e.g. group g1 gives
        // appAppCancelGray-g1.
        ExecutorFactory.executeGrayOperation("appAppCancelGray-" + appGroup, worker);
        result.setMessage(String.format(
                ResManager.loadKDString("全应用取消灰度中，版本标识：%s", "GrayOperationHelper_1", "bos-mc-upgrade"), appGroup));
        return result;
    }

    private GrayOperationResult cancelGraySingle(OnUpdateStatusHook onUpdateStatusHook) {
        GrayOperationResult operationResult = new GrayOperationResult(OperationType.CANCEL);
        // The cancel path reuses the release param lookup; the param feeds the task record, the
        // task name and the worker.
        GrayOperationParam operationParam = getReleaseGrayParam(envId, appGroup);
        operationResult.setTaskId(String.valueOf(updateState(operationParam, CANCELLING, onUpdateStatusHook)));
        // No separator between app group and update id: group g1 with update id 42 gives
        // cancelGray-g142, whereas the release path gives releaseGray-42-g1.
        ExecutorFactory.executeGrayOperation("cancelGray-" + appGroup + operationParam.getUpdateId(),
                new CancelGrayWorker(envId, operationParam));
        operationResult.setMessage(String.format(
                ResManager.loadKDString("product%1$s取消灰度中，版本标识：%2$s", "GrayOperationHelper_2", "bos-mc-upgrade"), product,
                appGroup));
        return operationResult;
    }

    private GrayOperationResult releaseGrayBatch(OnUpdateStatusHook onUpdateStatusHook) {
        GrayOperationResult result = new GrayOperationResult(OperationType.ALL_APP_GRAY_RELEASE);
        List<GrayOperationParam> grayOperationParams = getGrayOperationParams();
        // Every param in the list is set to RELEASING before a single batch task id is recorded
        // and returned.
        result.setTaskId(String.valueOf(updateStateBatch(grayOperationParams, RELEASING, onUpdateStatusHook)));
        ExecutorFactory.executeGrayOperation("appAppReleaseGray-" + appGroup,
                new AllAppReleaseGrayWorker(envId, grayOperationParams));
        result.setMessage(String.format(
                ResManager.loadKDString("全应用完成灰度中，版本标识：%s", "GrayOperationHelper_3", "bos-mc-upgrade"), appGroup));
        return result;
    }

    private GrayOperationResult releaseGraySingle(OnUpdateStatusHook onUpdateStatusHook) {
        GrayOperationResult result = new GrayOperationResult(OperationType.RELEASE);
        GrayOperationParam grayOperationParam = getReleaseGrayParam(envId, appGroup);
        // The state update here is keyed by envId and product; the param is used only for the task
        // record.
        result.setTaskId(String.valueOf(updateState(grayOperationParam, RELEASING, onUpdateStatusHook)));
        ExecutorFactory.executeGrayOperation("releaseGray-" + grayOperationParam.getUpdateId() + "-" + appGroup,
                new ReleaseGrayWorker(envId, grayOperationParam));
        result.setMessage(String.format(
                ResManager.loadKDString("product:%1$s完成灰度中，版本标识：%2$s", "GrayOperationHelper_4", "bos-mc-upgrade"), product,
                appGroup));
        return result;
    }

    /**
     * A null list and an empty list both end in KDException, so neither batch path records a task
     * or submits a worker without params.
     */
    private List<GrayOperationParam> getGrayOperationParams() {
        List<GrayOperationParam> grayOperationParams = getSameAppGroupGrayingParams(envId, appGroup);
        if (grayOperationParams == null || grayOperationParams.isEmpty()) {
            throw new KDException("releaseGrayParams can not be null!");
        }
        return grayOperationParams;
    }

    private long updateStateBatch(List<GrayOperationParam> grayOperationParams, GrayState state,
                                  OnUpdateStatusHook onUpdateStatusHook) {
        // State is written for all params first, then one task is recorded for the whole list, and
        // the hook runs last.
        updateGrayStateBatch(envId, grayOperationParams, state);
        long taskId = GrayOperationTaskHelper.recordBatch(grayOperationParams, state);
        onUpdateState(onUpdateStatusHook);
        return taskId;
    }

    private long updateState(GrayOperationParam operationParam, GrayState state,
                             OnUpdateStatusHook onUpdateStatusHook) {
        // The gray state changes for the whole product in this environment, not per param.
        updateGrayState(envId, product, state);
        long taskId = GrayOperationTaskHelper.record(operationParam, state);
        onUpdateState(onUpdateStatusHook);
        return taskId;
    }

    /**
     * Called once per operation on the caller's thread, after the state write and task record and
     * before the worker is submitted.
     */
    @FunctionalInterface
    public interface OnUpdateStatusHook {
        void hook();
    }

}
