/*
 * Drives restarts through a Monitor: it reads cluster settings, lists running instances and asks
 * the service to roll-restart named apps. The api/cluster reply is fetched on first use and cached
 * in clusterInfo for the helper's lifetime, so cluster name, retry count and interval all come
 * from one snapshot. fetchAppInstances filters the list from fetchInstanceInfo by app name, and
 * scrollRestart posts the app set; every reply passes through Monitor.data, so a failed answer
 * raises IOException.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.common.http.HttpsHelper;

import org.apache.http.Header;

/**
 * 通过监控服务查询实例并滚动重启应用
 */
public class MonitorRestartHelper {

    private static final int DEFAULT_RETRY_TIMES = 20;

    private static final int DEFAULT_RETRY_INTERVAL = 15;

    private static final int TIMEOUT = 30 * 1000;

    private final Monitor monitor;

    /**
     * Null until the first getter needs it; never refreshed afterwards.
     */
    private JSONObject clusterInfo;

    public MonitorRestartHelper(Monitor monitor) {
        this.monitor = monitor;
    }

    private JSONObject clusterInfo() {
        if (clusterInfo == null) {
            clusterInfo = monitor.getClusterInfo();
        }
        return clusterInfo;
    }

    public String getClusterName() {
        return clusterInfo().getString("clusterName");
    }

    public boolean isCurrentCluster(String envNumber) {
        return envNumber != null && envNumber.equals(getClusterName());
    }

    /**
     * 状态检查次数
     */
    public int getRetryTimes() {
        int times = clusterInfo().getIntValue("retryTimes");
        // Missing, zero or negative retryTimes (getIntValue yields 0 when absent) fall back to 20;
        // e.g. -3 gives 20, 5 gives 5.
        return times > 0 ? times : DEFAULT_RETRY_TIMES;
    }

    /**
     * 状态检查间隔（秒）
     */
    public int getRetryInterval() {
        int interval = clusterInfo().getIntValue("retryInterval");
        return interval > 0 ? interval : DEFAULT_RETRY_INTERVAL;
    }

    public List<InstanceInfoDto> fetchInstanceInfo() throws IOException {
        Object data = Monitor.data(HttpsHelper.get(monitor.getUrl() + "api/instances", new HashMap<>(0), TIMEOUT));
        List<InstanceInfoDto> res = new ArrayList<>();
        if (data instanceof JSONArray) {
            for (Object item : (JSONArray) data) {
                // Each item is cast to JSONObject, so the array must hold objects; data that is
                // not an array yields an empty list.
                JSONObject json = (JSONObject) item;
                InstanceInfoDto dto = new InstanceInfoDto();
                dto.setInstanceId(json.getString("instanceId"));
                dto.setAppName(json.getString("appName"));
                dto.setStartTimestamp(json.getLongValue("startTimestamp"));
                JSONArray libs = json.getJSONArray("libs");
                dto.setLibs(libs == null ? null : libs.toJavaList(String.class));
                res.add(dto);
            }
        }
        return res;
    }

    /**
     * 各应用当前的实例；没有实例的应用不在结果中
     */
    public Map<String, List<InstanceInfo>> fetchAppInstances(Set<String> appNames) throws IOException {
        Map<String, List<InstanceInfo>> res = new LinkedHashMap<>();
        for (InstanceInfoDto dto : fetchInstanceInfo()) {
            if (appNames.contains(dto.getAppName())) {
                // LinkedHashMap keeps apps in the order their first instance appears in the reply.
                res.computeIfAbsent(dto.getAppName(), k -> new ArrayList<>()).add(dto);
            }
        }
        return res;
    }

    public void scrollRestart(Set<String> appNames) throws IOException {
        Map<String, Object> body = new HashMap<>(1);
        body.put("apps", new ArrayList<>(appNames));
        Monitor.data(HttpsHelper.post(monitor.getUrl() + "api/restart", new Header[0], body, TIMEOUT, 0));
    }
}
