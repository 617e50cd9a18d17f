/*
 * Builds and sends upgrade, status and before/after deploy requests to an mservice endpoint, and
 * keeps the per-data-center rows of mc_datacenter_update_log in step with the results. URLs put a
 * type code (u for upgrade, s for status) and a hand-built JSON string into the query, URL-encoded
 * as UTF-8. The log helpers share one rule: appendLog builds the log text, and the row's version
 * field holds the remote task id and userid holds the remote log id. hasSqlErrorInDCUpgreadeLog
 * reads those two fields back to query status per failed row.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.mode.DM;
import kd.bos.mc.service.DatacenterUpdateLogService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.pojo.DMUpgradeInfo;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;

public class UpgradeApiUtils {
    // mservice 升级接口
    public static final String UPGRADE_API = "api/mc/deploy/doDeploy.do?";

    // mservice 升级前部署接口
    private static final String BEFORE_DC_UPGRADE = "api/mc/deploy/beforeDeploy.do?";
    // mservice 升级后部署接口
    private static final String AFTER_DC_UPGRADE = "api/mc/deploy/afterDeploy.do?";

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeApiUtils.class);

    /**
     * Returns the response's data object plus the traceId of the call; an empty body, a success
     * value other than the string "true", or a parse failure all become a KDException with error
     * code 609 that carries the message.
     */
    public static JSONObject excuteUprade(Invocation invocation, DM dm, boolean isUnzip, DCUpgradeParam dcUpgradeParam) throws Exception {
        LOGGER.info("execute dm upgrade, mserviceUrl:{}, tenantAlias:{}", invocation.getMserviceUrl(), invocation.getTenantAlias());
        String url = genUpgradeUrl(invocation, dcUpgradeParam, dm, isUnzip);
        Map<String, String> headerMap = MserviceApiUtil.getMserviceHeaders(invocation.getAccessToken(), invocation.getTenantAlias());
        LOGGER.info(String.format("upgrade DM url: %s", url));
        // Called before the try block, so errors from the request itself propagate as they are and
        // are not wrapped into the 609 error.
        Map<String, String> respMap = MserviceApiUtil.getUpgradeResp(url, headerMap);
        String traceId = respMap.get("traceId");
        String resp = respMap.get("resp");
        try {
            LOGGER.info(String.format("upgrade DM content: %s", resp));
            if (StringUtils.isEmpty(resp)) {
                throw new Exception(ResManager.loadKDString("接口返回数据为空！", "UpgradeApiUtils_0", "bos-mc-upgrade", new Object[0]));
            }
            JSONObject respJSONObject = MserviceApiUtil.getJsonObject(resp);

            String isSuccess = respJSONObject.getString("success");
            if (!"true".equals(isSuccess)) {
                throw new Exception(String.format(ResManager.loadKDString("接口返回异常：%s", "UpgradeApiUtils_1", "bos-mc-upgrade", new Object[0]), resp));
            }
            JSONObject dataJSONObject = JSON.parseObject(respJSONObject.getString("data"));
            // The traceId comes from the response map, not from the body, so it is added to the
            // data object for callers.
            dataJSONObject.put("traceId", traceId);

            return dataJSONObject;
        } catch (Exception ex) {
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("mservice执行升级出错: %s", "UpgradeApiUtils_2", "bos-mc-upgrade", new Object[0]), ex.getMessage())));
        }
    }

    // 升级中心发起用户端升级请求
    private static String genUpgradeUrl(Invocation invocation, DCUpgradeParam dcUpgradeParam, DM dm, boolean isUnzip) throws UnsupportedEncodingException {
        // type : u(升级) s（升级状态）
        String type = "u";
        // Only the JSON value after params= is URL-encoded; the type=u prefix is left as it is.
        String params = "type=" + type + "&params=";
        String paramsParam = genSendParams(dcUpgradeParam, dm, isUnzip, invocation.getDataCenterId());
        String urlEncodeParams = URLEncoder.encode(paramsParam, StandardCharsets.UTF_8.name());
        return invocation.getMserviceUrl() + UPGRADE_API + params + urlEncodeParams;
    }

    /**
     * Returns a JSON object as text in which every value but vercaption is quoted, so booleans and
     * the category number travel as strings such as "true".
     */
    private static String genSendParams(DCUpgradeParam dcUpgradeParam, DM dm, boolean isUnzip, long dataCenterId) {
        String appendParam = StringUtils.getEmpty();
        // For a gray upgrade the appGroup pair, with its trailing comma, goes in front of dmurl;
        // otherwise nothing is added.
        if (dcUpgradeParam.isGrayUpgrade()) {
            appendParam = String.format("\"%s\":\"%s\",", "appGroup", dcUpgradeParam.getAppGroup());
        }
        // vercaption is a nested object keyed by "starry" and by the product number, each mapped
        // to a display name.
        String verCaption = "{\"starry\":\"" + dm.getStarryDisplayName() + "\",\"" + dm.getProductNumber() + "\":\"" + dm.getDisplayName() + "\"}";
        // The uid joins env id, update id and data center id with underscores, e.g. 5, 7 and 9
        // give "5_7_9", and is sent Base64-encoded.
        String uid = dcUpgradeParam.getEnvId() + "_" + dcUpgradeParam.getUpdateId() + "_" + dataCenterId;
        return "{" + appendParam +
                "\"dmurl\":\"" + dm.getDmUrl() +
                "\",\"uid\":\"" + Base64.getEncoder().encodeToString(uid.getBytes(StandardCharsets.UTF_8)) +
                "\",\"ver\":\"" + dm.getProductVersion() +
                "\",\"productNumber\":\"" + dm.getProductNumber() +
                "\",\"productName\":\"" + dm.getProductName() +
                "\",\"isv\":\"" + dm.getIsv() +
                "\",\"md5\":\"" + dm.getSecret() +
                "\",\"unzip\":\"" + isUnzip +
                "\",\"category\":\"" + dcUpgradeParam.getUpgradeModel().getIntValue() +
                "\",\"bigTablePack\":\"" + dcUpgradeParam.isBigTablePack() +
                "\",\"language\":\"" + dm.getLanguage() +
                "\",\"vercaption\":" + verCaption + "}";
    }

    /**
     * Does nothing when the task id is empty or no log row matches the log id; otherwise appends
     * msg and stores task id, state and start time.
     */
    public static void updateTaskId(DMUpgradeInfo dmUpgradeInfo, DMStatusEnum dmStatusEnum, String msg) {
        LOGGER.info(String.format("update taskId...logId: %s", dmUpgradeInfo.getLogId()));
        if (StringUtils.isEmpty(dmUpgradeInfo.getTaskId())) return;
        DynamicObject log = BusinessDataServiceHelper.loadSingle("mc_datacenter_update_log", "log,version,state,starttime",
                new QFilter[]{
                        new QFilter("id", "=", dmUpgradeInfo.getLogId())
                });
        if (Objects.isNull(log)) return;
        appendLog(log, msg);
        // The remote task id is kept in the version field, which hasSqlErrorInDCUpgreadeLog later
        // reads back as taskId.
        log.set("version", dmUpgradeInfo.getTaskId());
        log.set("state", dmStatusEnum.name());
        log.set("starttime", dmUpgradeInfo.getStartTime());

        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public static void updateStatus(DMUpgradeInfo dmUpgradeInfo) {
        DMStatusEnum dmStatusEnum = dmUpgradeInfo.getDmStatusEnum();
        // The status description is used as the log message, and the end time as the finish time.
        UpgradeApiUtils.updateStatus(dmUpgradeInfo.getLogId(), dmStatusEnum, dmStatusEnum.getDesc(), dmUpgradeInfo.getEndTime(), null);
    }

    public static void updateStatus(long logId, DMStatusEnum dmStatusEnum, String msg) {
        // Passes no finish time and no script name, so an ultimate status gets the current time
        // and scriptname stays as it is.
        UpgradeApiUtils.updateStatus(logId, dmStatusEnum, msg, null, null);
    }

    /**
     * Appends msg and sets state; only statuses whose getUltimate is true also set finishtime
     * (finishTime, or now if null) and progress "100".
     */
    public static void updateStatus(long logId, DMStatusEnum dmStatusEnum, String msg, Date finishTime, String scriptName) {
        LOGGER.info(String.format("update status to %s...logId: %s", dmStatusEnum.name(), logId));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("mc_datacenter_update_log", "log,state,finishtime,progress,excutenumber,scriptname",
                new QFilter[]{
                        new QFilter("id", "=", logId)
                });
        if (Objects.isNull(log)) return;
        // An empty or null script name leaves the stored scriptname unchanged.
        if (Strings.isNotEmpty(scriptName))
            log.set("scriptname", scriptName);
        appendLog(log, msg);
        log.set("state", dmStatusEnum.name());
        if (dmStatusEnum.getUltimate()) {
            log.set("finishtime", Objects.isNull(finishTime) ? new Date() : finishTime);
            log.set("progress", "100");
        }

        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    // 将该次升级中运行中或等待中的日志更新为指定状态
    public static void updateDmStatus(long upgradeId, String msg, DMStatusEnum dmStatusEnum) {
        // Selects only rows of this execution number still in RUNNING or WAITING, so finished rows
        // keep their final state.
        String[] status = new String[]{DMStatusEnum.RUNNING.name(), DMStatusEnum.WAITING.name()};
        DynamicObject[] logs = BusinessDataServiceHelper.load("mc_datacenter_update_log",
                "log,state,excutenumber,finishtime",
                new QFilter[]{
                        new QFilter("excutenumber", "=", upgradeId)
                                .and(new QFilter("state", "in", status))
                });
        for (DynamicObject log : logs) {
            appendLog(log, msg);
            log.set("state", dmStatusEnum.name());
            // A finish time already written is kept; only rows without one get the current time.
            // Progress is not touched here.
            Object finishTime = log.get("finishtime");
            if (Objects.isNull(finishTime)) {
                log.set("finishtime", new Date());
            }
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * uplogId picks the row; logId is only a value to store in userid. An empty progress keeps the
     * stored progress.
     */
    public static void updateLog(long uplogId, String msg, String progress, long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle("mc_datacenter_update_log", "log,progress,userid",
                new QFilter[]{
                        new QFilter("id", "=", uplogId)
                });
        if (Objects.isNull(log)) return;
        appendLog(log, msg);
        if (StringUtils.isNotEmpty(progress))
            log.set("progress", progress);
        // userid 字段只在尚未记录时写入 logId
        long existLogId = log.getLong("userid");
        // For example, a row with userid 0 and logId 42 gets 42, while a row that already holds 42
        // keeps it even if a different logId arrives.
        if (0 == existLogId && 0 != logId)
            log.set("userid", logId);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Adds appendStr as a new line at the end of the log field; a null row or empty text changes
     * nothing.
     */
    public static void appendLog(DynamicObject log, String appendStr) {
        if (Objects.isNull(log) || StringUtils.isEmpty(appendStr)) return;
        String exist = log.getString("log");
        // Repeating the RUNNING description is skipped once the log already contains it, so
        // polling does not add the same line again.
        if (exist.contains(DMStatusEnum.RUNNING.getDesc()) && appendStr.equals(DMStatusEnum.RUNNING.getDesc()))
            return;
        if (appendStr.contains(ResManager.loadKDString("耗时", "UpgradeApiUtils_3", "bos-mc-upgrade", new Object[0]))) {
            // When the new text is an elapsed-time line, earlier elapsed-time lines matching the
            // pattern are removed first, e.g. "A\n<elapsed>12s\n" plus a 30s entry leaves only the
            // 30s line after "A".
            exist = exist.replaceAll(ResManager.loadKDString("当前升级已耗时：\\d+s\n", "UpgradeApiUtils_4", "bos-mc-upgrade", new Object[0]), "");
        }
        // Each entry ends with a newline, which the elapsed-time pattern above relies on to match
        // whole lines.
        if (!appendStr.endsWith("\n")) {
            appendStr += "\n";
        }
        log.set("log", exist + appendStr);
    }

    /**
     * Queries status through the deployMC service of MQDeployService rather than over HTTP; on any
     * failure it returns status "3" with an error text in logs and no taskid.
     */
    public static JSONObject getUpgradeStatus(String type, String taskid, String logid) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("params", new HashMap<String, Object>() {{
            put("taskid", taskid);
            put("logid", logid);
        }});
        JSONObject res = new JSONObject();
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", new Object[]{params});
            LOGGER.info(String.format("upgrade DM content:%s", JSON.toJSONString(result)));
            if (Objects.isNull(result)) {
                throw new Exception(ResManager.loadKDString("返回数据为空。", "UpgradeApiUtils_5", "bos-mc-upgrade", new Object[0]));
            }
            JSONObject resp = new JSONObject(result);
            // The success value is cast straight to boolean, so a missing or non-boolean value
            // throws and ends in the status "3" result.
            boolean isSuccess = (boolean) resp.get("success");
            if (!isSuccess) {
                throw new Exception(String.format(ResManager.loadKDString("返回异常信息:%s", "UpgradeApiUtils_6", "bos-mc-upgrade", new Object[0]), resp.get("message")));
            }

            // The data map becomes the result, and the queried taskid is added to it.
            res = new JSONObject(resp.getObject("data", Map.class));
            res.put("taskid", taskid);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // The error text ends with the request parameters as JSON, for tracing which task and
            // log id failed.
            String logs = String.format(ResManager.loadKDString("获取苍穹日志失败:%1$s当前参数：", "UpgradeApiUtils_7", "bos-mc-upgrade", new Object[0]), e.getMessage() + "\n") + new JSONObject(params).toJSONString();
            res.put("status", "3");
            res.put("logs", logs);
        }
        return res;
    }

    /**
     * type: u(升级) s（升级状态）
     */
    public static JSONObject getUpgradeStatus(String type, String taskid, String logid, Invocation invocation) throws Exception {
        // The type is passed through, and the Invocation supplies URL, token and tenant alias.
        return getUpgradeStatus(type, invocation.getMserviceUrl(), invocation.getAccessToken(), taskid, logid, invocation.getTenantAlias());
    }

    /**
     * Sends a GET to the same doDeploy path as UPGRADE_API; on failure it returns status "-1" with
     * logs naming the error and the full API URL, rather than throwing.
     */
    public static JSONObject getUpgradeStatus(String type, String mserviceUrl, String accessToken, String taskid, String logid, String tenantNumber) throws Exception {
        String params = "type=" + type + "&params=";
        String paramValue = "{\"taskid\":\"" + taskid + "\",\"logid\":\"" + logid + "\"}";
        String api = mserviceUrl + "api/mc/deploy/doDeploy.do?" + params + URLEncoder.encode(paramValue, StandardCharsets.UTF_8.name());
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("accessToken", accessToken);
        // The token is sent under both header spellings, accessToken and access_token.
        headerMap.put("access_token", accessToken);
        headerMap.put("tenantAlias", tenantNumber);
        JSONObject res = new JSONObject();
        try {
            LOGGER.info(String.format("urlSb = %s", api));
            String json = HttpsHelper.get(api, headerMap);
            // Line breaks are stripped so the whole response fits on one log line.
            LOGGER.info(String.format("urlResponse = %s", json.replaceAll("[\r\n]", StringUtils.getEmpty())));
            if (StringUtils.isEmpty(json)) {
                throw new Exception(ResManager.loadKDString("返回数据为空。", "UpgradeApiUtils_5", "bos-mc-upgrade", new Object[0]));
            }
            JSONObject resp = MserviceApiUtil.getJsonObject(json);

            if (Objects.isNull(resp)) {
                throw new Exception(String.format(ResManager.loadKDString("返回数据转换JSON格式异常：%s", "UpgradeApiUtils_9", "bos-mc-upgrade", new Object[0]), json));
            }
            String isSuccess = resp.getString("success");
            if (!"true".equals(isSuccess)) {
                throw new Exception(String.format(ResManager.loadKDString("返回异常信息：%s", "UpgradeApiUtils_10", "bos-mc-upgrade", new Object[0]), resp));
            }

            res = MserviceApiUtil.getJsonObject(resp.getString("data"));
            res.put("taskid", taskid);
        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(details);
            // An empty exception message is replaced by the stack trace text, so logs is never
            // left without a cause.
            String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
            String logs = String.format(ResManager.loadKDString("获取苍穹日志失败:%1$s当前API：%2$s", "UpgradeApiUtils_8", "bos-mc-upgrade", new Object[0]), msg + "\n", api);
            // "-1" marks a failed query; hasSqlErrorInDCUpgreadeLog skips results with this
            // status.
            res.put("status", "-1");
            res.put("logs", logs);
        }
        return res;
    }

    public static String beforeDCUpgrade(Invocation invocation, String pkName, String ver, String isv, String appGroup, boolean allAppGray) throws IOException {
        return getDCUpgradeResponse(invocation.getTenantAlias(), invocation.getMserviceUrl(), invocation.getAccessToken(), pkName, ver, isv, BEFORE_DC_UPGRADE, appGroup, allAppGray);
    }

    public static String afterDCUpgrade(String tenantAlias, String mserviceUrl, String accessToken, String pkName, String ver, String isv, String appGroup, boolean allAppGray) throws IOException {
        return getDCUpgradeResponse(tenantAlias, mserviceUrl, accessToken, pkName, ver, isv, AFTER_DC_UPGRADE, appGroup, allAppGray);
    }

    /**
     * Returns the raw response text of the before/after deploy call, always with type=u; api
     * chooses which of the two endpoints is hit.
     */
    private static String getDCUpgradeResponse(String tenantAlias, String mserviceUrl, String accessToken, String pkName, String ver, String isv, String api, String appGroup, boolean allAppGray) throws IOException {
        String url = mserviceUrl + api + "type=u&params=";
        String params = "{\"pkName\":\"" + pkName + "\",\"ver\":\"" + ver + "\",\"isv\":\"" + isv + "\"}";
        // appGroup and allAppGray are sent only when appGroup is non-empty; otherwise allAppGray
        // is ignored.
        if (StringUtils.isNotEmpty(appGroup)) {
            params = "{\"pkName\":\"" + pkName + "\",\"ver\":\"" + ver + "\",\"isv\":\"" + isv + "\",\"appGroup\":\"" + appGroup + "\",\"allAppGray\":\"" + allAppGray + "\"}";
        }
        Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(accessToken, tenantAlias);
        String encode = URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        LOGGER.info(String.format(ResManager.loadKDString("调用接口:%s", "UpgradeApiUtils_12", "bos-mc-upgrade", new Object[0]), url + encode));
        return HttpClientUtils.get(url + encode, headers, null, 15000, 15000);
    }

    public static String getBeforeDcUpgradeLog(String tenantAlias, String mserviceUrl, String accessToken, String taskId, Long logId) throws Exception {
        return getDCUpgradeLog(tenantAlias, mserviceUrl, BEFORE_DC_UPGRADE, accessToken, taskId, logId);
    }

    public static String getAfterDcUpgradeLog(String tenantAlias, String mserviceUrl, String accessToken, String taskId, Long logId) throws Exception {
        return getDCUpgradeLog(tenantAlias, mserviceUrl, AFTER_DC_UPGRADE, accessToken, taskId, logId);
    }

    private static String getDCUpgradeLog(String tenantAlias, String mserviceUrl, String api, String accessToken, String taskId, Long logId) throws Exception {
        Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(accessToken, tenantAlias);
        // Uses type=s on the same before/after endpoint to read the log of a task started with
        // type=u.
        String url = mserviceUrl + api + "type=s&params=";
        String params = "{\"taskid\": \"" + taskId + "\",\"logid\":\"" + logId + "\"}";
        String encode = URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        LOGGER.info(String.format(ResManager.loadKDString("调用接口:%s", "UpgradeApiUtils_12", "bos-mc-upgrade", new Object[0]), url + encode));
        return HttpsHelper.get(url + encode, headers);
    }

    /**
     * Returns true as soon as one failed row's remote log reports an SQL or deploy-script error;
     * rows whose lookup throws are logged and skipped.
     */
    public static boolean hasSqlErrorInDCUpgreadeLog(long updateId) {
        DynamicObjectCollection dynamicObjectCollection = DatacenterUpdateLogService.queryFailureDM(updateId);
        boolean isExistsSqlError = false;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long dcId = dynamicObject.getLong("datacenterid");
            String taskId = dynamicObject.getString("version");
            String logId = dynamicObject.getString("userid");
            try {
                Invocation invocation = MserviceApiUtil.getInvocationToken(dcId);
                JSONObject log = UpgradeApiUtils.getUpgradeStatus("s", taskId, logId, invocation);
                String status = log.getString("status");
                String strLogs = log.getString("logs");
                // Both a readable query result and a logs text containing one of the two error
                // markers are required.
                if (!"-1".equals(status)
                        && (strLogs.contains(ResManager.loadKDString("sql执行错误，错误信息", "UpgradeApiUtils_13", "bos-mc-upgrade", new Object[0]))
                        || strLogs.contains("deploy script error"))) {
                    isExistsSqlError = true;
                    break;
                }
            } catch (Exception e) {
                LOGGER.error("Exception in obtaining detailed log of data center DM upgrade.");
            }
        }
        return isExistsSqlError;
    }
}
