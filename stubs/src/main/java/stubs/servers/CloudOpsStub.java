// Stand-in for the cloud-operations API of cloud-operated environments (the environment's cloud
// address): env/apps, configmap, service/info, service/restart, env/restart, cluster/lock and
// cluster/unlock under kdcloud/api/, answering {"errcode":0,"description":..,"data":..}. It keeps the
// apps a runner registers; a restarted app reports "starting" (3) for one query, then "running" (2).
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudOpsStub extends StubHttpServer {

    private final Map<String, App> apps = new ConcurrentHashMap<>();

    private final Map<String, String> configMap = new ConcurrentHashMap<>();

    private final Map<String, Long> locks = new ConcurrentHashMap<>();

    /**
     * Registers a running app whose pod environment holds the given keys (clusterName, APPSTORE_URL,
     * BOSLIBS, ...).
     */
    public void addApp(String name, Map<String, String> env) {
        apps.put(name, new App(name, new LinkedHashMap<>(env)));
    }

    /**
     * A value of the cluster's config map (read when a pod environment lacks a key).
     */
    public void putConfig(String name, String value) {
        configMap.put(name, value);
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange);
        if (body.length > 0) {
            JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            json.forEach((k, v) -> params.put(k, String.valueOf(v)));
        }
        if (isBlank(exchange.getRequestHeaders().getFirst("X-Api-ClientID"))
                || isBlank(exchange.getRequestHeaders().getFirst("X-Api-ClientSecret"))) {
            json(exchange, answer(401, "client id and secret are required", null));
            return;
        }
        if (path.endsWith("/env/apps")) {
            JSONArray data = new JSONArray();
            for (App app : apps.values()) {
                data.add(app.toJson());
            }
            json(exchange, answer(0, "ok", data));
        } else if (path.endsWith("/configmap")) {
            JSONArray data = new JSONArray();
            configMap.forEach((k, v) -> {
                JSONObject item = new JSONObject();
                item.put("name", k);
                item.put("value", v);
                data.add(item);
            });
            json(exchange, answer(0, "ok", data));
        } else if (path.endsWith("/service/restart")) {
            App app = apps.get(String.valueOf(params.get("sname")));
            if (app == null) {
                json(exchange, answer(404, "service not found: " + params.get("sname"), null));
                return;
            }
            // A restart here only marks the app as starting. Nothing is restarted, unlike the
            // cloud service, which restarts the service.
            app.status = "3";
            json(exchange, answer(0, "restarting " + app.name, null));
        } else if (path.endsWith("/env/restart")) {
            // As with a single service, the apps are only marked as starting here and nothing
            // restarts.
            apps.values().forEach(a -> a.status = "3");
            json(exchange, answer(0, "restarting all", null));
        } else if (path.endsWith("/service/info")) {
            App app = apps.get(String.valueOf(params.get("sname")));
            json(exchange, app == null ? answer(404, "service not found", null) : answer(0, "ok", app.toJson()));
        } else if (path.endsWith("/cluster/lock")) {
            String cname = String.valueOf(params.get("cname"));
            Long until = locks.get(cname);
            if (until != null && until > System.currentTimeMillis()) {
                json(exchange, answer(409, "cluster already locked: " + cname, null));
                return;
            }
            long seconds = params.containsKey("timeout") ? Long.parseLong(params.get("timeout")) : 3600;
            locks.put(cname, System.currentTimeMillis() + seconds * 1000);
            json(exchange, answer(0, "locked " + cname, null));
        } else if (path.endsWith("/cluster/unlock")) {
            String cname = String.valueOf(params.get("cname"));
            json(exchange, locks.remove(cname) != null ? answer(0, "unlocked " + cname, null)
                    : answer(404, "cluster not locked: " + cname, null));
        } else {
            reply(exchange, 404, "text/plain", "404 Not Found: " + path);
        }
    }

    private static JSONObject answer(int errcode, String description, Object data) {
        JSONObject res = new JSONObject();
        res.put("errcode", errcode);
        res.put("description", description);
        res.put("data", data);
        return res;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static final class App {
        private final String name;
        private final Map<String, String> env;
        private volatile String status = "2";

        private App(String name, Map<String, String> env) {
            this.name = name;
            this.env = env;
        }

        private JSONObject toJson() {
            JSONArray envList = new JSONArray();
            env.forEach((k, v) -> {
                JSONObject kv = new JSONObject();
                kv.put("k", k);
                kv.put("v", v);
                envList.add(kv);
            });
            JSONObject envs = new JSONObject();
            envs.put("env", envList);
            envs.put("env_map", new JSONArray());
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("status", status);
            json.put("envs", envs.toJSONString());
            if ("3".equals(status)) {
                status = "2";
            }
            return json;
        }
    }
}
