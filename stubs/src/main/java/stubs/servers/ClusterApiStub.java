// Stand-in for the managed cluster's application server API (the environment's service URL):
// the access-token call, data-center deployment (api/mc/deploy/{beforeDeploy,doDeploy,afterDeploy}.do
// with type u = start, p = poll status, s = status and logs), gray release/stop (doDeploy.do types
// releaseGray/stopGray), kapi/app/base/deleteGrayApp and jar hot swap (api/mc/hotswap/{deploy,init}.do).
// Tasks answer "running" (status 2) for some polls, then their final status; a DM deployment first
// fetches the DM package URL it is given and fails when that URL does not answer (or when told to fail);
// the start of a DM deployment can be refused.
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ClusterApiStub extends StubHttpServer {

    private static final long TOKEN_LIFE_MS = 60 * 60 * 1000L;

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private final AtomicInteger taskSeq = new AtomicInteger();

    private volatile int runningPolls = 1;

    private volatile int waitingPolls;

    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    private final AtomicInteger dmFailures = new AtomicInteger();

    private volatile String dmFailLog;

    private volatile String refusedDm;

    /**
     * Number of polls that answer "waiting" (status 3, queued on the server) before a DM task runs (default 0).
     */
    public void setWaitingPolls(int waitingPolls) {
        this.waitingPolls = waitingPolls;
    }

    /**
     * Number of polls that answer "running" before a task reports its final status (default 1).
     */
    public void setRunningPolls(int runningPolls) {
        this.runningPolls = runningPolls;
    }

    /**
     * Start calls of the given api and tenant ("afterDeploy tenant_beta") make tasks that end failed (status 0).
     */
    public void failTasks(String apiAndTenant) {
        failing.add(apiAndTenant);
    }

    /**
     * The next count DM deployments end failed (status 0) with the given line in their logs (default none).
     */
    public void failDms(int count, String log) {
        dmFailLog = log;
        dmFailures.set(count);
    }

    /**
     * Start calls of DM deployments whose package URL ends with "/" + name are refused (success false); null refuses
     * none.
     */
    public void refuseDm(String name) {
        refusedDm = name;
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.endsWith("api/mc/accessToken.do")) {
            JSONObject params = params(query);
            if (isBlank(params.getString("tenantAlias")) || isBlank(params.getString("accountId"))) {
                json(exchange, fail("tenantAlias and accountId are required"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            long expire = System.currentTimeMillis() + TOKEN_LIFE_MS;
            tokens.put(token, expire);
            JSONObject data = new JSONObject();
            data.put("access_token", token);
            data.put("expire_time", expire);
            json(exchange, ok(data));
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("accessToken");
        if (token == null) {
            token = exchange.getRequestHeaders().getFirst("access_token");
        }
        Long expire = token == null ? null : tokens.get(token);
        if (expire == null || expire < System.currentTimeMillis()) {
            json(exchange, fail("invalid access token"));
            return;
        }
        if (path.endsWith("api/mc/deploy/doDeploy.do")) {
            deploy(exchange, "doDeploy", query.get("type"), params(query));
        } else if (path.endsWith("api/mc/deploy/beforeDeploy.do")) {
            deploy(exchange, "beforeDeploy", query.get("type"), params(query));
        } else if (path.endsWith("api/mc/deploy/afterDeploy.do")) {
            deploy(exchange, "afterDeploy", query.get("type"), params(query));
        } else if (path.endsWith("kapi/app/base/deleteGrayApp")) {
            JSONObject req = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            // This stub only checks that appGroup is present and removes no gray app, whereas the
            // cluster's server deletes the gray app the call names.
            json(exchange, req != null && !isBlank(req.getString("appGroup")) ? ok(null) : fail("appGroup is required"));
        } else if (path.endsWith("api/mc/hotswap/deploy.do")) {
            hotSwap(exchange, JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
        } else if (path.endsWith("api/mc/hotswap/init.do")) {
            json(exchange, ok(null));
        } else {
            reply(exchange, 404, "text/plain", "404 Not Found: " + path);
        }
    }

    private void deploy(HttpExchange exchange, String api, String type, JSONObject params) throws IOException {
        if ("p".equals(type) || "s".equals(type)) {
            Task task = tasks.get(String.valueOf(params.getString("taskid")));
            if (task == null) {
                json(exchange, fail("task not found: " + params.getString("taskid")));
                return;
            }
            int status = task.poll(runningPolls);
            JSONObject data = new JSONObject();
            data.put("status", status);
            data.put("warn", false);
            if ("s".equals(type)) {
                data.put("logs", task.logs.toString());
            }
            json(exchange, ok(data));
            return;
        }
        Task task;
        if ("u".equals(type) && "doDeploy".equals(api)) {
            String dmUrl = params.getString("dmurl");
            if (isBlank(dmUrl)) {
                json(exchange, fail("dmurl is required"));
                return;
            }
            if (refusedDm != null && dmUrl.endsWith("/" + refusedDm)) {
                json(exchange, fail("deployment refused: " + dmUrl));
                return;
            }
            task = newTask(api + " " + dmUrl);
            task.waiting = waitingPolls;
            String failLog = dmFailures.getAndDecrement() > 0 ? dmFailLog : null;
            Thread fetcher = new Thread(() -> {
                int status = fetch(dmUrl, task);
                if (failLog != null) {
                    task.log(failLog);
                }
                task.finish(failLog == null ? status : 0);
            }, "dm-fetch-" + task.id);
            fetcher.setDaemon(true);
            fetcher.start();
        } else if ("u".equals(type)) {
            task = newTask(api + " " + params.getString("pkName") + " " + params.getString("ver"));
            boolean failed = failing.contains(api + " " + exchange.getRequestHeaders().getFirst("tenantAlias"));
            if (failed) {
                task.log("task failed");
            }
            // Before and after steps run nothing in this stub: the task is done at once, and only
            // a failTasks entry for the api and tenant makes it fail. The cluster's server runs
            // those steps for real.
            task.finish(failed ? 0 : 1);
        } else if ("releaseGray".equals(type) || "stopGray".equals(type)) {
            if (isBlank(params.getString("appGroup"))) {
                json(exchange, fail("appGroup is required"));
                return;
            }
            task = newTask(type + " " + params.getString("appGroup"));
            // Gray release and stop succeed at once here and change nothing, whereas the cluster's
            // server releases or stops the gray apps.
            task.finish(1);
        } else {
            json(exchange, fail("unknown type " + type));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("taskid", task.id);
        data.put("result", 5);
        exchange.getResponseHeaders().set("traceId", UUID.randomUUID().toString());
        json(exchange, ok(data));
    }

    private Task newTask(String what) {
        Task task = new Task("T" + taskSeq.incrementAndGet());
        task.log("task " + task.id + ": " + what);
        tasks.put(task.id, task);
        return task;
    }

    /**
     * @return 1 when the package could be read, 0 otherwise
     */
    private static int fetch(String url, Task task) {
        try {
            long size;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code >= 400) {
                    task.log("download package failed: HTTP " + code + " " + url);
                    return 0;
                }
                try (InputStream in = conn.getInputStream()) {
                    size = readAll(in).length;
                }
            } else {
                File file = new File(url.replaceFirst("^file:/*", "/"));
                if (!file.exists()) {
                    task.log("download package failed: no such file " + url);
                    return 0;
                }
                size = file.isFile() ? Files.size(file.toPath()) : 0;
            }
            // The package is only read and its size counted. This stub deploys nothing before it
            // logs that the deployment finished, unlike the cluster's server, which installs the
            // package.
            task.log("package fetched (" + size + " bytes): " + url);
            task.log("deploy finished");
            return 1;
        } catch (IOException e) {
            task.log("download package failed: " + e + " " + url);
            return 0;
        }
    }

    private void hotSwap(HttpExchange exchange, JSONObject req) throws IOException {
        JSONArray args = req == null ? null : req.getJSONArray("args");
        if (args == null || args.isEmpty()) {
            json(exchange, fail("args are required"));
            return;
        }
        // Each jar URL is only checked to be readable, and no class is swapped, unlike the
        // server's hot swap.
        for (int i = 0; i < args.size(); i++) {
            String url = args.getJSONObject(i).getString("url");
            Task probe = new Task("hotswap");
            if (isBlank(url) || fetch(url, probe) != 1) {
                json(exchange, fail(probe.logs.toString()));
                return;
            }
        }
        json(exchange, ok(null));
    }

    private static JSONObject params(Map<String, String> query) {
        String params = query.get("params");
        JSONObject json = isBlank(params) ? null : JSON.parseObject(params);
        return json == null ? new JSONObject() : json;
    }

    private static JSONObject ok(Object data) {
        JSONObject res = new JSONObject();
        res.put("success", true);
        if (data != null) {
            res.put("data", data);
        }
        return res;
    }

    private static JSONObject fail(String message) {
        JSONObject res = new JSONObject();
        res.put("success", false);
        res.put("message", message);
        return res;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    private static final class Task {
        private final String id;
        private final StringBuffer logs = new StringBuffer();
        private final AtomicInteger polls = new AtomicInteger();
        private volatile Integer finalStatus;
        private int waiting;

        private Task(String id) {
            this.id = id;
        }

        private void log(String line) {
            logs.append(line).append('\n');
        }

        private void finish(int status) {
            finalStatus = status;
        }

        private int poll(int runningPolls) {
            int n = polls.getAndIncrement();
            if (n < waiting) {
                return 3;
            }
            if (n < waiting + runningPolls || finalStatus == null) {
                return 2;
            }
            return finalStatus;
        }
    }
}
