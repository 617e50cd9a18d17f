package kd.bos.mc.example;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.servers.MonitorStub;

/**
 * An app-store update of the sample patch third followed by the restart of the apps that load its jar.
 * "cloudops" (default): the environment is cloud-operated, its apps restart through the cloud-operations API;
 * "monitor": the monitor runs the cluster in containers and restarts the app's instances; "prompt": neither, the
 * run waits on the restart marker until this job, in the user's place, releases it.
 */
public final class RestartJob {

    private static final String JAR = "acme-crm.jar";

    private RestartJob() {
    }

    public static void run(String[] args) throws Exception {
        String how = args.length > 0 ? args[0] : "cloudops";
        DynamicObject env = BusinessDataServiceHelper.loadSingle(Host.envId, "mc_environment_entity");
        if ("cloudops".equals(how)) {
            env.set("isusekdcloud", true);
            for (String key : new String[]{"region", "pid", "cname", "xconsoleukey", "xapiclientid",
                    "xapiclientsecret"}) {
                env.set("kdcloud_" + key, "example-" + key);
            }
            JSONObject config = JSON.parseObject(env.getString("advancecfg"));
            config.put("mc.upgrade.restart.podcheck.interval", "1");
            env.set("advancecfg", config.toJSONString());
            Map<String, String> pod = new HashMap<>();
            pod.put("clusterName", Host.get("env.number"));
            pod.put("APPSTORE_URL", Host.files.getUrl() + "appstore/");
            pod.put("CUSLIBS", JAR);
            Host.cloudOps.addApp("acme-app", pod);
        } else if ("monitor".equals(how)) {
            MonitorStub monitor = (MonitorStub) new MonitorStub(Host.get("env.number"), true).start(0);
            monitor.setRetry(5, 1);
            monitor.addInstance("acme-app-1", "acme-app", JAR);
            env.set("monitorurl", monitor.getUrl());
        } else {
            Thread release = new Thread(RestartJob::confirm, "restart-confirmation");
            release.setDaemon(true);
            release.start();
        }
        SaveServiceHelper.update(env);
        DcupgradeJob.upgrade(DcupgradeJob.place("third"), "mc.upgrade.appstore", "mc.upgrade.clusterrestart");
    }

    /**
     * The user's confirmation: once the prompt waits, the restart marker is released.
     */
    private static void confirm() {
        try {
            while (true) {
                Thread.sleep(1000);
                UpgradeStatus status = DcupgradeJob.latest();
                SegmentDetails prompt = status == null ? null : status.getSegmentDetails(ProcessCode.TIPS_RESTART);
                if (prompt != null && prompt.getStatus() == SegmentStatusEnum.RUNNING) {
                    Thread.sleep(5000);
                    System.out.println("restart confirmed: marker released");
                    Markers.restartMarker(Host.get("env.number")).forceRelease();
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
