/*
 * Builds and updates the step records that the current upgrade's status keeps for each process
 * segment. buildDetailSteps picks a builder by process code. Most builders fill an ordered map of
 * steps, keyed by step number, in the SegmentDetails that the context's UpgradeStatus holds for
 * that code. Data-center segments fill a map of per-data-center entries keyed by center id
 * instead. Later, updateStep finds a step in the currently executing segment, sets its state and
 * elapsed time, and persists the whole status through UpdateService, so steps should be built
 * before they are updated.
 */
package kd.bos.mc.upgrade.flow.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.servicehelper.TimeServiceHelper;

import org.slf4j.Logger;

public class UpgradeSteps {
    
    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeSteps.class);
    
    /**
     * 根据环节编码和步骤编码更新升级明细步骤状态
     *
     * @param upgradeStatus     升级明细
     * @param childStep         步骤
     * @param segmentStatusEnum 环节步骤状态
     */
    public static void updateStep(UpgradeStatus upgradeStatus, ChildStep childStep, SegmentStatusEnum segmentStatusEnum) {
        // Passes a null cost, so the elapsed time is measured from the segment's start time.
        updateStep(upgradeStatus, childStep.number(), segmentStatusEnum, null);
    }
    
    /**
     * 根据环节编码和步骤编码更新升级明细步骤状态
     *
     * @param upgradeStatus     升级明细
     * @param childStep         步骤
     * @param segmentStatusEnum 环节步骤状态
     * @param costTime          环节步骤执行的耗时时间.毫秒
     */
    public static void updateStep(UpgradeStatus upgradeStatus, ChildStep childStep, SegmentStatusEnum segmentStatusEnum, Long costTime) {
        updateStep(upgradeStatus, childStep.number(), segmentStatusEnum, costTime);
    }
    
    
    /**
     * 根据环节编码和步骤编码更新升级明细步骤状态
     *
     * @param upgradeStatus     升级明细
     * @param stepKey           步骤编码，取{@link ChildStep#number()}
     * @param segmentStatusEnum 环节步骤状态
     * @param costTime          环节步骤执行的耗时时间.毫秒。为空时按环节开始时间计算
     */
    public static void updateStep(UpgradeStatus upgradeStatus, String stepKey, SegmentStatusEnum segmentStatusEnum, Long costTime) {
        // When no segment is currently executing, this only logs a warning and returns, so nothing
        // is changed or persisted.
        SegmentDetails segmentDetails = upgradeStatus.getCurrentExecSegmentDetails();
        if (Objects.isNull(segmentDetails)) {
            LOGGER.warn("update upgrade step[{}], processCode: {}.", stepKey, upgradeStatus.getCurrentExecProcessCode().getProcessCode());
            return;
        }
        Map<String, SegmentDetails.StepsDetails> steps = segmentDetails.getSteps();
        // Derives the cost from the segment start, e.g. start 1000 and now 1500 gives 500 ms.
        if (Objects.isNull(costTime)) {
            costTime = TimeServiceHelper.getTimeStamp() - segmentDetails.getStartTime();
        }
        if (Objects.nonNull(steps)) {
            // An unknown step key or a missing steps map changes no step, yet the status below is
            // still persisted.
            SegmentDetails.StepsDetails stepsDetails = steps.get(stepKey);
            if (Objects.nonNull(stepsDetails)) {
                stepsDetails.setState(segmentStatusEnum);
                //耗时至少记为1毫秒
                stepsDetails.setCostTime(costTime <= 0 ? Long.valueOf(1) : costTime);
            }
        }
        // Persists the whole UpgradeStatus object, not just the one step that changed.
        UpdateService.updateUpgradeStatus(upgradeStatus);
    }
    
    /**
     * Process codes not listed fall to the default branch and build nothing. The environment is
     * read only for STATIC_RESOURCE, and patchInfo only for JAR_HOT_SWAP and the three data-center
     * codes.
     */
    public static void buildDetailSteps(ProcessCode processCode, Environment environment, PatchInfo patchInfo, UpgradeModel upgradeModel) {
        switch (processCode) {
            case APPSTORE_UPDATE:
                buildAppstoreUpdateSteps();
                break;
            case JAR_HOT_SWAP:
                buildJarHotSwapSteps(patchInfo.getDataCenters());
                break;
            case STATIC_RESOURCE:
                buildStaticResourceUpdateSteps(environment);
                break;
            case CONFIGURE_UPDATE:
                buildConfigureUpdateSteps();
                break;
            case APPS_RESTART:
                buildAppsRestartSteps();
                break;
            case TIPS_RESTART:
                buildTipsRestartSteps();
                break;
            case METE_SCHEMA_UPDATE:
                // Passes META regardless of the caller's model, so isDCUpdateStep accepts this
                // code.
                buildDataCenterSteps(processCode, patchInfo, UpgradeModel.META);
                break;
            case PRE_INS_DATA_UPDATE:
                // Passes PRE_INS_DATA_XML regardless of the caller's model, which isDCUpdateStep
                // accepts for this code.
                buildDataCenterSteps(processCode, patchInfo, UpgradeModel.PRE_INS_DATA_XML);
                break;
            case DATACNETER_UPDATE:
                // Only this data-center code keeps the caller's upgradeModel, and isDCUpdateStep
                // accepts it for any model.
                buildDataCenterSteps(processCode, patchInfo, upgradeModel);
                break;
            case AFTER_DC_UPDATE:
                buildAfterDcUpdateSteps();
                break;
            default:
        }
        
    }
    
    /**
     * Fills one entry per data center in patch order, each NON_EXECUTION and tagged with the
     * model. The entries are keyed by the center id as a string, so a repeated id replaces the
     * earlier entry. The segment details are fetched before the check and are dereferenced only
     * after it passes.
     */
    private static void buildDataCenterSteps(ProcessCode processCode, PatchInfo patchInfo, UpgradeModel upgradeModel) {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode);
        if (!isDCUpdateStep(upgradeModel.getIntValue(), processCode.getProcessCode())) {
            return;
        }
        for (DataCenter dataCenter : patchInfo.getDataCenters()) {
            Map<String, SegmentDetails.DcDetails> dcInfos = segmentDetails.getDcInfo();
            // Creates the map lazily and stores it back on the segment, so later iterations add to
            // the same map. Insertion order is kept.
            if (Objects.isNull(dcInfos)) {
                dcInfos = new LinkedHashMap<>();
                segmentDetails.setDcInfo((LinkedHashMap<String, SegmentDetails.DcDetails>) dcInfos);
            }
            String dcKey = String.valueOf(dataCenter.getCenterId());
            SegmentDetails.DcDetails dcDetails = new SegmentDetails.DcDetails();
            dcDetails.setNumber(dataCenter.getCode());
            dcDetails.setName(dataCenter.getDcName());
            dcDetails.setStatus(SegmentStatusEnum.NON_EXECUTION);
            dcDetails.setUpgradeModel(upgradeModel);
            dcInfos.put(dcKey, dcDetails);
        }
    }
    
    /**
     * Clean-up and update are always steps 1 and 2. The digest step 3 exists only while the system
     * parameter enables appstore digests.
     */
    private static void buildAppstoreUpdateSteps() {
        createStep(ProcessCode.APPSTORE_UPDATE, 1, ChildStep.CLEAN_APPSTORE, ResManager.loadKDString("历史文件清理", "UpgradeSteps_0", "bos-mc-upgrade", new Object[0]));
        createStep(ProcessCode.APPSTORE_UPDATE, 2, ChildStep.UPDATE_APPSTORE, ResManager.loadKDString("更新应用仓库", "UpgradeSteps_1", "bos-mc-upgrade", new Object[0]));
        if (SystemParam.isEnableAppstoreDigest()) {
            createStep(ProcessCode.APPSTORE_UPDATE, 3, ChildStep.DIGEST_APPSTORE, ResManager.loadKDString("生成摘要文件", "UpgradeSteps_2", "bos-mc-upgrade", new Object[0]));
        }
    }
    
    /**
     * Builds one step per data center, keyed "deploy_" plus its id, numbered from 1 in list order.
     * For example, ids 7 and 9 give deploy_7 as seq 1 and deploy_9 as seq 2. An empty list builds
     * no steps.
     */
    private static void buildJarHotSwapSteps(List<DataCenter> dataCenters) {
        int seq = 1;
        for (DataCenter dataCenter : dataCenters) {
            long dcId = dataCenter.getCenterId();
            // The localized label is a format string whose %d is filled with the data-center id.
            createStep(ProcessCode.JAR_HOT_SWAP, seq, "deploy_" + dcId, String.format(ResManager.loadKDString("数据中心【%d】热部署", "UpgradeSteps_3", "bos-mc-upgrade", new Object[0]), dcId));
            seq++;
        }
        
    }
    
    /**
     * The check step is always step 1. Windows is tested before nginx, so a Windows nginx server
     * gets the single upload-and-unzip step. Other servers get four steps numbered 2 to 5.
     */
    private static void buildStaticResourceUpdateSteps(Environment environment) {
        createStep(ProcessCode.STATIC_RESOURCE, 1, ChildStep.CHECK_RESOURCE, ResManager.loadKDString("检查静态资源内容", "UpgradeSteps_4", "bos-mc-upgrade", new Object[0]));
        // If UploadFactory or the upload info throws, the error is logged and only the check step
        // remains.
        try {
            UploadInfo uploadInfo = UploadFactory.get(environment.getId());
            boolean isNginxServer = uploadInfo.isNginxServer();
            boolean isWindows = uploadInfo.isWindows();
            if (isWindows) {
                createStep(ProcessCode.STATIC_RESOURCE, 2, ChildStep.UPLOAD_AND_UNZIP_FILE, ResManager.loadKDString("上传并解压静态资源文件", "UpgradeSteps_5", "bos-mc-upgrade", new Object[0]));
            } else if (isNginxServer) {
                createStep(ProcessCode.STATIC_RESOURCE, 2, ChildStep.UPLOAD_FILE, ResManager.loadKDString("解压静态资源文件", "UpgradeSteps_6", "bos-mc-upgrade", new Object[0]));
            } else {
                createStep(ProcessCode.STATIC_RESOURCE, 2, ChildStep.CHECK_CONFIG, ResManager.loadKDString("检查环境配置", "UpgradeSteps_7", "bos-mc-upgrade", new Object[0]));
                createStep(ProcessCode.STATIC_RESOURCE, 3, ChildStep.DOWNLOAD_FILE, ResManager.loadKDString("从补丁仓库下载静态资源文件", "UpgradeSteps_8", "bos-mc-upgrade", new Object[0]));
                createStep(ProcessCode.STATIC_RESOURCE, 4, ChildStep.UPLOAD_FILE, ResManager.loadKDString("上传静态资源文件", "UpgradeSteps_9", "bos-mc-upgrade", new Object[0]));
                createStep(ProcessCode.STATIC_RESOURCE, 5, ChildStep.UNZIP_FILE, ResManager.loadKDString("解压静态资源文件", "UpgradeSteps_6", "bos-mc-upgrade", new Object[0]));
            }
        } catch (Exception e) {
            LOGGER.warn("init buildStaticResourceUpdateSteps error.", e);
        }
    }
    
    private static void buildConfigureUpdateSteps() {
        createStep(ProcessCode.CONFIGURE_UPDATE, 1, ChildStep.CONFIGURE_UPDATE, ResManager.loadKDString("配置项", "UpgradeSteps_12", "bos-mc-upgrade", new Object[0]));
    }
    
    private static void buildAppsRestartSteps() {
        createStep(ProcessCode.APPS_RESTART, 1, ChildStep.RESTART_ENV, ResManager.loadKDString("重启服务", "UpgradeSteps_10", "bos-mc-upgrade", new Object[0]));
        createStep(ProcessCode.APPS_RESTART, 2, ChildStep.CHECK_ENV_STATUS, ResManager.loadKDString("检查服务状态", "UpgradeSteps_11", "bos-mc-upgrade", new Object[0]));
    }
    
    private static void buildTipsRestartSteps() {
        // The tips restart segment has only the status check, with no restart step before it.
        createStep(ProcessCode.TIPS_RESTART, 1, ChildStep.CHECK_ENV_STATUS, ResManager.loadKDString("检查服务状态", "UpgradeSteps_11", "bos-mc-upgrade", new Object[0]));
    }
    
    private static void buildAfterDcUpdateSteps() {
        createStep(ProcessCode.AFTER_DC_UPDATE, 1, ChildStep.REBUILD_METADATA, ResManager.loadKDString("重建元数据", "UpgradeSteps_13", "bos-mc-upgrade", new Object[0]));
    }
    
    private static void createStep(ProcessCode processCode, int seq, ChildStep childStep, String name) {
        createStep(processCode, seq, childStep.number(), name);
    }
    
    
    /**
     * Adds a fresh NON_EXECUTION step with zero cost and the given seq to the segment's steps map,
     * creating the map lazily. Adding the same key again replaces the record, which resets its
     * state and cost. The segment details for processCode must exist, since they are dereferenced
     * here.
     */
    private static void createStep(ProcessCode processCode, int seq, String childStepKey, String name) {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode);
        SegmentDetails.StepsDetails stepsDetails = new SegmentDetails.StepsDetails();
        stepsDetails.setName(name);
        stepsDetails.setState(SegmentStatusEnum.NON_EXECUTION);
        stepsDetails.setCostTime(0L);
        stepsDetails.setSeq(seq);
        Map<String, SegmentDetails.StepsDetails> steps = segmentDetails.getSteps();
        if (Objects.isNull(steps)) {
            steps = new LinkedHashMap<>();
            segmentDetails.setSteps((LinkedHashMap<String, SegmentDetails.StepsDetails>) steps);
        }
        steps.put(childStepKey, stepsDetails);
    }
    
    /**
     * 数据中心相关环节需要单独处理，因为涉及到多个数据中心
     *
     * @param upgradeMode 升级模式
     * @param processCode 环节编码
     * @return 是否需要初始化数据中心明细
     */
    private static boolean isDCUpdateStep(int upgradeMode, String processCode) {
        // Returns true in three cases: META mode with the meta-schema code; PRE_INS_DATA or
        // PRE_INS_DATA_XML mode with the pre-install code; or the data-center update code in any
        // mode. For example, the PRE_INS_DATA_UPDATE case passes PRE_INS_DATA_XML, so the result
        // there is true.
        return (Objects.equals(UpgradeModel.META.getIntValue(), upgradeMode) &&
                Objects.equals(ProcessCode.METE_SCHEMA_UPDATE.getProcessCode(), processCode))
                ||
                ((Objects.equals(UpgradeModel.PRE_INS_DATA.getIntValue(), upgradeMode) || Objects.equals(UpgradeModel.PRE_INS_DATA_XML.getIntValue(), upgradeMode))
                        && Objects.equals(ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode(), processCode)
                ) || Objects.equals(ProcessCode.DATACNETER_UPDATE.getProcessCode(), processCode);
    }
}
