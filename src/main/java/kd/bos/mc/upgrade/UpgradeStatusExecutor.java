/*
 * Polls a remote deploy endpoint for the status of each upgrade task of one data center, in a loop
 * on its own thread, and writes every result to the database through updateStatus2DB. Callers
 * register tasks with setDMUpgradeInfoMap, must call setMServiceUrlAndToken before run starts, and
 * open each stage with setCurrentDmCount. Tasks that reach a final state leave the pool and are
 * added to currentFinishedIds; on each pass where that set reaches the stage count, the caller's
 * latch is counted down. interrupt() stops the loop and cuts short any backoff wait, and tasks
 * still pooled when the loop ends are marked terminated or failed.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.log.DatacenterUpgradeLoggerHelper;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.pojo.DMUpgradeInfo;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * <p>
 * mc服务升级进度/状态轮询器。
 * 此类旨在获取 mc 升级情况/进度。
 * </p>
 */
public class UpgradeStatusExecutor implements Runnable {

    // 数据中心id
    private long dataCenterId;

    /**
     * Pool of task ids still being polled; copy-on-write so run can take a snapshot while other
     * threads add ids.
     */
    private Set<String> taskIds = new CopyOnWriteArraySet<>();

    /**
     * Status records keyed by task id; statusRetry and the end of run read an entry for every
     * pooled id, so ids should enter the pool through setDMUpgradeInfoMap, which adds the entry as
     * well.
     */
    private Map<String, DMUpgradeInfo> dmUpgradeInfoMap = Collections.synchronizedMap(new HashMap<>());

    // 轮询时间间隔
    private int interval = 5000;
    // 轮询失败最大重试次数
    private int retryCount = 7;

    private int dmCount = 0;

    // 当前阶段待升级任务数
    private int currentDmCount = 0;

    /**
     * Volatile so a stop requested from another thread is seen by the polling loop in run.
     */
    private volatile boolean stopExecute = false;

    /**
     * Caller-supplied latch, counted down on every pass where the stage is complete and once more
     * when polling ends; when null, no signalling happens.
     */
    private CountDownLatch countDownLatch;

    // 当前线程共用的countDownLatch，仅起中断作用
    private CountDownLatch currentRunDmCdl = new CountDownLatch(1);

    /**
     * Captured once from MainUpgradeContext at construction; isUnlock decides whether run sleeps
     * between passes and which final state leftover tasks get.
     */
    private UpgradeStatus upgradeStatus;

    // 升级日志辅助类，将轮询异常日志也记录到升级日志中
    private DatacenterUpgradeLoggerHelper loggerHelper;

    /**
     * When true, an ERROR status is stored as ERROR; when false, updateStatus2DB stores a
     * non-timed-out error as RUNNING.
     */
    private boolean ignoreSegFailed;

    // 当前阶段已完成的任务id
    private Set<String> currentFinishedIds = Collections.synchronizedSet(new HashSet<>());

    private String mserviceUrl;
    private String accessToken;
    private String tenantNumber;
    /**
     * Sent as the type query parameter of every status request.
     */
    private String executeType = "p";

    private static final String DEFAULT_LOG_ID = "0";
    private static final String API = "api/mc/deploy/doDeploy.do?";
    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeStatusExecutor.class);

    private UpgradeStatusExecutor() {
    }

    /**
     * Reads the segment-failure setting for envId and the shared upgrade status here, so both are
     * fixed for the life of the executor.
     */
    public UpgradeStatusExecutor(long envId, long dataCenterId, int dmCount, DatacenterUpgradeLoggerHelper loggerHelper) {
        LOGGER.info(String.format(ResManager.loadKDString("初始化升级状态轮询器...dcId：%1$s，升级总DM数：%2$s", "UpgradeStatusExecutor_0", "bos-mc-upgrade", new Object[0]), dataCenterId, dmCount));
        this.dataCenterId = dataCenterId;
        this.dmCount = dmCount;
        this.loggerHelper = loggerHelper;
        this.ignoreSegFailed = UpgradeUtil.isIgnoreSegFailed(envId);
        this.upgradeStatus = MainUpgradeContext.get().upgradeStatus();
    }

    public void setCurrentDmCount(int currentDmCount) {
        this.currentDmCount = currentDmCount;
        // Clearing starts the finished count of the new stage from zero, so completions from the
        // previous stage cannot release this stage's latch.
        currentFinishedIds.clear();
        LOGGER.info(String.format(ResManager.loadKDString("当前阶段待升级任务数：%s", "UpgradeStatusExecutor_1", "bos-mc-upgrade", new Object[0]), currentDmCount));
    }

    /**
     * A DM whose upgrade request failed is never polled, so the stage waits for one DM less.
     */
    public void removeFailedRequest() {
        currentDmCount--;
    }

    public void setTaskId(String taskId) {
        taskIds.add(taskId);
        LOGGER.info(String.format(ResManager.loadKDString("任务池新增taskId：%s", "UpgradeStatusExecutor_2", "bos-mc-upgrade", new Object[0]), taskId));
        LOGGER.info(String.format(ResManager.loadKDString("当前数据中心待升级任务数：%s", "UpgradeStatusExecutor_3", "bos-mc-upgrade", new Object[0]), taskIds.size()));
    }

    private void removeTaskId(String taskId) {
        taskIds.remove(taskId);
        dmUpgradeInfoMap.remove(taskId);
        LOGGER.info(String.format(ResManager.loadKDString("任务池移除taskId：%s", "UpgradeStatusExecutor_4", "bos-mc-upgrade", new Object[0]), taskId));
        LOGGER.info(String.format(ResManager.loadKDString("当前数据中心待升级任务数：%s", "UpgradeStatusExecutor_3", "bos-mc-upgrade", new Object[0]), taskIds.size()));
    }

    /**
     * The record is stored before the id enters the pool, so run never picks up an id whose record
     * is missing.
     */
    public void setDMUpgradeInfoMap(DMUpgradeInfo dmUpgradeInfo) {
        dmUpgradeInfoMap.put(dmUpgradeInfo.getTaskId(), dmUpgradeInfo);
        setTaskId(dmUpgradeInfo.getTaskId());
    }

    public void setStopExecute(boolean stopExecute) {
        this.stopExecute = stopExecute;
    }

    /**
     * The one-shot latch is never reset, so after this call every await in statusRetry returns at
     * once and each remaining task is marked TERMINATED on its next poll.
     */
    public void interrupt() {
        this.stopExecute = true;
        currentRunDmCdl.countDown();
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }

    public void setMServiceUrlAndToken(Invocation invocation) {
        // All three values are required because they form the request URL and the headers.
        if (StringUtils.isAnyEmpty(invocation.getMserviceUrl(), invocation.getAccessToken(), invocation.getTenantAlias())) {
            throw new UpdateException(
                    String.format(ResManager.loadKDString("访问参数存在空值：[url：%1$s, token：%2$s, tenant：%3$s]", "UpgradeStatusExecutor_5", "bos-mc-upgrade", new Object[0])
                            , invocation.getMserviceUrl(), invocation.getAccessToken(), invocation.getTenantAlias()));
        }
        this.mserviceUrl = invocation.getMserviceUrl();
        this.accessToken = invocation.getAccessToken();
        this.tenantNumber = invocation.getTenantAlias();
    }

    private Set<String> getTaskIds() {
        return taskIds;
    }

    public boolean isStopExecute() {
        return stopExecute;
    }

    /**
     * 获取升级状态查询接口
     *
     * @param taskIdString 任务id
     * @return mserviceUrl/api/mc/deploy/doDeploy.do?type=executeType&params={taskid:&logid:0}
     */
    private String getApi(String taskIdString) {
        try {
            // For task id t1 and the default type p, the query becomes
            // type=p&params=%7B%22taskid%22%3A%22t1%22%2C%22logid%22%3A%220%22%7D.
            String params4Query = String.format("{\"taskid\":\"%s\",\"logid\":\"%s\"}", taskIdString, DEFAULT_LOG_ID);
            // The JSON parameters are URL-encoded as UTF-8; any encoding failure is rethrown as an
            // UpdateException.
            String params4Api = String.format("type=%s&params=%s", executeType, URLEncoder.encode(params4Query, StandardCharsets.UTF_8.name()));
            String api = mserviceUrl + API + params4Api;
            return api;
        } catch (Exception e) {
            throw new UpdateException(ResManager.loadKDString("拼接请求API失败", "UpgradeStatusExecutor_6", "bos-mc-upgrade", new Object[0]), e);
        }
    }

    /**
     * The token is sent under two header names, next to the tenant alias.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantNumber);
        return headers;
    }

    /**
     * 获取升级状态，仅请求失败或接口异常时重试，最大重试次数{@link #retryCount}，返回其他状态时不重试
     */
    private boolean statusRetry(String taskId) throws Exception {
        DMUpgradeInfo dmUpgradeInfo = dmUpgradeInfoMap.get(taskId);
        int retryCurrentCount = 0;
        // Allows retryCount + 1 attempts; with the default 7, the waits before each attempt are 0,
        // 2, 4, 8, 16, 32, 64 and 128 seconds, and an error still present after the last attempt
        // is written as it stands.
        while (retryCurrentCount <= retryCount) {
            long retryInterval = getRetryInterval(retryCurrentCount);
            if (retryInterval > 0) {
                LOGGER.info(String.format(ResManager.loadKDString("当前已重试%1$s次，等待%2$s秒后重试", "UpgradeStatusExecutor_7", "bos-mc-upgrade", new Object[0]), retryCurrentCount, retryInterval));
            }
            // A wait of zero returns at once unless interrupt has already fired, so the first
            // attempt is immediate; later waits act as the backoff sleep, which interrupt ends
            // early.
            boolean await = currentRunDmCdl.await(retryInterval, TimeUnit.SECONDS);
            if (await) {
                // 中断
                LOGGER.info("taskId: {} was interrupt.", taskId);
                dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.TERMINATED);

                // 手动中断，取消重试，直接更新状态
                return updateStatus2DB(dmUpgradeInfo);
            }
            JSONObject info = get4Cosmic(taskId);
            // status
            dmUpgradeInfo.setDmStatusEnum(info.getString("status"));

            // warn
            Boolean warn = info.getBoolean("warn");

            // Checked before the error branch, so a timed-out task becomes TIMEOUT even when the
            // poll itself failed.
            if (dmUpgradeInfo.isTimeout()) {
                // 已超时则置为超时状态，不再重试
                dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.TIMEOUT);
                break;
            }

            // 异常时重试
            if (DMStatusEnum.ERROR == dmUpgradeInfo.getDmStatusEnum() && !isStopExecute()) {
                LOGGER.info(String.format(ResManager.loadKDString("获取状态失败，返回日志数据：%s", "UpgradeStatusExecutor_8", "bos-mc-upgrade", new Object[0]), info.get("logs")));
                retryCurrentCount++;
            } else {
                // 其他状态则不重试
                if (DMStatusEnum.SUCCESS == dmUpgradeInfo.getDmStatusEnum() && Objects.nonNull(warn) && warn) {
                    dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.WARN);
                }
                break;
            }
        }

        // 更新至数据库
        return updateStatus2DB(dmUpgradeInfo);
    }

    /**
     * 获取升级状态
     */
    private JSONObject get4Cosmic(String taskIdString) {
        // Starts empty so that, on any failure, the catch block can still return an object
        // carrying an error status and log text.
        JSONObject res = new JSONObject();

        String api = getApi(taskIdString);
        String json = "";

        try {
            // Request timeout is 5000 ms.
            json = HttpsHelper.get(api, getHeaders(), 5000, 0);
            LOGGER.info(String.format(ResManager.loadKDString("升级ID[%1$s]返回数据：%2$s", "UpgradeStatusExecutor_9", "bos-mc-upgrade", new Object[0]), taskIdString, json));
            if (StringUtils.isEmpty(json)) {
                throw new Exception(ResManager.loadKDString("请求返回数据为空", "UpgradeStatusExecutor_10", "bos-mc-upgrade", new Object[0]));
            }
            JSONObject resp = MserviceApiUtil.getJsonObject(json);
            // resp.success
            Boolean success = resp.getBoolean("success");
            // A missing or false success flag is treated the same as a transport failure.
            if (Objects.isNull(success) || !success) {
                throw new Exception(String.format(ResManager.loadKDString("请求返回异常：%s。", "UpgradeStatusExecutor_11", "bos-mc-upgrade", new Object[0]), resp));
            }

            // resp.data
            res = MserviceApiUtil.getJsonObject(resp.getString("data"));
            // res.taskid
            res.put("taskid", taskIdString);
        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error("get4Cosmic, taskId:{}: response:{}, details:{}", taskIdString, json, details);
            // Falls back to the full stack trace when the exception carries no message.
            String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
            // 发生异常视为error状态
            DMStatusEnum error = DMStatusEnum.ERROR;
            // cosmic标准状态
            res.put("status", error.getCosmicStatus());

            res.put("logs", String.format(ResManager.loadKDString("%1$s：%2$s\n当前API：%3$s", "UpgradeStatusExecutor_12", "bos-mc-upgrade", new Object[0]), error.getDesc(), msg, api));
        }

        return res;
    }

    @Override
    public void run() {
        // Without access parameters no request can be built, so run fails before polling anything.
        if (StringUtils.isAnyEmpty(mserviceUrl, accessToken, tenantNumber)) {
            loggerHelper.error(ResManager.loadKDString("轮询触发器执行中断：未设置苍穹访问参数(setMServiceUrlAndToken)", "UpgradeStatusExecutor_13", "bos-mc-upgrade", new Object[0]));
            throw new UpdateException(ResManager.loadKDString("轮询触发器执行中断：未设置苍穹访问参数(setMServiceUrlAndToken)", "UpgradeStatusExecutor_13", "bos-mc-upgrade", new Object[0]));
        }

        // This local shadows the field and is refreshed only after a full pass, so a stop takes
        // effect once the current pass has finished.
        boolean stopExecute = false;
        Set<String> taskIds = new HashSet<>();
        while (!stopExecute) {
            taskIds.clear();
            // Iterating a copy lets removeTaskId change the pool during the pass.
            taskIds.addAll(getTaskIds());
            for (String taskId : taskIds) {
                try {
                    // Only tasks that reach a final state are removed and counted; others stay
                    // pooled for the next pass.
                    if (statusRetry(taskId)) {
                        removeTaskId(taskId);
                        currentFinishedIds.add(taskId);
                    }
                } catch (Exception e) {
                    // A failure on one task is logged and the pass continues with the others; the
                    // task stays pooled.
                    loggerHelper.error(String.format(ResManager.loadKDString("数据中心轮询触发器升级状态[taskId：%1$s]异常: %2$s", "UpgradeStatusExecutor_14", "bos-mc-upgrade", new Object[0]), taskId, e.getMessage()));
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }

            // 当前阶段任务全部完成时释放latch
            if (currentFinishedIds.size() >= currentDmCount && Objects.nonNull(countDownLatch)) {
                countDownLatch.countDown();
            }
            stopExecute = isStopExecute();

            // 升级已解锁时不再等待
            if (interval > 0 && !upgradeStatus.isUnlock()) {
                try {
                    // 轮询间隔
                    Thread.sleep(interval);
                } catch (Exception e) {
                    loggerHelper.error(String.format(ResManager.loadKDString("数据中心轮询触发器轮询休眠异常: %s", "UpgradeStatusExecutor_15", "bos-mc-upgrade", new Object[0]), e.getMessage()));
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }

        // 轮询结束时释放latch
        if (Objects.nonNull(countDownLatch)) {
            // Released again so a waiting caller is not left blocked when polling stops before the
            // stage completes.
            countDownLatch.countDown();
        }

        // 仅处理仍在任务池中的未完成任务
        taskIds.clear();
        // Only ids that never reached a final state remain in the pool at this point.
        taskIds.addAll(getTaskIds());

        // 未完成的任务改为终止或失败状态
        if (!taskIds.isEmpty()) {
            // An unlocked upgrade marks leftover tasks TERMINATED; otherwise they are marked
            // FAILURE.
            DMStatusEnum dmStatusEnum = upgradeStatus.isUnlock() ? DMStatusEnum.TERMINATED : DMStatusEnum.FAILURE;
            LOGGER.info(String.format(ResManager.loadKDString("未完成dm数：%1$s，即将全部更新为%2$s状态", "UpgradeStatusExecutor_17", "bos-mc-upgrade", new Object[0])
                    , taskIds.size(), dmStatusEnum.getLabel()));
            for (String taskId : taskIds) {
                DMUpgradeInfo dmUpgradeInfo = dmUpgradeInfoMap.get(taskId);
                dmUpgradeInfo.setDmStatusEnum(dmStatusEnum);
                updateStatus2DB(dmUpgradeInfo);
            }
        }
    }

    /**
     * 更新升级状态至数据库
     *
     * @param dmUpgradeInfo 分库升级信息
     * @return 状态为终态时返回true
     */
    private boolean updateStatus2DB(DMUpgradeInfo dmUpgradeInfo) {
        // 未开启忽略升级异常时，异常状态设置为非最终状态，重试时能继续获取状态，并更新到数据库中
        if (dmUpgradeInfo.getDmStatusEnum() == DMStatusEnum.ERROR && !dmUpgradeInfo.isTimeout() && !this.ignoreSegFailed) {
            dmUpgradeInfo.setDmStatusEnum(DMStatusEnum.RUNNING);
        }

        // Every status is persisted, including non-final ones, so progress stays visible while
        // polling goes on.
        UpgradeApiUtils.updateStatus(dmUpgradeInfo);

        // 更新主状态
        if (dmUpgradeInfo.getDmStatusEnum().getUltimate()) {
            // The main upgrade status is recomputed only when this task has reached a final state.
            UpdateService.updateStatusByDmProgress(MainUpgradeContext.get().upgradeStatus());
        }

        // True means the task reached a final state and is removed from the pool by run().
        return dmUpgradeInfo.getDmStatusEnum().getUltimate();
    }

    /**
     * 重试间隔为2^n秒，首次请求立即执行。
     *
     * @param currentRetryCount 当前已重试次数
     * @return 返回每次重试时间，s
     */
    private static long getRetryInterval(int currentRetryCount) {
        // Example: after 1 retry the wait is 2 seconds and after 3 retries it is 8 seconds.
        return currentRetryCount == 0 ? 0L : (long) Math.pow(2d, currentRetryCount);
    }

}
