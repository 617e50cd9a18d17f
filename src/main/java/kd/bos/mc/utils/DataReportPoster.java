/*
 * Posts upgrade report JSON to the URL in the cluster setting mc.datareport.url. The URL is cached
 * per environment in a static concurrent map: setAvailable refreshes or clears the entry, and post
 * reads it, looking the setting up again on a miss. An IOException during the request is only
 * logged.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * 升级数据上报：把报告JSON以POST发送到集群高级配置 mc.datareport.url 指定的接收地址
 */
public class DataReportPoster {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataReportPoster.class);

    public static final String KEY_REPORT_URL = "mc.datareport.url";

    private static final int TIMEOUT = 10 * 1000;

    /**
     * Keyed by environment id. Once an entry exists, post keeps using it until setAvailable runs
     * again, so a changed setting is not picked up before then.
     */
    private static final Map<Long, String> REPORT_URLS = new ConcurrentHashMap<>();

    private DataReportPoster() {
    }

    /**
     * 读取并记住环境的上报地址
     *
     * @return 配置了上报地址时为true
     */
    public static boolean setAvailable(long envId) {
        String url = EnvironmentService.getClusterAdvanceCfg(envId, KEY_REPORT_URL);
        // A blank or whitespace URL counts as unset and also removes any cached entry, so later
        // posts skip.
        if (url == null || url.trim().isEmpty()) {
            REPORT_URLS.remove(envId);
            return false;
        }
        REPORT_URLS.put(envId, url.trim());
        return true;
    }

    /**
     * 发送报告；未配置地址时不发送，失败只记录日志
     */
    public static void post(long envId, String json) {
        String url = REPORT_URLS.get(envId);
        // On a miss the setting is read again, so an environment with no URL reads its
        // configuration on every post.
        if (url == null && setAvailable(envId)) {
            url = REPORT_URLS.get(envId);
        }
        if (url == null) {
            LOGGER.info("data report url of env {} not configured, report skipped", envId);
            return;
        }
        HttpPost post = new HttpPost(url);
        // Connect and socket timeouts are both 10 000 ms, which limits how long a slow receiver
        // can block the calling thread.
        post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            // The body is logged whatever the status code, so a non-2xx answer is not treated as a
            // failure.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            LOGGER.info("data report to {} answered {}: {}", url, response.getStatusLine().getStatusCode(), body);
        } catch (IOException e) {
            LOGGER.error("data report to {} failed: {}", url, e.getMessage());
        }
    }
}
