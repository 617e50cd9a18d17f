/*
 * Runs the upgrade of one data center on its own thread: it sends every DM package of every
 * segment to the data center's upgrade service, waits for a separate status executor to follow
 * those requests to an end, and records the data center's outcome. run fixes the order: fetch an
 * invocation token, start the status executor, fill the update context, mark the data center
 * running and call the pre-upgrade API, upgrade the segments one after another, rerun failed DMs
 * when allowed, then record versions. segmentUpgrade hands the status executor a fresh latch for
 * each segment and blocks on it, so segments never overlap. In its finally block run releases the
 * datasource limiter, adds a failed data center to the shared failed list, stores a SUCCESS, WARN,
 * FAILURE or TERMINATED status and counts down the caller's latch.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.log.DatacenterUpgradeLoggerHelper;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DatacenterUpdateLogService;
import kd.bos.mc.service.DatacenterUpdateService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.service.UpgradeRecordService;
import kd.bos.mc.upgrade.datacenter.RerunService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.framework.UpgradeDataCenterThreadManager;
import kd.bos.mc.upgrade.framework.UpgradeInterrupted;
import kd.bos.mc.upgrade.limiter.DatasourceLimiter;
import kd.bos.mc.upgrade.pojo.DMUpgradeInfo;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.slf4j.Logger;

/**
 * 数据中心升级子线程
 *
 * @see UpgradeDataCenterThreadManager 线程管理
 */
public class UpgradeDataCenterThread implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeDataCenterThread.class);

    /**
     * Id of the whole upgrade run; it is matched against excutenumber in the update-log query and
     * used in the status executor's thread name.
     */
    private final long updateId;

    private DataCenter dataCenter;

    /**
     * Center id of dataCenter, kept separately because it keys the failed list, the DC detail map
     * and the status executor.
     */
    private final long dcId;

    private final long envId;

    /**
     * Product info from the patch, passed on when data center versions are recorded after the
     * upgrade.
     */
    private Map<String, ProductInfo> productInfoMap;

    /**
     * Segments in execution order, each a list of DMs; the outer list is copied in the
     * constructor, the inner lists are shared with the caller.
     */
    private List<List<DM>> dms = new ArrayList<>();

    /**
     * Latch owned by the caller; this thread counts it down exactly once, as the last status step
     * of run.
     */
    private CountDownLatch countDownLatch;

    /**
     * Collection shared across data center threads; a failed data center adds its id here as a
     * string.
     */
    private Set<String> failedList;

    /**
     * Acquired by the caller for this data center and released in run's finally block, also when
     * run throws.
     */
    private final DatasourceLimiter limiter;

    private UpgradeModel upgradeModel;

    private PatchInfo patchInfo;

    private DCUpgradeParam dcUpgradeParam;

    /**
     * 状态修改和反馈线程
     */
    private UpgradeStatusExecutor statusExecutor = null;

    /**
     * Writes this data center's upgrade log entries, tagged with env, run, process code and data
     * center id.
     */
    private final DatacenterUpgradeLoggerHelper loggerHelper;

    //上下文
    private DataCenterUpdateContext ctx;

    /**
     * Token fetched first in run; every later step that talks to the data center's service uses
     * it.
     */
    private Invocation invocation;

    //数据中心是否有dm包失败
    private boolean hasFailureDM = false;

    /**
     * A null dms leaves this thread with no segments, so run only does the pre- and post-upgrade
     * steps; a null dataCenter fails at once with a localized message.
     */
    public UpgradeDataCenterThread(DCUpgradeParam dcUpgradeParam, DataCenter dataCenter, List<List<DM>> dms,
                                   CountDownLatch countDownLatch, Set<String> failedList, DatasourceLimiter limiter,
                                   ProcessCode processCode) {
        this.dcUpgradeParam = dcUpgradeParam;
        this.updateId = dcUpgradeParam.getUpdateId();
        this.envId = dcUpgradeParam.getEnvId();
        this.dataCenter = Objects.requireNonNull(dataCenter, ResManager.loadKDString("目标数据中心为空", "UpgradeDataCenterThread_0", "bos-mc-upgrade", new Object[0]));
        this.dcId = dataCenter.getCenterId();
        this.productInfoMap = dcUpgradeParam.getPatchInfo().getProductInfo();
        this.countDownLatch = countDownLatch;
        this.limiter = limiter;
        this.upgradeModel = dcUpgradeParam.getUpgradeModel();
        this.patchInfo = dcUpgradeParam.getPatchInfo();
        this.loggerHelper = new DatacenterUpgradeLoggerHelper(envId, updateId, processCode, dcId);
        if (Objects.nonNull(dms)) {
            this.dms.addAll(dms);
        }
        this.failedList = failedList;
    }


    @Override
    public void run() {
        try {
            // Must come first: initStatusExecutor and createContext both pass this token on.
            invocation = MserviceApiUtil.getInvocationToken(dcId);
            // 线程状态采集
            initStatusExecutor();
            // 初始化上下文
            createContext();
            // Counts segments for the "stage i/n" log lines only; periodIndex is raised before
            // each segment, giving 1-based numbers.
            int periodCount = dms.size();
            int periodIndex = 0;
            // 升级前置处理
            preDateCenterUpdate();

            loggerHelper.info(String.format(
                    ResManager.loadKDString("开始数据中心升级：%1$s[%2$s]", "UpgradeDataCenterThread_12", "bos-mc-upgrade", new Object[0]),
                    dataCenter.getDcName(), dataCenter.getCenterId()));
            // 分段升级数据中心
            for (List<DM> segDMList : dms) {
                // isUnlock is treated as a stop request: the thread counts as failed, stops the
                // status executor and skips every remaining segment.
                if (MainUpgradeContext.get().upgradeStatus().isUnlock()) {
                    hasFailureDM = true;
                    loggerHelper.error(
                            String.format(ResManager.loadKDString("数据中心[DcName=%1$s][dcId=%2$d]升级中断", "UpgradeDataCenterThread_2", "bos-mc-upgrade", new Object[0]),
                                    dataCenter.getDcName(), dcId));
                    statusExecutor.setStopExecute(true);
                    break;
                }
                periodIndex++;
                //设定默认时区
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
                // Start time of this segment, in milliseconds; the success and failure log lines
                // print the elapsed milliseconds against it.
                long period = Calendar.getInstance().getTime().getTime();
                //把当前期数的数据中心中dm的数量存入状态更新线程

                statusExecutor.setCurrentDmCount(getSegmentDMCount(segDMList));

                LOGGER.info(String.format(
                        ResManager.loadKDString("开始数据中心[DcName=%1$s]升级阶段%2$d/%3$d...", "UpgradeDataCenterThread_3", "bos-mc-upgrade", new Object[0]),
                        dataCenter.getDcName(), periodIndex, periodCount));

                // Returns true only when no request failed and the log recheck finds no DM of this
                // segment in a state other than SUCCESS or WARN.
                if (segmentUpgrade(segDMList)) {
                    LOGGER.info(String.format(
                            ResManager.loadKDString("数据中心[DcName=%1$s]升级阶段%2$d/%3$d成功. Time: %4$d", "UpgradeDataCenterThread_4", "bos-mc-upgrade", new Object[0]),
                            dataCenter.getDcName(), periodIndex, periodCount,
                            (Calendar.getInstance().getTime().getTime() - period)));
                } else {
                    hasFailureDM = true;
                    LOGGER.info(String.format(
                            ResManager.loadKDString("数据中心[DcName=%1$s]升级阶段%2$d/%3$d失败. Time: %4$d", "UpgradeDataCenterThread_5", "bos-mc-upgrade", new Object[0]),
                            dataCenter.getDcName(), periodIndex, periodCount,
                            (Calendar.getInstance().getTime().getTime() - period)));
                    // 分段失败且不忽略分段失败时，停止此数据中心其他期数的执行
                    if (!UpgradeUtil.isIgnoreSegFailed(envId)) {
                        // Without the ignore-segment-failure option the first failed segment ends
                        // the loop; the rerun check and post-upgrade steps still run afterwards.
                        break;
                    }
                }
            }
            // Runs after the loop, also after a break, so failed DMs can be retried before the
            // outcome is decided.
            rerunTask();
            // 升级结束后续操作
            postDataCenterUpdate();
        } catch (Exception e) {
            //异常处理，中心整体算失败
            hasFailureDM = true;
            String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            // Any exception marks the whole data center failed in the update log, with the stack
            // trace as reason.
            DatacenterUpdateLogService.updateFailureStatus(updateId, stackTraceMessage, Sets.newHashSet(dcId), Boolean.TRUE);
            loggerHelper.error(
                    String.format(ResManager.loadKDString("数据中心[dcId=%1$s]升级线程抛出异常: %2$s", "UpgradeDataCenterThread_6", "bos-mc-upgrade", new Object[0]),
                            dcId, stackTraceMessage));
            LOGGER.error(String.format(ResManager.loadKDString("数据中心[dcId=%s]升级线程抛出异常", "UpgradeDataCenterThread_7", "bos-mc-upgrade", new Object[0]), dcId), e);
        } finally {

            //释放数据源
            limiter.release(dataCenter);
            // hasFailureDM alone picks this branch; a WARN outcome still counts as success for the
            // failed list.
            if (hasFailureDM) {
                failedList.add(String.valueOf(dcId));
                LOGGER.info(String.format(
                        ResManager.loadKDString("数据中心[dcId=%s]升级线程执行失败", "UpgradeDataCenterThread_8", "bos-mc-upgrade", new Object[0]), dcId));
                loggerHelper
                        .info(String.format(ResManager.loadKDString("数据中心[dcId=%s]升级线程执行失败", "UpgradeDataCenterThread_8", "bos-mc-upgrade", new Object[0]),
                                dcId));
            } else {
                LOGGER.info(String.format(
                        ResManager.loadKDString("数据中心[dcId=%s]升级线程执行成功", "UpgradeDataCenterThread_9", "bos-mc-upgrade", new Object[0]), dcId));
                loggerHelper.info(
                        String.format(ResManager.loadKDString("数据中心[dcId=%s]升级线程执行成功", "UpgradeDataCenterThread_9", "bos-mc-upgrade", new Object[0]), dcId));
            }
            // Status rules: failed and stop requested gives TERMINATED, failed otherwise gives
            // FAILURE, not failed with a warn record for this process gives WARN, else SUCCESS.
            SegmentStatusEnum status = SegmentStatusEnum.SUCCESS;
            if (hasFailureDM) {
                if (MainUpgradeContext.get().upgradeStatus().isUnlock()) {
                    loggerHelper.error(
                            String.format(ResManager.loadKDString("数据中心[DcName=%1$s][dcId=%2$d]升级中断", "UpgradeDataCenterThread_2", "bos-mc-upgrade", new Object[0]),
                                    dataCenter.getDcName(), dcId));
                    status = SegmentStatusEnum.TERMINATED;
                } else {
                    loggerHelper.error(String
                            .format(ResManager.loadKDString("数据中心[DcName=%1$s][dcId=%2$d]升级失败", "UpgradeDataCenterThread_10", "bos-mc-upgrade", new Object[0]),
                                    dataCenter.getDcName(), dcId));
                    status = SegmentStatusEnum.FAILURE;
                }
            } else if (UpgradeUtil.hasWarnStatus(updateId, dcId, loggerHelper.getProcessCode())) {
                status = SegmentStatusEnum.WARN;
            }
            if (status == SegmentStatusEnum.TERMINATED) {
                DatacenterUpdateLogService.updateTerminatedStatus(updateId, Sets.newHashSet(dcId));
            }
            //不管结果如何都写入数据中心状态
            UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
            // The DC detail entry is looked up under the current process code and this data
            // center's id and persisted whatever the outcome.
            SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(upgradeStatus.getCurrentExecProcessCode());
            SegmentDetails.DcDetails dcDetails = segmentDetails.getDcInfo().get(String.valueOf(dataCenter.getCenterId()));
            dcDetails.setStatus(status);
            dcDetails.setFinishTime(System.currentTimeMillis());
            //数据中心执行完了，更新状态
            UpdateService.updateUpgradeStatus(upgradeStatus);
            if (statusExecutor != null) {
                // Stops the status executor's polling once this data center is done.
                statusExecutor.setStopExecute(true);
            }
            //countDownLatch 计数放在最后，保证阶段升级的分段执行
            countDownLatch.countDown();

            // Removes this thread from the manager's registry for the run, so it can no longer be
            // interrupted through it.
            UpgradeDataCenterThreadManager.unregister(updateId, dcId);
        }
    }

    /**
     * Requests every DM with a URL in the segment, then blocks until the status executor reports
     * all of them settled, and returns true when the segment succeeded.
     */
    public boolean segmentUpgrade(Collection<DM> segDMList) {
        Long dataCenterId = dataCenter.getCenterId();

        // A new latch per call; the status executor must hold it before the first request goes
        // out.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        statusExecutor.setCountDownLatch(countDownLatch);
        //记录本段所有dm日志id，用于确认执行状态
        Set<Long> logIds4State = new HashSet<>();
        boolean hasFailed = false;
        // Read once per segment and given to every DM of it.
        long timeOut = getUpgradeTimeout(dcUpgradeParam.getEnvId());
        for (DM dm : segDMList) {
            String originLogId = dm.getLogId();
            LOGGER.info(ResManager.loadKDString("待升级DM：{}", "UpgradeDataCenterThread_11", "bos-mc-upgrade", new Object[0]), originLogId);
            // A log id field may hold several comma-separated ids; each is collected for the
            // recheck query, and empty parts are skipped.
            for (String id : originLogId.split(",")) {
                if (StringUtils.isNotEmpty(id)) {
                    logIds4State.add(Long.valueOf(id));
                }
            }
            String dmUrl = dm.getDmUrl();
            // DMs without a URL are not requested; they only add their log ids to the recheck set.
            if (StringUtils.isNotEmpty(dmUrl)) {
                long logId = -1;
                try {
                    // An empty log id is sent as -1.
                    logId = StringUtils.isEmpty(originLogId) ? -1 : Long.parseLong(originLogId);
                    // 解压模式下，去除扩展名后再传
                    if (UpgradeUtil.isUnzip()) {
                        // Example: ".../pkg.zip" becomes ".../pkg" when packages are sent
                        // unzipped.
                        dmUrl = dmUrl.substring(0, dmUrl.lastIndexOf('.'));
                    }

                    // windows环境兼容处理
                    if (!dmUrl.startsWith("http") && dcUpgradeParam.isWindows()) {
                        dmUrl = "file:///" + dmUrl;
                        dmUrl = dmUrl.replaceAll("\\\\", "/");
                    }
                    // The rewritten URL goes on a copy: the DM objects are shared by every
                    // data-center segment of the upgrade.
                    (dm = dm.copy()).setDmUrl(dmUrl);
                    //请求升级
                    DMUpgradeInfo dmUpgradeInfo = upgradeDM(logId, invocation, dm, dcUpgradeParam, timeOut);
                    //未到终态的dm交给状态修改线程跟踪
                    if (!dmUpgradeInfo.getDmStatusEnum().getUltimate()) {
                        // Only DMs that are still in progress are handed over; one already in a
                        // final state is not polled.
                        statusExecutor.setDMUpgradeInfoMap(dmUpgradeInfo);
                    }
                } catch (Exception e) {
                    // A failed request is never polled, so the status executor waits for one DM
                    // less; the wait below still ends only when the other DMs are done.
                    hasFailed = true;
                    statusExecutor.removeFailedRequest();
                    String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                    LOGGER.error(errMsg);
                    // Marks the DM failed in its log at once, then refreshes the overall progress
                    // from DM states.
                    UpgradeApiUtils.updateStatus(logId, DMStatusEnum.FAILURE, errMsg);
                    UpdateService.updateStatusByDmProgress(MainUpgradeContext.get().upgradeStatus());
                }
            }
        }
        try {
            // Waits with no timeout. Only the status executor releases it, and it uses the latch
            // handed over at the top of this method.
            countDownLatch.await();
            // 如果请求阶段没有失败，那么还要查询日志二次确认一遍
            if (!hasFailed) {
                // The recheck narrows to this data center, run, process code and the collected log
                // ids.
                hasFailed = isHasFailed(dataCenterId, logIds4State, MainUpgradeContext.get().upgradeStatus().getCurrentExecProcessCode());
            }
        } catch (InterruptedException e) {
            // On interrupt the result rests only on the request phase, because the recheck is
            // skipped.
            LOGGER.error("dataCenterUpdate is interrupted. updateId = {}", updateId, e);
        }
        return !hasFailed;
    }

    /**
     * 数据中心是否失败
     *
     * @param dataCenterId   数据中心id
     * @param logIds4State   对应的dmlog为主键的id
     * @param processCode    流程
     */
    private boolean isHasFailed(Long dataCenterId, Set<Long> logIds4State, ProcessCode processCode) {
        // 数据中心更新明细表，被视为在此阶段当前周期是否失败的依据
        List<QFilter> filters = new ArrayList<>();
        // Restricts to this data center and run; rows in a state other than SUCCESS or WARN count
        // as failures.
        filters.add(new QFilter("datacenterid", "=", dataCenterId));
        filters.add(new QFilter("excutenumber", "=", dcUpgradeParam.getUpdateId()));
        filters.add(new QFilter("datacenterid", "=", dataCenterId));
        filters.add(new QFilter("state", "!=", DMStatusEnum.SUCCESS.name())
                .and(new QFilter("state", "!=", DMStatusEnum.WARN.name())));
        // A null logIds4State checks every log row of this data center in the run, as rerunTask
        // does; a null processCode drops the process filter.
        if (!Objects.isNull(logIds4State)) {
            filters.add(new QFilter("id", "in", logIds4State));
        }
        if (!Objects.isNull(processCode)) {
            filters.add(new QFilter("processcode", "=", processCode.getProcessCode()));
        }
        // True when at least one matching row exists, meaning something failed.
        return QueryServiceHelper.exists("mc_datacenter_update_log", filters.toArray(new QFilter[0]));
    }

    /**
     * 单个DM升级
     *
     * @param logId          单个DM包日志id
     * @param invocation     token
     * @param dm             升级参数
     * @param dcUpgradeParam 数据中心升级参数
     * @param timeOut        超时时间（毫秒）
     */
    private DMUpgradeInfo upgradeDM(long logId,
                                    Invocation invocation, DM dm, DCUpgradeParam dcUpgradeParam, Long timeOut) throws Exception {
        UpgradeModel upgradeModel = dcUpgradeParam.getUpgradeModel();
        //任务中止，不在本地产生状态进度
        DMUpgradeInfo dmUpgradeInfo = new DMUpgradeInfo(logId, timeOut);
        // After a stop request the DM is only marked TERMINATED and no request is sent.
        if (MainUpgradeContext.get().upgradeStatus().isUnlock()) {
            dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.TERMINATED);
            UpgradeApiUtils.updateStatus(dmUpgradeInfo);
            UpdateService.updateStatusByDmProgress(MainUpgradeContext.get().upgradeStatus());
            return dmUpgradeInfo;
        }
        //修改dm状态
        dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.READY);
        // READY is stored with the DM's URL before the request, so the log shows which package was
        // sent even if the request throws.
        UpgradeApiUtils.updateStatus(logId, DMStatusEnum.READY, String.format(DMStatusEnum.READY.getDesc(), dm.getDmUrl()), null, dm.getDmUrl());
        //发送请求到服务端，请求升级
        JSONObject data = UpgradeApiUtils.excuteUprade(invocation, dm, UpgradeUtil.isUnzip(), dcUpgradeParam);
        //服务端反馈整个请求状态
        String taskId = String.valueOf(data.get("taskid"));
        String traceId = data.getString("traceId");
        String logStr = StringUtils.EMPTY;
        // The trace id and gray-upgrade details are prefixed to the log message so the request can
        // be traced on the service side.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(traceId)) {
            logStr = "traceId=" + traceId + "\n.........................\n";
        }
        if (dcUpgradeParam.isGrayUpgrade()) {
            logStr = logStr + String.format("grayUpgrade, appGroup: %s, allAppGray: %s \n", dcUpgradeParam.getAppGroup(), dcUpgradeParam.isAllAppGray());
        }
        String msg = String.format(
                ResManager.loadKDString("%1$s升级请求已响应，返回taskid: %2$s，等待消费......\n当前升级模式%3$s:%4$s", "UpgradeDataCenterThread_17", "bos-mc-upgrade", new Object[0]),
                logStr, taskId, upgradeModel, upgradeModel.getIntValue());
        dmUpgradeInfo.setTaskId(taskId);
        // RUNNING is stored together with the task id and message in one update.
        dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.RUNNING);
        UpgradeApiUtils.updateTaskId(dmUpgradeInfo, DMStatusEnum.RUNNING, msg);
        return dmUpgradeInfo;
    }

    /**
     * 获取升级超时时间（默认80分钟）
     */
    private static long getUpgradeTimeout(long envId) {
        // Default is 4,800,000 ms (80 minutes).
        long timeout = 80 * 60 * 1000;
        if (Constants.MC_SELF_ENV_ID.equals(envId)) {
            String strTimeout = SelfConfService.getMCDMTimeout();
            if (org.apache.commons.lang.StringUtils.isNotBlank(strTimeout)) {
                // For the management environment itself the configured value is used as
                // milliseconds without conversion.
                timeout = Long.parseLong(strTimeout);
            }
        } else {
            String strTimeout = String.valueOf(UpgradeOptionService.getUpgradeOption("dm_timeout", envId));
            if (org.apache.commons.lang.StringUtils.isNotBlank(strTimeout)) {
                // For other environments the dm_timeout option is in minutes; "30" gives 1,800,000
                // ms.
                timeout = TimeUnit.MINUTES.toMillis(Long.parseLong(strTimeout));
            }
        }
        return timeout;
    }

    /**
     * 数据中心升级全部结束后续操作
     */
    private void postDataCenterUpdate() {
        // Big-table packages skip version recording and record cleanup entirely.
        if (dcUpgradeParam.isBigTablePack()) {
            return;
        }

        // Maps product number to its DM URLs across all segments; the URLs stay as received, since
        // only copies were rewritten during requests, and DMs without a URL are skipped.
        Map<String, Set<String>> productMapDms = new HashMap<>();
        for (List<DM> dmList : dms) {
            for (DM dm : dmList) {
                String dmUrl = dm.getDmUrl();
                String productNumber = dm.getProductNumber();
                if (StringUtils.isEmpty(dmUrl)) {
                    continue;
                }
                Set<String> tmp = productMapDms.computeIfAbsent(productNumber, k -> new HashSet<>());
                tmp.add(dmUrl);
            }
        }

        // Runs even when segments failed, as long as run did not throw.
        boolean isBGUpdate = BGUtils.isCurrentGreen(envId);
        boolean isBizUpdate = upgradeModel == UpgradeModel.PRE_INS_DATA;
        boolean splitDCUpdate = UpgradeUtil.isSplitDCUpdate(envId);
        boolean isPreInsDataUpdate = upgradeModel == UpgradeModel.PRE_INS_DATA_XML;
        // 灰度升级不记录数据中心版本
        if (!dcUpgradeParam.isGrayUpgrade() && ((!isBGUpdate && !splitDCUpdate) || isBizUpdate || isPreInsDataUpdate)) {
            DatacenterUpdateService.setDatacenterVersion(updateId, dcId, productMapDms, productInfoMap);
            Set<String> records = patchInfo.getRecords();
            // Upgrade records of the patch are deleted for this data center only when its version
            // is recorded.
            UpgradeRecordService.deleteUpgradeRecords(dcId, records, "dc");
        }
    }


    /**
     * 调用数据中心升级前置接口，若返回任务id则轮询等待其结束；轮询异常只记录日志，升级继续
     */
    private void invokePreDataCenterUpdateAPI() throws Exception {
        // An exception from this call is not caught here; it reaches run's catch block and fails
        // the whole data center.
        String response = UpgradeApiUtils.beforeDCUpgrade(invocation, String.valueOf(updateId), patchInfo.getVer(),
                patchInfo.getIsv(), dcUpgradeParam.getAppGroup(), dcUpgradeParam.isAllAppGray());
        // An empty response means no before-upgrade task to wait for.
        if (StringUtils.isNotEmpty(response)) {
            Map<String, String> params = new HashMap<>(4);
            params.put("mserviceUrl", invocation.getMserviceUrl());
            params.put("accessToken", invocation.getAccessToken());
            params.put("tenantAlias", invocation.getTenantAlias());
            try {
                String beforeTaskId = UpgradeUtil.parseBADCUpgradeTaskId(response);
                params.put("taskid", beforeTaskId);
                params.put("type", "before");
                if (StringUtils.isNotEmpty(beforeTaskId)) {
                    CountDownLatch latch = new CountDownLatch(1);
                    List<JSONObject> pollingInfo = new ArrayList<>();
                    // The map is round-tripped through JSON to get the JSONObject form the polling
                    // runner expects.
                    String jsonString = JSON.toJSONString(params);
                    pollingInfo.add(JSON.parseObject(jsonString));
                    ThreadPools.executeOnce("pollingBeforeDCUpgrade-" + updateId,
                            new DCRebuildLogRunner(pollingInfo, latch, new ArrayList<>()));
                    // Blocks until the polling runner counts the latch down; any polling or
                    // parsing error only gets logged.
                    latch.await();
                }
            } catch (Exception e) {
                LOGGER.error("invoke beforeDCUpdate api error", e);
            }
        }
    }

    /**
     * 数据中心升级前的前置操作
     */
    private void preDateCenterUpdate() throws Exception {
        // Marks this data center RUNNING with start time and model and persists it before any
        // service call, so progress shows the data center as started.
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        SegmentDetails segmentDetails = upgradeStatus.getCurrentExecSegmentDetails();
        SegmentDetails.DcDetails dcDetails = segmentDetails.getDcInfo().get(String.valueOf(dataCenter.getCenterId()));
        dcDetails.setStartTime(System.currentTimeMillis());
        dcDetails.setStatus(SegmentStatusEnum.RUNNING);
        dcDetails.setUpgradeModel(upgradeModel);
        UpdateService.updateUpgradeStatus(upgradeStatus);
        //数据中心升级前置动作
        invokePreDataCenterUpdateAPI();
        //数据中心升级重试相关信息初始化
        initRerunInfo();
    }

    /**
     * 创建上下文
     */
    private void createContext() {
        // ctx keeps the same context object so that rerunTask can read the rerun service stored
        // into it.
        DataCenterUpdateContext centerContext = DataCenterUpdateContext.get();
        this.ctx = centerContext;
        centerContext.setCenterLoggerHelper(loggerHelper);
        centerContext.setInvocation(invocation);
        // statusExecutor must already exist, which is why initStatusExecutor runs before
        // createContext.
        centerContext.setStatusExecutor(statusExecutor);
    }

    /**
     * 创建状态修改线程，并且执行
     */
    private void initStatusExecutor() {
        // The expected DM count comes from the patch's per-data-center count, keyed by the id as a
        // string.
        statusExecutor = new UpgradeStatusExecutor(envId, dcId,
                patchInfo.getDcsDmCount().get(String.valueOf(dcId)), loggerHelper);
        //设置url及token
        statusExecutor.setMServiceUrlAndToken(invocation);
        String threadName = String.format("statusExecutor-%s-%s", updateId, dcId);
        // Started before any segment so it is polling when the first request returns a task id.
        ThreadPools.executeOnceIncludeRequestContext(threadName, statusExecutor);
    }

    /* ==================================== get method ==================================== */

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public DCUpgradeParam getDcUpgradeParam() {
        return dcUpgradeParam;
    }

    /* ==================================== 中断方法 ==================================== */

    public void interrupt() {
        // Does nothing before the status executor exists.
        if (statusExecutor != null) {
            statusExecutor.interrupt();
        }
    }

    public void interrupt(UpgradeInterrupted<UpgradeDataCenterThread> interrupted) {
        // Hands this thread to the given callback, which decides how to stop it.
        interrupted.accept(this);
    }

    /**
     * Counts only DMs with a non-empty URL, matching which DMs segmentUpgrade requests; a segment
     * of three DMs with one empty URL gives 2.
     */
    private int getSegmentDMCount(Collection<DM> segDMList) {
        int currentDmCount = 0;
        for (DM dm : segDMList) {
            String dmUrlStr = dm.getDmUrl();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(dmUrlStr)) {
                currentDmCount++;
            }
        }
        return currentDmCount;
    }

    private void initRerunInfo() {
        // Flattens all segments into one collection, so the rerun service sees every DM of the
        // data center.
        Collection<DM> dmCollection = new ArrayList<>(20);
        for (List<DM> dm : dms) {
            dmCollection.addAll(dm);
        }
        ctx.setRerunService(new RerunService(dmCollection));
    }

    private void rerunTask() {
        RerunService rerunService = ctx.getRerunService();
        // 判断是否需要重新执行
        if (!rerunService.shouldRerun(upgradeModel)) return;
        if (MainUpgradeContext.get().upgradeStatus().isUnlock()) {
            loggerHelper.warn(ResManager.loadKDString("任务已被终止，不进行重新执行检测。",
                    "UpgradeDataCenterThread_13", "bos-mc-upgrade", new Object[0]));
            return;
        }
        // 获取失败的dm包列表
        DynamicObjectCollection failureDM = DatacenterUpdateLogService.queryFailureDM(updateId, dataCenter.getCenterId());
        List<DM> rerunDM = rerunService.getRerunDM(failureDM);
        if (rerunDM.isEmpty()) {
            return;
        }
        loggerHelper.info(String.format(ResManager.loadKDString("开始重新执行失败dm包，%s",
                "UpgradeDataCenterThread_14", "bos-mc-upgrade", new Object[0]),
                Arrays.toString(rerunDM.stream().map(DM::getName).toArray(String[]::new))));

        // The status executor must expect exactly the rerun DMs with a URL before segmentUpgrade
        // waits on it.
        statusExecutor.setCurrentDmCount(getSegmentDMCount(rerunDM));
        if (segmentUpgrade(rerunDM)) {
            // After a successful rerun the failure flag is recomputed over all of this data
            // center's log rows, so earlier failures can be cleared; a failed rerun leaves the
            // flag as it was.
            hasFailureDM = isHasFailed(dataCenter.getCenterId(), null, MainUpgradeContext.get().upgradeStatus().getCurrentExecProcessCode());
            loggerHelper.info(ResManager.loadKDString("失败dm包重试升级成功。", "UpgradeDataCenterThread_15", "bos-mc-upgrade", new Object[0]));
        } else {
            loggerHelper.error(ResManager.loadKDString("重试升级失败。", "UpgradeDataCenterThread_16", "bos-mc-upgrade", new Object[0]));
        }
    }
}
