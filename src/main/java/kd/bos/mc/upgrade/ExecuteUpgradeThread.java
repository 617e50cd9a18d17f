/*
 * Runs one upgrade of an environment as a Runnable. It sets up a MainUpgradeContext holding a
 * shared UpgradeStatus and registers the planned segments. It saves the initial status record and
 * then releases the waiting trigger thread through the latch. It then runs each enabled segment in
 * a fixed order and stops at the first failure. Every segment outcome goes through
 * updateProcessStatus, which updates that segment, overall progress and the final verdict, and
 * persists the status. Whatever happens, run releases the locks, tells the running environment the
 * update ended, calls the end listeners and clears the context, while shutdown may be called from
 * another thread to flag the run as terminated.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.monitor.Monitor;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.framework.AfterDCPollManager;
import kd.bos.mc.upgrade.framework.UpgradeDataCenterThreadManager;
import kd.bos.mc.upgrade.gray.GrayVersionService;
import kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor;
import kd.bos.mc.upgrade.listener.DataReportListener;
import kd.bos.mc.upgrade.listener.DevelopResourceUpdateListener;
import kd.bos.mc.upgrade.listener.InitialVersionRecordUpdateListener;
import kd.bos.mc.upgrade.listener.UpgradeLifeCycleListener;
import kd.bos.mc.upgrade.listener.UpgradeResultData;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.upgrade.restart.PromptRestartService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 执行升级步骤线程
 *
 */
public class ExecuteUpgradeThread implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ExecuteUpgradeThread.class);

    /**
     * Lock handed in by the caller and possibly null. It is unlocked directly when init fails or
     * there are no segments; otherwise releaseLock force-unlocks its key by name.
     */
    private final DLock lock;
    /**
     * Latch the triggering thread waits on. Each path through run counts it down once: on an init
     * error, when there are no segments, or in the finally of initUpgradeStatus.
     */
    private final CountDownLatch cdWait;
    private final Environment environment;
    private final PatchInfo patchInfo;
    /**
     * Step map from the upgrade parameters, passed to SegmentExecutionManager, which decides from
     * it which segments are enabled.
     */
    private Map<String, String> executeUnitMap;
    /**
     * Epoch millis taken once. It is the createtime of the status record and the DM log rows, and
     * the start from which total consuming time is computed.
     */
    private final long startTimestamp;
    /**
     * mc_upgrade_status record keyed by the update id. The constructor fills it in part, and
     * initUpgradeStatus completes and saves it once.
     */
    private DynamicObject updateStatus;
    /**
     * Set by any failed or terminated segment and by an empty plan. It decides the result passed
     * to end listeners and whether the success-only listeners are added.
     */
    private boolean hasProcessFailed = false;
    private final UpgradeParam upgradeParam;
    private final UpgradeStateSender upgradeStateSender;
    private final SegmentExecutionManager segmentExecutionManager;
    private final KDCloudLockHelper kdCloudLockHelper;

    /**
     * Listeners added before run receive both start and end. callEndListeners appends its own
     * listeners after them, so those run last.
     */
    private final List<UpgradeLifeCycleListener> resultListeners = new LinkedList<>();
    /**
     * if use monitor restart.
     */
    private boolean useMonitorRestart;
    /**
     * Volatile because shutdown reads it from another thread. It stays null until
     * createUpgradeContext runs inside run.
     */
    private volatile UpgradeStatus upgradeStatus;

    public ExecuteUpgradeThread(final UpgradeParam upgradeParam, final DLock lock, final CountDownLatch cdWait) {
        this.upgradeParam = upgradeParam;
        this.lock = lock;
        this.cdWait = cdWait;
        this.patchInfo = upgradeParam.getPatchInfo();
        this.environment = upgradeParam.getEnvironment();
        this.executeUnitMap = upgradeParam.getExecSteps();

        // TimeZone.setDefault changes the default zone for the whole JVM, not only this thread.
        // The start time taken next is epoch millis and does not depend on it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        startTimestamp = Calendar.getInstance().getTime().getTime();

        updateStatus = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
        updateStatus.set("id", upgradeParam.getUpdateId());
        updateStatus.set("envid", environment.getId());
        updateStatus.set("createtime", new Date(startTimestamp));

        // 此对象用于向运行中的环境发送升级状态
        upgradeStateSender = new UpgradeStateSender(environment.getId());

        // The monitor is probed only for a non-kdcloud environment that has one. The result of
        // isConnectable is ignored; only an exception from it matters, and that exception makes
        // the catch turn monitor restart off.
        try {
            Monitor monitor = environment.getMonitor();
            if (monitor != null && !environment.getIsusekdcloud()) {
                // check if monitor can be connected.
                monitor.isConnectable();
                // check if using monitor restart api.
                useMonitorRestart = monitor.isRunningInsideContainer();
            }
        } catch (Exception e) {
            LOGGER.error("validate monitor config error.", e);
            useMonitorRestart = false;
        }

        // Built after useMonitorRestart is final, because the restart decisions later take that
        // flag as an argument.
        segmentExecutionManager = new SegmentExecutionManager(environment, patchInfo, executeUnitMap, upgradeParam);

        kdCloudLockHelper = new KDCloudLockHelper(upgradeParam.getUpdateId(), environment);
    }

    /**
     * Binds environment, patch and update id to the context fetched with get, which every exit of
     * run later clears with remove. The same UpgradeStatus instance is stored in the field and in
     * the context, so updates through either are seen by both.
     */
    private void createUpgradeContext() {
        MainUpgradeContext upgradeContext = MainUpgradeContext.get();
        upgradeContext.setEnvironment(environment);
        upgradeContext.setPatchInfo(patchInfo);
        upgradeContext.setUpdateId(upgradeParam.getUpdateId());
        upgradeStatus = new UpgradeStatus();
        upgradeContext.setUpgradeStatus(upgradeStatus);
    }

    /**
     * 获取升级前的产品显示名称（取所有数据中心中版本号最小的）
     */
    private Map<String, String> getSrcDisplayName(List<DataCenter> dataCenters) {
        Map<String, String> res = new HashMap<>();
        Map<String, String> minVer = new HashMap<>();
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> versions = dataCenter.getVersions();
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                //取最小的版本号
                minVer.putIfAbsent(entry.getKey(), entry.getValue());
                res.putIfAbsent(entry.getKey(), dataCenter.getDisplayName().get(entry.getKey()));
                if (Tools.compareVersion(minVer.get(entry.getKey()), entry.getValue()) > 0) {
                    minVer.put(entry.getKey(), entry.getValue());
                    res.put(entry.getKey(), dataCenter.getDisplayName().get(entry.getKey()));
                }
            }
        }
        return res;
    }

    /**
     * 获取升级前的产品版本号（所有（数据中心中获取）的版本号最小的）
     */
    private Map<String, String> getSrcVersion(List<DataCenter> dataCenters) {
        Map<String, String> res = new HashMap<>();
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> versions = dataCenter.getVersions();
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                //取最小的版本号
                res.putIfAbsent(entry.getKey(), entry.getValue());
                if (Tools.compareVersion(res.get(entry.getKey()), entry.getValue()) > 0) {
                    res.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return res;
    }

    /**
     * 初始化更新状态表中的产品与版本字段
     */
    private void initStatusLogProductVer() {
        List<String> srcVersions = new ArrayList<>();
        List<String> desVersions = new ArrayList<>();
        List<String> srcDisplayName = new ArrayList<>();
        List<String> dstDisplayName = new ArrayList<>();
        List<String> products = new ArrayList<>();
        List<String> productNumbers = new ArrayList<>();
        // 所有数据中心中该产品的最小升级前的版本号
        Map<String, String> productVersions = getSrcVersion(patchInfo.getDataCenters());
        Map<String, String> productDisplayName = getSrcDisplayName(patchInfo.getDataCenters());
        patchInfo.getProductInfo().forEach((k, productInfo) -> {
            desVersions.add(productInfo.getVersion());
            dstDisplayName.add(productInfo.getDisplayName());
            products.add(productInfo.getName());
            productNumbers.add(productInfo.getNumber());
            Set<String> numbers = productVersions.keySet().stream().filter(number -> productInfo.getNumber().equals(number)).collect(Collectors.toSet());
            if (numbers.isEmpty()) {
                srcVersions.add("unknown");
            } else {
                numbers.forEach(number -> srcVersions.add(productVersions.get(number)));
            }
            Set<String> collect = productDisplayName.keySet().stream().filter(number -> productInfo.getNumber().equals(number)).collect(Collectors.toSet());
            if (!collect.isEmpty()) {
                collect.forEach(number -> srcDisplayName.add(productDisplayName.get(number)));
            } else {
                srcDisplayName.add("unknown");
            }
        });
        String srcVersionStr = String.join("|", srcVersions);
        String dstVersionStr = String.join("|", desVersions);
        String productsNameStr = String.join("|", products);
        upgradeStatus.setSrcVersion(srcVersionStr);
        upgradeStatus.setDstVersion(dstVersionStr);
        upgradeStatus.setDisplaySrcVersion(String.join("|", srcDisplayName));
        upgradeStatus.setDisplayDstVersion(String.join("|", dstDisplayName));
        upgradeStatus.setProducts(productsNameStr);
        upgradeStatus.setProductNumbers(String.join("|", productNumbers));
    }


    /**
     * 初始化更新状态表中的更新数据中心字段
     */
    private void initStatusLogDCIds() {
        // With no data centers, dcIds is not set and no DM log rows are written.
        List<DataCenter> dcs = patchInfo.getDataCenters();
        if (Objects.nonNull(dcs) && !dcs.isEmpty()) {
            List<Long> datacenterIds = dcs.stream().map(DataCenter::getCenterId).collect(Collectors.toList());
            upgradeStatus.setDcIds(datacenterIds);
            // 更新DM日志
            if (environment.getId() != 0) this.initStatusLogDms(datacenterIds);
        }
    }

    /**
     * 初始化DM日志
     */
    private void initStatusLogDms(List<Long> datacenterIds) {
        if (datacenterIds == null || datacenterIds.isEmpty()) {
            return;
        }
        List<DynamicObject> dmLogs = new ArrayList<>();
        for (long datacenterId : datacenterIds) {
            for (Map.Entry<String, ProductInfo> entry : patchInfo.getProductInfo().entrySet()) {
                ProductInfo productInfo = entry.getValue();
                DynamicObject dmLog = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
                dmLog.set("updateid", upgradeParam.getUpdateId());
                dmLog.set("product", productInfo.getNumber());
                dmLog.set("createtime", new Date(startTimestamp));
                dmLog.set("datacenterid", datacenterId);
                dmLog.set("version", productInfo.getVersion());
                dmLogs.add(dmLog);
            }
        }
        if (!dmLogs.isEmpty()) SaveServiceHelper.save(dmLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 初始化更新状态表
     */
    private void initStatusLog() {
        // 初始化更新步骤
        initUpgradeProcess();

        // 初始化产品的版本号
        initStatusLogProductVer();

        // 初始化更新数据中心字段,同时初始化DM日志
        initStatusLogDCIds();

        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();

        int segCount = upgradeStatus.getSegmentDetails().size();

        upgradeStatus.setProcess(0);
        upgradeStatus.setStat(UpgradeStatusEnum.RUNNING);
        upgradeStatus.setUpdateId(upgradeParam.getUpdateId());
        upgradeStatus.setStartTime(startTimestamp);
        upgradeStatus.setConsumingTimeTotal(0L);
        upgradeStatus.setEnvName(environment.getName());
        upgradeStatus.setEnvNum(environment.getEnvNumber());
        upgradeStatus.setIsv(patchInfo.getIsv());
        upgradeStatus.setStandard(patchInfo.isStandard());
        if (segCount > 0) {
            // 100 / segCount is already integer division, so floor and round change nothing. For
            // example, 3 segments give 33 and 7 give 14, so all segments done sums to 99 or 98,
            // never 100.
            upgradeStatus.setEachSegProgress(Math.round(Math.floor(100 / segCount)));
        }
        upgradeStatus.setUpgradeType(upgradeParam.getUpgradeType());

        String xmlPath = patchInfo.getXmlPath();
        // The XML path is stored only when non-empty, so a blank path leaves the status field
        // unchanged.
        if (StringUtils.isNotEmpty(xmlPath)) {
            upgradeStatus.setXmlPath(xmlPath);
        }
        upgradeStatus.setSep(patchInfo.isSep());
    }

    @Override
    public void run() {
        try {
            createUpgradeContext();

            callStartListeners();

            initStatusLog();
        } catch (RuntimeException e) {
            LOGGER.error("upgrade main thread init error.", e);
            if (Objects.nonNull(lock)) {
                lock.unlock();
            }
            cdWait.countDown();
            MainUpgradeContext.remove();
            throw e;
        }
        // With no segment the run ends here, as a failed one: the passed lock is unlocked, the
        // waiting trigger thread is released and the end listeners run.
        if (upgradeStatus.getSegmentDetails().size() == 0) {
            LOGGER.info(ResManager.loadKDString("当前无升级步骤，取消升级", "ExecuteUpgradeThread_0", "bos-mc-upgrade", new Object[0]));
            if (Objects.nonNull(lock)) {
                lock.unlock();
            }
            cdWait.countDown();
            hasProcessFailed = true;
            // initUpgradeStatus never ran on this path, so no status record is saved. With
            // hasProcessFailed set, only DataReportListener is added.
            this.callEndListeners();
            MainUpgradeContext.remove();
            return;
        }
        // 初始化页面升级状态
        initUpgradeStatus();

        SegmentFactory segmentFactory = new SegmentFactory(MainUpgradeContext.get());

        // Segments run in the same order initUpgradeProcess registered them. A false result
        // records FAILURE and returns at once, skipping later segments and the operation log,
        // while the finally block still runs.
        try {
            if (segmentExecutionManager.isExecAppStoreUpdate()) {
                if (!segmentFactory.appStoreUpdate().execute()) {
                    updateProcessStatus(false);
                    return;
                }
                updateProcessStatus(true);
            }

            if (segmentExecutionManager.isExecJarHotSwap()) {
                if (!segmentFactory.hotSwap().execute()) {
                    updateProcessStatus(false);
                    return;
                }
                updateProcessStatus(true);
            }

            if (segmentExecutionManager.isExecStaticResourceUpdate()) {
                if (!segmentFactory.staticRs().execute()) {
                    updateProcessStatus(false);
                    return;
                }
                updateProcessStatus(true);
                // 记录静态资源升级记录
                UpgradeUtil.updateRsUpgradeRecord(environment.getId(), patchInfo);
            }

            if (segmentExecutionManager.isExecConfigurationUpdate()) {
                if (!segmentFactory.configurationUpdate().execute()) {
                    updateProcessStatus(false);
                    return;
                }
                updateProcessStatus(true);
            }

            // 执行监控中心重启,或者本地程序包自动重启
            if (segmentExecutionManager.isExecEnvRestart(useMonitorRestart)) {
                // The flag decides between a restart through the monitor and the local package
                // restart, as the comment above says.
                if (!segmentFactory.callAndWaitRestartService(useMonitorRestart).execute()) {
                    updateProcessStatus(false);
                    return;
                }
                updateProcessStatus(true);
            }

            // 提示重启
            if (segmentExecutionManager.isExecTipRestart(useMonitorRestart)) {
                PromptRestartService promptRestartService = segmentFactory.promptRestartService();
                if (!promptRestartService.execute()) {
                    updateProcessStatus(false);
                    return;
                }
                updateProcessStatus(true);
            }

            if (segmentExecutionManager.isExecMetaSchemaUpdate()) {
                // Each data-center-level segment first takes the kdcloud lock, which releaseLock
                // drops. initDmLog then writes a WAITING row per DM and stores the row id on the
                // DM objects of patchInfo before the segment parameters are built.
                kdCloudLockHelper.tryLock();
                this.initDmLog(upgradeParam.getUpdateId(), patchInfo.getDms(), ProcessCode.METE_SCHEMA_UPDATE.getProcessCode());
                DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(upgradeParam.getUpdateId());

                if (!segmentFactory.metaAndSchema(dcUpgradeParam).execute()) {
                    // On failure the warning flag has no effect, because updateProcessStatus uses
                    // it only when isSuccess is true.
                    updateProcessStatus(false, UpgradeUtil.hasWarnStatus(upgradeParam.getUpdateId(), ProcessCode.METE_SCHEMA_UPDATE));
                    return;
                }
                updateProcessStatus(true, UpgradeUtil.hasWarnStatus(upgradeParam.getUpdateId(), ProcessCode.METE_SCHEMA_UPDATE));
            }

            if (segmentExecutionManager.isExecPreInsDataUpdate()) {
                kdCloudLockHelper.tryLock();
                this.initDmLog(upgradeParam.getUpdateId(), patchInfo.getDms(), ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode());
                DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(upgradeParam.getUpdateId());

                if (!segmentFactory.preInsData(dcUpgradeParam).execute()) {
                    updateProcessStatus(false, UpgradeUtil.hasWarnStatus(upgradeParam.getUpdateId(), ProcessCode.PRE_INS_DATA_UPDATE));
                    return;
                }
                updateProcessStatus(true, UpgradeUtil.hasWarnStatus(upgradeParam.getUpdateId(), ProcessCode.PRE_INS_DATA_UPDATE));
            }

            if (segmentExecutionManager.isExecStandardDataCenterUpdate()) {
                // 通知运行环境升级开始
                if (upgradeStateSender != null) {
                    upgradeStateSender.startUpdate();
                }
                kdCloudLockHelper.tryLock();
                this.initDmLog(upgradeParam.getUpdateId(), patchInfo.getDms(), ProcessCode.DATACNETER_UPDATE.getProcessCode());
                DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(upgradeParam.getUpdateId());

                if (!segmentFactory.dcUpdate(dcUpgradeParam).execute()) {
                    updateProcessStatus(false, UpgradeUtil.hasWarnStatus(upgradeParam.getUpdateId(), ProcessCode.DATACNETER_UPDATE));
                    return;
                }
                // Gray bookkeeping runs only after a successful data center update. Its errors are
                // only logged, so the segment is still recorded as successful.
                if (upgradeParam.isGrayUpgrade()) {
                    try {
                        // upgradeDc is a comma-separated list of data center ids. It is used both
                        // for the display names and, unsplit, in the saved gray record.
                        String displayDatacenters = DataCenterService.getDataCenterNameWithTenantPrefix(Arrays.asList(upgradeParam.getUpgradeDc().split(",")));
                        GrayVersionService.saveGrayVersion(environment.getId(), upgradeParam.getUpdateId(), displayDatacenters,
                                upgradeParam.isAllAppGray(), upgradeParam.getUpgradeDc(), patchInfo.getFirstProductInfo());
                        GrayingAppGroupProcessor grayingAppGroupProcessor = new GrayingAppGroupProcessor(new McDeploySender(environment.getId()));
                        grayingAppGroupProcessor.doDeploy();
                    } catch (Exception e) {
                        LOGGER.error("process graying info error", e);
                    }
                }
                updateProcessStatus(true, UpgradeUtil.hasWarnStatus(upgradeParam.getUpdateId(), ProcessCode.DATACNETER_UPDATE));
            }

            if (segmentExecutionManager.isCallAfterDataCenterUpdateApi()) {
                // Unlike the other segments, a failure here does not return; execution goes on to
                // the final check and the operation log.
                if (segmentFactory.afterDc(upgradeParam).execute()) {
                    updateProcessStatus(true);
                } else {
                    updateProcessStatus(false);
                }
            }

            // If the overall status is still not final after all segments, they did not conclude
            // the run. The run is then logged as terminated and closed as a failure.
            if (!upgradeStatus.getStat().getUltimate()) {
                UpgradeLogger upgradeLogger = new UpgradeLoggerHelper(environment.getId(), upgradeStatus.getUpdateId(), upgradeStatus.getCurrentExecProcessCode());
                upgradeLogger.error(ResManager.loadKDString("升级终止，任务已被终止。", "ExecuteUpgradeThread_7", "bos-mc-upgrade", new Object[0]));
                updateProcessStatus(false);
            }
            // The operation log records success or failure with the update id. It is written only
            // when no segment returned early.
            Tools.addLog("mc_update_choice", ResManager.loadKDString("升级", "ExecuteUpgradeThread_1", "bos-mc-upgrade", new Object[0]),
                    String.format(ResManager.loadKDString("升级结果：%1$s,升级ID为%2$s", "ExecuteUpgradeThread_2", "bos-mc-upgrade", new Object[0]),
                            hasProcessFailed ? ResManager.loadKDString("升级失败", "ExecuteUpgradeThread_3", "bos-mc-upgrade", new Object[0]) : ResManager.loadKDString("升级成功", "ExecuteUpgradeThread_4", "bos-mc-upgrade", new Object[0]),
                            upgradeParam.getUpdateId()));
        } catch (Exception e) {
            // Any exception ends the run as a failure. Its message goes to the upgrade log of the
            // process code executing at that moment. The warning flag passed is ignored because
            // the run failed.
            LOGGER.error("upgrade main thread error.", e);
            UpgradeLogger upgradeLogger = new UpgradeLoggerHelper
                    (environment.getId(), upgradeStatus.getUpdateId(), upgradeStatus.getCurrentExecProcessCode());

            upgradeLogger.error(e.getMessage());
            updateProcessStatus(false, true);
        } finally {
            // Runs on the normal path and on every early return. Locks are released first, then
            // the environment is told the update ended, then the end listeners run, and the
            // context is cleared last.
            this.releaseLock();
            this.syncUpgradeState();
            this.callEndListeners();
            MainUpgradeContext.remove();
        }
    }

    /**
     * An exception from one start listener is logged and swallowed, so it neither stops the other
     * listeners nor the upgrade.
     */
    private void callStartListeners() {
        for (UpgradeLifeCycleListener listener : resultListeners) {
            try {
                listener.start();
            } catch (Exception e) {
                LOGGER.error("call start listener error. listener is {}", listener.getClass(), e);
            }
        }
    }

    /**
     * On success, the version record and develop resource listeners are appended. The data report
     * listener is always appended, and end exceptions are logged per listener. Only one path of
     * run calls this, so the listeners are added once.
     */
    private void callEndListeners() {
        if (!hasProcessFailed) {
            addResultListener(new InitialVersionRecordUpdateListener(environment.getId(), patchInfo.getProductInfo()));
            addResultListener(new DevelopResourceUpdateListener(
                    environment.getId(), segmentExecutionManager.isExecAppStoreUpdate(), segmentExecutionManager.isExecStaticResourceUpdate())
            );
        }
        addResultListener(new DataReportListener(environment.getId(), upgradeParam.getUpdateId(), patchInfo));
        // call all listeners
        UpgradeResultData resultData = getResultData();
        for (UpgradeLifeCycleListener listener : resultListeners) {
            try {
                listener.end(resultData);
            } catch (Exception e) {
                LOGGER.error("call end listener error. listener is {}", listener.getClass(), e);
            }
        }
    }

    /**
     * Must be called before run for the listener to receive start as well as end.
     */
    public void addResultListener(UpgradeLifeCycleListener resultListener) {
        resultListeners.add(resultListener);
    }

    /**
     * Releases by key name, built from the environment id, rather than through the lock object,
     * and only when a lock was passed. The kdcloud lock helper is always released.
     */
    private void releaseLock() {
        if (lock != null) {
            DLock.forceUnlock(new String[]{"bos/mc/upgrade-lock-" + upgradeParam.getEnvId()});
        }
        kdCloudLockHelper.release();
    }

    /**
     * 同步升级状态, 通知运行环境升级结束
     */
    private void syncUpgradeState() {
        if (upgradeStateSender != null) {
            upgradeStateSender.endUpdate();
        }
    }

    /**
     * Appends a not-yet-executed segment with zero time and progress and the percent of its
     * process code. It then has UpgradeSteps build the detail steps for that code.
     */
    private void processInit(ProcessCode processCode) {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        List<SegmentDetails> segmentDetailsList = upgradeStatus.getSegmentDetails();
        SegmentDetails segmentDetails = new SegmentDetails();
        segmentDetails.setDescription(processCode.getDescription());
        segmentDetails.setProcessCode(processCode);
        segmentDetails.setStatus(SegmentStatusEnum.NON_EXECUTION);
        segmentDetails.setConsumingTime(0L);
        segmentDetails.setPercent(processCode.getPercent());
        segmentDetails.setProcess(0);
        segmentDetailsList.add(segmentDetails);
        UpgradeSteps.buildDetailSteps(processCode, environment, patchInfo, upgradeParam.getUpgradeModel());
    }

    private void updateProcessStatus(boolean isSuccess) {
        this.updateProcessStatus(isSuccess, false);
    }

    /**
     * A manual unlock overrides the computed status with TERMINATED and counts as a failure. A
     * segment with no recorded start gets the finish time, so its consuming time is 0. Example:
     * with 4 segments at 25 each, three final segments give 75, and four give 100, which is capped
     * to 99 until the verdict sets 100.
     */
    private void updateProcessStatus(boolean isSuccess, boolean isWarning) {
        SegmentStatusEnum segmentStatusEnum;
        if (isSuccess) {
            segmentStatusEnum = isWarning ? SegmentStatusEnum.WARN : SegmentStatusEnum.SUCCESS;
        } else {
            segmentStatusEnum = SegmentStatusEnum.FAILURE;
            hasProcessFailed = true;
        }

        SegmentDetails segmentDetails = upgradeStatus.getCurrentExecSegmentDetails();
        long finishTime = System.currentTimeMillis();

        if (Objects.nonNull(segmentDetails)) {
            // 被人为主动终止？
            if (upgradeStatus.isUnlock()) {
                segmentDetails.setStatus(SegmentStatusEnum.TERMINATED);
                hasProcessFailed = true;
            } else
                segmentDetails.setStatus(segmentStatusEnum);

            segmentDetails.setStartTime(Optional.ofNullable(segmentDetails.getStartTime()).orElse(finishTime));
            segmentDetails.setFinishTime(finishTime);
            segmentDetails.setConsumingTime(finishTime - segmentDetails.getStartTime());

            // The segment is set to 100 when the computed status is final, even when TERMINATED
            // was stored instead.
            if (segmentStatusEnum.getUltimate())
                segmentDetails.setProcess(100);
        }

        int process = (int) (upgradeStatus.getSegmentDetails().stream().filter(p -> p.getStatus().getUltimate()).count() * upgradeStatus.getEachSegProgress());
        if (process >= 100) {
            process = 99;
        }
        upgradeStatus.setProcess(process);

        // 已经产生结论
        boolean anySegmentFilure = upgradeStatus.getSegmentDetails().stream().anyMatch(p -> p.getStatus() == SegmentStatusEnum.FAILURE);
        boolean allSegmentFilure = upgradeStatus.getSegmentDetails().stream().allMatch(p -> p.getStatus().getUltimate());
        if (anySegmentFilure || allSegmentFilure || upgradeStatus.isUnlock()) {
            UpgradeStatusEnum upgradeStatusEnum = upgradeStatus.isUnlock() ? UpgradeStatusEnum.TERMINATED : upgradeStatus.isAllSegSuccess();
            upgradeStatus.setStat(upgradeStatusEnum);
            upgradeStatus.setProcess(100);
            upgradeStatus.setConsumingTimeTotal(finishTime - upgradeStatus.getStartTime());
            UpgradeLogUtil.appendUpgradeLog(upgradeStatus);
        }

        // The status is persisted after every segment, whether or not the run has concluded.
        UpdateService.updateUpgradeStatus(upgradeStatus);
    }

    /**
     * Each map carries the DataCenter under "datacenter" and its DMs under "dms" as a list of
     * stages. One mc_datacenter_update_log row is saved per DM with a non-empty URL, one save at a
     * time, so its primary key exists when it is written back as the DM's log id.
     */
    private void initDmLog(long updateId, List<Map<String, Object>> dcs, String processCode) {
        if (dcs.isEmpty()) {
            return;
        }
        for (Map<String, Object> info : dcs) {
            DataCenter dc = (DataCenter) info.get("datacenter");
            List<List<DM>> stages = (List<List<DM>>) info.get("dms");
            if (stages.isEmpty()) {
                continue;
            }
            for (List<DM> dms : stages) {
                for (DM dm : dms) {
                    String url = dm.getDmUrl();
                    if (StringUtils.isEmpty(url)) {
                        continue;
                    }
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_update_log");
                    log.set("excutenumber", updateId);
                    log.set("datacenterid", dc.getCenterId());
                    log.set("state", DMStatusEnum.WAITING.name());
                    log.set("progress", 0);
                    log.set("scriptname", url);
                    log.set("log", DMStatusEnum.WAITING.getDesc());
                    log.set("userid", 0);
                    log.set("processcode", processCode);
                    SaveServiceHelper.save(new DynamicObject[]{log});
                    dm.setLogId(log.getPkValue().toString());
                }
            }
        }
    }

    /**
     * A failed save is only logged. The latch is counted down in finally either way, so the
     * trigger thread is always released here.
     */
    private void initUpgradeStatus() {
        try {
            updateStatus.set("statuslog", JSON.toJSONString(MainUpgradeContext.get().upgradeStatus()));
            updateStatus.set("type", upgradeParam.getUpgradeType());
            updateStatus.set("result", UpgradeStatusEnum.RUNNING.getCode());
            UpdateService.saveUpgradeStatus(updateStatus);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("升级日志保存失败: {}", "ExecuteUpgradeThread_5", "bos-mc-upgrade", new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            cdWait.countDown();
            LOGGER.info(ResManager.loadKDString("唤醒升级触发线程...", "ExecuteUpgradeThread_6", "bos-mc-upgrade", new Object[0]));
        }
    }

    /**
     * 初始化生成升级过程状态
     */
    private void initUpgradeProcess() {
        if (segmentExecutionManager.isExecAppStoreUpdate()) {
            processInit(ProcessCode.APPSTORE_UPDATE);
        }

        if (segmentExecutionManager.isExecJarHotSwap()) {
            processInit(ProcessCode.JAR_HOT_SWAP);
        }

        if (segmentExecutionManager.isExecStaticResourceUpdate()) {
            processInit(ProcessCode.STATIC_RESOURCE);
        }

        if (segmentExecutionManager.isExecConfigurationUpdate()) {
            processInit(ProcessCode.CONFIGURE_UPDATE);
        }

        if (segmentExecutionManager.isExecEnvRestart(useMonitorRestart)) {
            processInit(ProcessCode.APPS_RESTART);
        }

        if (segmentExecutionManager.isExecTipRestart(useMonitorRestart)) {
            processInit(ProcessCode.TIPS_RESTART);
        }

        if (segmentExecutionManager.isExecMetaSchemaUpdate()) {
            processInit(ProcessCode.METE_SCHEMA_UPDATE);
        }

        if (segmentExecutionManager.isExecPreInsDataUpdate()) {
            processInit(ProcessCode.PRE_INS_DATA_UPDATE);
        }

        if (segmentExecutionManager.isExecStandardDataCenterUpdate()) {
            processInit(ProcessCode.DATACNETER_UPDATE);
        }

        if (segmentExecutionManager.isCallAfterDataCenterUpdateApi()) {
            processInit(ProcessCode.AFTER_DC_UPDATE);
        }
    }

    /**
     * Synchronized so wait can be called. It waits up to three times 2 s for run to create the
     * status. A finished or terminated run is rejected with error 905. A running one is flagged as
     * unlocked once, and a second call finds the flag set and does nothing.
     */
    public synchronized void shutdown() {
        int tryCount = 3;
        for (int i = 0; i < tryCount && !Objects.nonNull(upgradeStatus); i++) {
            try {
                this.wait(2000);
            } catch (InterruptedException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        UpgradeStatusEnum upgradeStatusEnum = upgradeStatus.getStat();

        // 已经终结了
        if (upgradeStatusEnum == UpgradeStatusEnum.SUCCESS || upgradeStatusEnum == UpgradeStatusEnum.FAILURE) {
            throw new KDException(new ErrorCode(String.valueOf(905), "upgrade has shutdown."));
        } else if (upgradeStatusEnum == UpgradeStatusEnum.TERMINATED) {// 已经中断了
            throw new KDException(new ErrorCode(String.valueOf(905), "upgrade has terminated."));
        } else if (upgradeStatusEnum == UpgradeStatusEnum.RUNNING) {
            if (!upgradeStatus.isUnlock()) {
                upgradeStatus.setUnlock(true);
                // 中断线程
                switch (upgradeStatus.getCurrentExecProcessCode()) {
                    case METE_SCHEMA_UPDATE:
                    case PRE_INS_DATA_UPDATE:
                    case DATACNETER_UPDATE:
                        UpgradeDataCenterThreadManager.shutdown(upgradeParam.getUpdateId());
                        break;
                    case AFTER_DC_UPDATE:
                        AfterDCPollManager.shutdown(upgradeParam.getUpdateId());
                        break;
                }
            }
        }
    }

    /**
     * 获取升级结果
     *
     * @return 升级结果
     */
    private UpgradeResultData getResultData() {
        UpgradeResultData.Builder builder = UpgradeResultData.builder()
                .result(!hasProcessFailed).updateId(upgradeParam.getUpdateId());
        return builder.build();
    }

    public UpgradeParam getUpgradeParam() {
        return upgradeParam;
    }
}
