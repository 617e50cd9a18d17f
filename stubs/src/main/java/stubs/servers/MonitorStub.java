// Stand-in for an environment's monitor service (kd.bos.mc.monitor.Monitor talks to it):
// GET api/cluster, GET api/instances, POST api/restart {"apps":[..]}. It keeps the instances a
// runner registers; a restart gives the app's instances a new start time.
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MonitorStub extends StubHttpServer {

    private final String clusterName;

    private final boolean container;

    private final List<JSONObject> instances = new ArrayList<>();

    private volatile int retryTimes = 5;

    private volatile int retryInterval = 1;

    /**
     * @param clusterName the environment number it answers for
     * @param container whether the cluster runs inside containers (monitor restarts allowed)
     */
    public MonitorStub(String clusterName, boolean container) {
        this.clusterName = clusterName;
        this.container = container;
    }

    /**
     * Check tries and interval (seconds) it advertises.
     */
    public void setRetry(int times, int intervalSeconds) {
        this.retryTimes = times;
        this.retryInterval = intervalSeconds;
    }

    public synchronized void addInstance(String instanceId, String appName, String... libs) {
        JSONObject instance = new JSONObject();
        instance.put("instanceId", instanceId);
        instance.put("appName", appName);
        instance.put("startTimestamp", System.currentTimeMillis());
        instance.put("libs", new JSONArray(new ArrayList<>(Arrays.asList(libs))));
        instances.add(instance);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        JSONObject res = new JSONObject();
        res.put("success", true);
        if (path.endsWith("api/cluster")) {
            JSONObject data = new JSONObject();
            data.put("clusterName", clusterName);
            data.put("container", container);
            data.put("retryTimes", retryTimes);
            data.put("retryInterval", retryInterval);
            res.put("data", data);
        } else if (path.endsWith("api/instances")) {
            res.put("data", new JSONArray(new ArrayList<>(instances)));
        } else if (path.endsWith("api/restart")) {
            JSONObject req = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            JSONArray apps = req == null ? null : req.getJSONArray("apps");
            int restarted = 0;
            for (JSONObject instance : instances) {
                if (apps != null && apps.contains(instance.getString("appName"))) {
                    instance.put("startTimestamp", System.currentTimeMillis() + 1);
                    restarted++;
                }
            }
            if (restarted == 0) {
                res.put("success", false);
                res.put("message", "no instance of " + apps);
            }
            res.put("data", restarted);
        } else {
            reply(exchange, 404, "text/plain", "404 Not Found: " + path);
            return;
        }
        json(exchange, res);
    }
}
