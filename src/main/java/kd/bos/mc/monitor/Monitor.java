/*
 * Client for an environment's monitor service. getClusterInfo GETs api/cluster with a 10-second
 * timeout and unwraps the reply through data, which returns the data part of a successful JSON
 * answer. Transport or unwrap failures become a KDException naming the URL, so isConnectable
 * either returns true or throws. MonitorRestartHelper reuses data and getClusterInfo for its own
 * calls.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.http.HttpsHelper;

/**
 * 环境的监控服务（url以"/"结尾）。接口：GET api/cluster 返回
 * {"success":true,"data":{"clusterName","container","retryTimes","retryInterval"}}；
 * GET api/instances 返回 {"success":true,"data":[{"instanceId","appName","startTimestamp","libs":[..]}]}；
 * POST api/restart {"apps":[..]} 滚动重启应用。
 */
public class Monitor {

    private static final int TIMEOUT = 10 * 1000;

    private final String url;

    public Monitor(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    public String getUrl() {
        return url;
    }

    /**
     * 监控服务不可访问时抛出KDException
     */
    public boolean isConnectable() {
        getClusterInfo();
        return true;
    }

    /**
     * 集群是否运行在容器中（可由监控服务重启实例）
     */
    public boolean isRunningInsideContainer() {
        return getClusterInfo().getBooleanValue("container");
    }

    JSONObject getClusterInfo() {
        try {
            return (JSONObject) data(HttpsHelper.get(url + "api/cluster", new HashMap<>(0), TIMEOUT));
        } catch (IOException e) {
            throw new KDException(new ErrorCode(String.valueOf(627), String.format(ResManager.loadKDString(
                    "监控服务[%1$s]不可访问：%2$s", "Monitor_0", "bos-mc-upgrade"), url, e.getMessage())));
        }
    }

    /**
     * 取应答的data，success不为true时抛出IOException
     */
    static Object data(String resp) throws IOException {
        JSONObject json = JSON.parseObject(resp);
        // success may be boolean true or the string "true", since getString renders either as
        // "true"; any other value, or a null parse result, raises IOException carrying the raw
        // response.
        if (json == null || !"true".equals(json.getString("success"))) {
            throw new IOException(resp);
        }
        return json.get("data");
    }
}
