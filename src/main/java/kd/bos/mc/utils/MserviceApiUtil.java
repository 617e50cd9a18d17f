package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * 集群微服务接口（mserviceUrl，以"/"结尾）的调用工具。
 * 访问令牌：GET {mserviceUrl}api/mc/accessToken.do?params={"tenantAlias","accountId"}（URL编码），
 * 返回 {"success":true,"data":{"access_token":"..","expire_time":毫秒时间戳}}；令牌按地址、租户、数据中心缓存至过期前一分钟。
 */
public class MserviceApiUtil {

    private static final Logger LOGGER = LoggerBuilder.getLogger(MserviceApiUtil.class);

    public static final String ACCESS_TOKEN_API = "api/mc/accessToken.do";

    private static final int TIMEOUT = 30 * 1000;

    private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();

    private MserviceApiUtil() {
    }

    /**
     * 数据中心所在集群的微服务地址、租户别名与访问令牌
     */
    public static Invocation getInvocationToken(long dcId) {
        DynamicObject dc = QueryServiceHelper.queryOne(DataCenterService.ENTITY, "clusterid",
                new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)) {
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString(
                    "数据中心[%s]不存在。", "MserviceApiUtil_0", "bos-mc-upgrade"), dcId)));
        }
        String mserviceUrl = EnvironmentService.getMserviceUrl(dc.getLong("clusterid"));
        String tenantAlias = DataCenterService.getTenantNumByDCId(dcId);
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, String.valueOf(dcId), false);
        return new Invocation(mserviceUrl, accessToken, tenantAlias, dcId);
    }

    /**
     * 获取访问令牌，失败时抛出KDException
     *
     * @param refresh 为true时不使用缓存，总是向集群请求（可用于存活检测）
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String accountId, boolean refresh) {
        String key = mserviceUrl + "|" + tenantAlias + "|" + accountId;
        Token cached = TOKENS.get(key);
        if (!refresh && cached != null && cached.expireTime - 60 * 1000L > System.currentTimeMillis()) {
            return cached.value;
        }
        String api = mserviceUrl + ACCESS_TOKEN_API;
        try {
            JSONObject params = new JSONObject();
            params.put("tenantAlias", tenantAlias);
            params.put("accountId", accountId);
            String json = HttpsHelper.get(api + "?params=" + URLEncoder.encode(params.toJSONString(),
                    StandardCharsets.UTF_8.name()), new HashMap<>(0), TIMEOUT);
            JSONObject resp = getJsonObject(json);
            if (resp == null || !"true".equals(resp.getString("success"))) {
                throw new IOException(json);
            }
            JSONObject data = getJsonObject(resp.getString("data"));
            String token = data == null ? null : data.getString("access_token");
            if (token == null || token.isEmpty()) {
                throw new IOException(json);
            }
            long expire = data.getLongValue("expire_time");
            TOKENS.put(key, new Token(token, expire > 0 ? expire : System.currentTimeMillis() + 10 * 60 * 1000L));
            return token;
        } catch (IOException e) {
            TOKENS.remove(key);
            LOGGER.error("get access token from {} failed: {}", api, e.getMessage());
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString(
                    "获取访问令牌失败：%s", "MserviceApiUtil_1", "bos-mc-upgrade"), e.getMessage())));
        }
    }

    /**
     * 检查环境下各数据中心的集群服务可用（能取得访问令牌），不可用时抛出KDException
     */
    public static void checkCosmicIsAlive(long envId, String dataCenterIds) {
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        for (String dcId : dataCenterIds.split(",")) {
            if (dcId.trim().isEmpty()) {
                continue;
            }
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(dcId.trim()));
            getAccessToken(mserviceUrl, tenantAlias, dcId.trim(), true);
        }
    }

    public static Map<String, String> getMserviceHeaders(String accessToken, String tenantAlias) {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return headers;
    }

    /**
     * GET请求，返回 {"resp": 响应体, "traceId": 响应头traceId}
     */
    public static Map<String, String> getUpgradeResp(String url, Map<String, String> headers) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        headers.forEach(get::setHeader);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            Map<String, String> res = new HashMap<>(2);
            res.put("resp", response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            Header traceId = response.getFirstHeader("traceId");
            res.put("traceId", traceId == null ? null : traceId.getValue());
            return res;
        }
    }

    /**
     * 以JSON请求体调用 mserviceUrl + path，返回响应体
     */
    public static String postMservcieAPI(String mserviceUrl, String path, String accessToken, String tenantAlias,
                                         String json) throws IOException {
        HttpPost post = new HttpPost(mserviceUrl + path);
        post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        getMserviceHeaders(accessToken, tenantAlias).forEach(post::setHeader);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " " + body);
            }
            return body;
        }
    }

    /**
     * 解析JSON对象，不是JSON对象时返回null
     */
    public static JSONObject getJsonObject(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Object value = JSON.parse(json);
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (RuntimeException e) {
            LOGGER.warn("not a json object: {}", json);
            return null;
        }
    }

    private static final class Token {
        private final String value;
        private final long expireTime;

        private Token(String value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }
    }
}
