/*
 * Builds GET requests to the doDeploy.do endpoint of the service for releasing, stopping and
 * querying gray deployments, plus a POST that deletes gray apps. Each GET puts a small JSON params
 * object, URL-encoded as UTF-8, after a type value in the query string. It sends headers built
 * from the access token and the tenant alias. The synchronous variants take the connection values
 * as arguments and pass an explicit timeout. The asynchronous ones read those values from a
 * GrayResultPollingParam and use the helper overload without a timeout. Every method returns the
 * raw response text for the caller to parse.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.upgrade.pojo.GrayResultPollingParam;
import kd.bos.mc.utils.MserviceApiUtil;

/**
 * 常见灰度API
 */
public class GrayApiUtils {

    private static final String DELETE_GRAY_APP = "kapi/app/base/deleteGrayApp";


    /**
     * 执行灰度发布同步方式
     */
    public static String releaseGray(String mserviceUrl, String accessToken, String tenantAlias, String appGroup)
            throws Exception {
        // 5 * 60 * 1000 = 300000 milliseconds, so the call gets five minutes to answer.
        int timeout = 5 * 60 * 1000;
        String params = "{\"appGroup\":\"" + appGroup + "\"}";
        // For appGroup g00001 the params text {"appGroup":"g00001"} is encoded, so the query
        // becomes type=releaseGray&params=%7B%22appGroup%22%3A%22g00001%22%7D.
        String encodeParam = "type=releaseGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(accessToken, tenantAlias);
        // mserviceUrl is concatenated directly, so it must already end with a slash for the path
        // to be well formed.
        String url = mserviceUrl + "api/mc/deploy/doDeploy.do?" + encodeParam;

        return HttpsHelper.get(url, headers, timeout);
    }

    /**
     * 执行灰度发布异步方式
     */
    public static String asyncReleaseGray(GrayResultPollingParam pollingParam) throws Exception {
        {
            String params = "{\"appGroup\":\"" + pollingParam.getAppGroup() + "\"}";
            String encodeParam = "type=releaseGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
            Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(pollingParam.getAccessToken(), pollingParam.getTenantAlias());
            String url = pollingParam.getMserviceUrl() + "api/mc/deploy/doDeploy.do?" + encodeParam;

            // The response is expected to carry a task id, which AsyncGrayInvoker.getTaskId
            // extracts for later polling.
            return HttpsHelper.get(url, headers);
        }
    }

    /**
     * 执行终止灰度同步方式
     */
    public static String stopGray(String mserviceUrl, String accessToken, String tenantAlias, String appGroup)
            throws Exception {
        int timeout = 5 * 60 * 1000;
        String params = "{\"appGroup\":\"" + appGroup + "\"}";
        String encodeParam = "type=stopGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(accessToken, tenantAlias);
        String url = mserviceUrl + "api/mc/deploy/doDeploy.do?" + encodeParam;

        return HttpsHelper.get(url, headers, timeout);
    }

    /**
     * 执行终止灰度异步方式
     */
    public static String asyncStopGray(GrayResultPollingParam pollingParam) throws Exception {
        {
            String params = "{\"appGroup\":\"" + pollingParam.getAppGroup() + "\"}";
            String encodeParam = "type=stopGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
            Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(pollingParam.getAccessToken(), pollingParam.getTenantAlias());
            String url = pollingParam.getMserviceUrl() + "api/mc/deploy/doDeploy.do?" + encodeParam;

            return HttpsHelper.get(url, headers);
        }
    }


    /**
     * Sends type p with the stored task id and log id. getGrayStatusLog sends type s with the same
     * params.
     */
    public static String getGrayStatus(GrayResultPollingParam pollingParam) throws Exception {
        return getGrayStatus(pollingParam, "p");
    }

    public static String getGrayStatusLog(GrayResultPollingParam pollingParam) throws Exception {
        return getGrayStatus(pollingParam, "s");
    }


    private static String getGrayStatus(GrayResultPollingParam pollingParam, String type) throws Exception {
        // Both ids are read from the polling parameter, so they must be set on it before either
        // status call.
        String params = String.format("{\"taskid\":\"%s\", \"logid\":\"%s\"}", pollingParam.getTaskId(), pollingParam.getLogId());
        String encodeParam = String.format("type=%s&params=%s", type, URLEncoder.encode(params, StandardCharsets.UTF_8.name()));
        Map<String, String> headers = MserviceApiUtil.getMserviceHeaders(pollingParam.getAccessToken(), pollingParam.getTenantAlias());
        String url = pollingParam.getMserviceUrl() + "api/mc/deploy/doDeploy.do?" + encodeParam;
        return HttpsHelper.get(url, headers);
    }

    /**
     * 删除灰度应用
     */
    public static String deleteGrayApp(String mserviceUrl, String accessToken, String tenantAlias, String appIds,
                                       String appGroup) throws IOException {
        Map<String, String> body = new HashMap<>();
        body.put("appIds", appIds);
        body.put("appGroup", appGroup);
        // Unlike the GET calls, the values travel as a JSON body with the keys appIds and
        // appGroup. That body is posted to the kapi path in DELETE_GRAY_APP.
        return MserviceApiUtil.postMservcieAPI(mserviceUrl, DELETE_GRAY_APP, accessToken, tenantAlias,
                JSON.toJSONString(body));
    }


}
