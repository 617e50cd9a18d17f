/*
 * Runs the after-upgrade metadata rebuild for one data center on a pool thread and waits for its
 * outcome by polling. call first restores the parent thread's request context. beforePoll then
 * gets an access token, starts the rebuild and records its task id. The loop waits 25 to 29
 * seconds, checks the stop latch and the time limit, and asks doPoll for the current status until
 * it is no longer RUNNING. afterPoll logs the final rebuild log, and the last polled status
 * decides the RebuildResponse. Any exception, a stop through interrupt included, is logged and
 * turned into an ERROR response instead of being thrown.
 */
package kd.bos.mc.upgrade.pojo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.upgrade.UpgradeApiUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.enums.RebuildResponseStatusEnum;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

public class AfterDCPoll implements Callable<RebuildResponse> {

    private String tenantAlias;

    private String mserviceUrl;

    private String dcName;

    private String dcId;

    private String updateId;

    private String ver;

    private String isv;

    private String appGroup;

    /**
     * Parsed from the info map: a missing entry counts as false, and any text other than "true"
     * (case ignored) also gives false.
     */
    private boolean allAppGray;

    /**
     * Set by beforePoll and reused by doPoll and afterPoll, so both of those depend on beforePoll
     * having got this far.
     */
    private String accessToken;

    // 父线程的上下文
    private RequestContext rc;

    private UpgradeLogger upgradeLogger;

    /**
     * Holds the task id, start time and timeout. The timeout is in milliseconds, since call
     * converts it to minutes with TimeUnit.MILLISECONDS.
     */
    private RebuildMetaTask rebuildMetaTask;

    // 本次task是否结束循环，用于中断轮询
    private final CountDownLatch currentRunCdl = new CountDownLatch(1);

    // 最后一次轮询到的重建状态
    private int status;

    /**
     * Only copies the info entries and builds the task holder with the given timeout; nothing is
     * contacted until call runs.
     */
    public AfterDCPoll(RequestContext rc,
                       Map<String, String> info,
                       UpgradeLogger upgradeLogger, long timeout) {
        init(info);
        this.upgradeLogger = upgradeLogger;
        this.rc = rc;
        this.rebuildMetaTask = new RebuildMetaTask(timeout);
    }

    /**
     * A missing key leaves its field null; only allAppGray has a default.
     */
    private void init(Map<String, String> info) {
        this.tenantAlias = info.get("tenantAlias");
        this.mserviceUrl = info.get("mserviceUrl");
        this.dcName = info.get("dcName");
        this.dcId = info.get("dcId");
        this.updateId = info.get("updateId");
        this.ver = info.get("ver");
        this.isv = info.get("isv");
        this.appGroup = info.get("appGroup");
        this.allAppGray = Boolean.parseBoolean(info.getOrDefault("allAppGray", "false"));
    }

    public String getDcId() {
        return dcId;
    }

    public String getUpdateId() {
        return updateId;
    }

    /**
     * 结束数据中心轮询任务
     */
    public void interrupt() {
        // The latch starts at one, so this single countDown makes the pending await in call return
        // true and the run ends with an error. Later calls have no effect. A call made before call
        // starts stops it at its first wait, after beforePoll has already requested the rebuild.
        currentRunCdl.countDown();
    }

    private void beforePoll() throws Exception {
        rebuildMetaTask.setStartTime(new Date());
        // 获取token
        String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, dcId, false);
        // The token goes into the field only after this request returns, so if the request throws,
        // the field stays unset and call reports an error.
        String resp = UpgradeApiUtils.afterDCUpgrade(tenantAlias, mserviceUrl, accessToken
                , updateId, ver, isv, appGroup, allAppGray);
        // 保存token
        this.accessToken = accessToken;
        // Starts empty so the error message can still show it when the log fetch never ran.
        String log = "";
        try {
            // If the task id cannot be parsed, the error is logged and rethrown so no polling
            // takes place.
            rebuildMetaTask.setTaskId(UpgradeUtil.parseBADCUpgradeTaskId(resp));
            log = UpgradeApiUtils.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken
                    , rebuildMetaTask.getTaskId(), 0L);
            // 数据中心开始重建
            upgradeLogger.info(String.format(ResManager.loadKDString("数据中心 %1$s 正在重建，当前taskId %2$s 等待重建结果返回:%n%3$s"
                    , "FlowControl_45", "bos-mc-upgrade")
                    , dcName, rebuildMetaTask.getTaskId(), formatRespLog(log)));
        } catch (Exception e) {
            upgradeLogger.error(String.format(ResManager.loadKDString("获取重建任务id异常，调用返回结果resp -> %1$s, log -> %2$s \n%3$s"
                    , "FlowControl_46", "bos-mc-upgrade")
                    , resp, log, ExceptionUtils.getExceptionStackTraceMessage(e)));
            // If a task id was parsed but the first log fetch failed, the error is only logged and
            // polling goes on.
            if (rebuildMetaTask.getTaskId() == null) {
                throw e;
            }
        }
    }

    private void afterPoll() throws Exception {
        String log = UpgradeApiUtils.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken
                , rebuildMetaTask.getTaskId(), 0L);
        String s = formatRespLog(log);
        // A log longer than 16383 characters is cut to its first 10000 plus " ...". For example, a
        // 20000-character log becomes 10004 characters, while one of exactly 16383 is kept whole.
        if (s.length() > 16383) {
            s = s.substring(0, 10000) + " ...";
        }
        upgradeLogger.info(String.format(ResManager.loadKDString("数据中心 %1$s 重建结果:%n%2$s%n", "FlowControl_47", "bos-mc-upgrade")
                , dcName, s));
        Thread.sleep(2000);
    }

    /**
     * @return true轮询到结果，方法结束，false未轮询到结果
     */
    private boolean doPoll() throws Exception {
        String resp = "";
        // Up to five attempts per round. A reply whose success flag is false goes straight to the
        // next attempt with no pause, and five such replies return false, so call just waits and
        // polls again. A missing success flag fails on unboxing and counts as an exception.
        for (int i = 0; i < 5; i++) {
            try {
                resp = UpgradeApiUtils.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken
                        , rebuildMetaTask.getTaskId(), 0L);
                // 解析resp
                JSONObject respObj = JSON.parseObject(resp);
                if (!respObj.getBoolean("success")) {
                    continue;
                }
                String data = respObj.getString("data");
                // Kept in the field so call can build its response from the last status read.
                status = parseDataStatus(data);
                // Any status other than RUNNING, failures included, ends polling; call then
                // compares it with the SUCCESS code.
                if (Integer.valueOf(RebuildResponseStatusEnum.RUNNING.getCode()).equals(status)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                upgradeLogger.error(String.format(ResManager.loadKDString("数据中心 %1$s 轮询异常 :%2$s%3$s%nexception:%4$s"
                        , "FlowControl_48", "bos-mc-upgrade")
                        , dcName, resp, "\n", ExceptionUtils.getExceptionStackTraceMessage(e)));
                // Only the fifth exception is rethrown, which makes call report ERROR. The earlier
                // ones each wait five seconds, so one round can add up to 20 seconds of pauses.
                if (i == 4) {
                    // 五次轮询异常后结束轮询
                    throw e;
                }
                // 轮询异常后等5秒再重试
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag before rethrowing so the pool thread still sees
                    // it.
                    Thread.currentThread().interrupt();
                    throw e1;
                }
            }
        }
        return false;
    }

    private int parseDataStatus(String data) {
        JSONObject dataObj = JSON.parseObject(data);
        // A data object without a status gives a null Integer that fails on unboxing, and doPoll
        // treats that like any other attempt error.
        return dataObj.getInteger("status");
    }

    /**
     * Returns the data.logs text of a successful reply. A reply flagged unsuccessful, or one that
     * fails to parse, is returned as its raw text, and a parse failure is also logged.
     */
    private String formatRespLog(String resp) {
        try {
            JSONObject jsonObject = MserviceApiUtil.getJsonObject(resp);
            if (!jsonObject.getBoolean("success")) {
                return resp;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            return data.getString("logs");
        } catch (Exception e) {
            upgradeLogger.error(String.format(ResManager.loadKDString("解析返回结果异常，返回内容[%1$s] \n%2$s", "FlowControl_49", "bos-mc-upgrade")
                    , resp, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        return resp;
    }

    @Override
    public RebuildResponse call() {

        // 在子线程上恢复父线程上下文
        RequestContextCreator.restoreForThreadPool(rc);
        SecureRandom random = new SecureRandom();

        try {
            beforePoll();
            while (true) {
                boolean currentRunEnd;
                // 随机间隔[25~30)s轮询
                currentRunEnd = this.currentRunCdl.await(random.nextInt(5) + 25, TimeUnit.SECONDS);
                // true means interrupt was called; false means the wait ran its full time and
                // polling continues.
                if (currentRunEnd) {
                    throw new InterruptedException(String.format(ResManager.loadKDString("升级终止，数据中心 %s 中断获取重建状态。", "FlowControl_50", "bos-mc-upgrade"), dcName));
                }
                // 判断是否超过最大等待时间
                if (rebuildMetaTask.isTimeout()) {
                    // Checked after each wait and before each poll, so the limit can be passed by
                    // up to one wait plus one poll round.
                    throw new InterruptedException(String.format(ResManager.loadKDString("获取重建状态失败，超过最大等待时间 %d 分钟。", "FlowControl_51", "bos-mc-upgrade")
                            , TimeUnit.MILLISECONDS.toMinutes(rebuildMetaTask.getTimeout())));
                }
                if (doPoll()) {
                    // poll结束
                    break;
                }
            }
            // Reached only after doPoll read a status other than RUNNING.
            afterPoll();
        } catch (Exception e) {
            upgradeLogger.error(String.format(ResManager.loadKDString("元数据重建异常： 数据中心 %1$s \n%2$s"
                    , "FlowControl_53", "bos-mc-upgrade")
                    , dcName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            // Only a failed response carries dcName; the success response leaves it null.
            return new RebuildResponse(this.dcName
                    , RebuildResponseStatusEnum.ERROR.getCode()
                    , ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // status is an int, so it is compared as decimal text with the SUCCESS code.
        if (!RebuildResponseStatusEnum.SUCCESS.getCode().equals(String.valueOf(status))) {
            return new RebuildResponse(dcName, String.valueOf(status), "failed");
        }
        return new RebuildResponse(RebuildResponseStatusEnum.SUCCESS.getCode(), "success");
    }
}
