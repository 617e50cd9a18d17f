package kd.bos.mc.example;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A data-center upgrade of the sample patch dm-tables in both data centers. "ok" (default): every DM ends
 * SUCCESS and the versions reached are recorded; "fail": the DM package is missing from the warehouse, so the
 * cluster cannot fetch it and the DM fails in each data center; "split": with the option split_dc_upgrade and DM
 * unzipping on, the metadata and preset-data segments run in place of the data-center update; "rerun": on a public
 * tenant type the cluster fails one DM with a script error, the DM is sent again and its data center ends SUCCESS.
 */
public final class DcupgradeJob {

    private DcupgradeJob() {
    }

    public static void run(String[] args) throws Exception {
        Host.cluster.setWaitingPolls(1);
        String word = args.length > 0 ? args[0] : "ok";
        boolean split = "split".equals(word);
        System.setProperty("mc.upgrade.unzipdm", String.valueOf(split));
        Host.save("mc_upgrade_option", 3001L, "envid", 0L, "dm_timeout", 10, "maxq", 2, "split_dc_upgrade", split);
        System.setProperty(TenantType.TENANT_TYPE_KEY, "rerun".equals(word) ? "public" : "private");
        Host.cluster.failDms("rerun".equals(word) ? 1 : 0, "deploy script error");
        String path = place("dm-tables");
        if ("fail".equals(word)) {
            Files.delete(new File(Host.warehouse, path + "/dm/acme-erp-dm.zip").toPath());
        }
        UpgradeStatus status = upgrade(path, "mc.upgrade.datacenter");
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_update_log",
                "datacenterid,processcode,state,scriptname,log", new QFilter[]{new QFilter("excutenumber", "=",
                        status.getUpdateId())}, "datacenterid", -1)) {
            System.out.println("DM log: dc " + row.getLong("datacenterid") + " " + row.getString("processcode") + " "
                    + row.getString("state") + " " + row.getString("scriptname") + " ("
                    + row.getString("log").trim().replaceAll("(?s).*\n", "") + ")"
                    + (row.getString("log").contains("rerun dm") ? " after a rerun" : ""));
        }
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_versions",
                "datacenterid,productnumber,version", null, "datacenterid", -1)) {
            System.out.println("version: dc " + row.getLong("datacenterid") + " " + row.getString("productnumber")
                    + " " + row.getString("version"));
        }
    }

    /**
     * Puts a sample patch (example/patches/&lt;name&gt;) into the warehouse as an upload leaves it: kdpkgs.xml and
     * the packages under their source folders, in the folder acme/&lt;name&gt;.
     */
    public static String place(String name) throws Exception {
        String path = "acme/" + name;
        File zip = new File(Host.work, name + ".zip");
        ZipUtils.zip(new File("example/patches", name), zip.getPath());
        ZipUtils.unzip(zip, new File(Host.warehouse, path).getPath(), false);
        return path;
    }

    /**
     * Runs an upgrade of the patch at path in both data centers with only the named switches on, waits for its end
     * and prints the record.
     */
    public static UpgradeStatus upgrade(String path, String... on) throws Exception {
        start(path, on);
        StringBuilder progress = new StringBuilder();
        UpgradeStatus status;
        do {
            Thread.sleep(200);
            status = latest();
            String now = " " + status.getProcess();
            if (!progress.toString().endsWith(now)) {
                progress.append(now);
            }
        } while (!status.getStat().getUltimate());
        System.out.println("upgrade " + status.getUpdateId() + ": " + status.getStat() + "; progress" + progress);
        for (SegmentDetails segment : status.getSegmentDetails()) {
            StringBuilder detail = new StringBuilder();
            if (segment.getDcInfo() != null) {
                segment.getDcInfo().forEach((id, dc) -> detail.append(" dc ").append(id).append('=')
                        .append(dc.getStatus()));
            }
            if (segment.getSteps() != null) {
                segment.getSteps().forEach((id, step) -> detail.append(" step ").append(id).append('=')
                        .append(step.getState()));
            }
            System.out.println("  " + segment.getProcessCode() + " " + segment.getStatus() + detail);
        }
        return status;
    }

    /**
     * Starts an upgrade of the patch at path in both data centers with only the named switches on.
     */
    public static JSONObject start(String path, String... on) {
        return FlowControl.getFlowControl().defaultUpgrade(new UpgradeParam(Host.envId, "201,202", path, "",
                switches(on)));
    }

    /**
     * The upgrade switches with only the named ones on.
     */
    public static Map<String, Object> switches(String... on) {
        Map<String, Object> steps = new HashMap<>();
        for (String key : new String[]{"mc.upgrade.appstore", "mc.upgrade.jarhotswap", "mc.upgrade.staticresource",
                "mc.upgrade.datacenter", "mc.upgrade.metadata", "mc.upgrade.clusterrestart"}) {
            steps.put(key, "false");
        }
        for (String key : on) {
            steps.put(key, "true");
        }
        return steps;
    }

    /**
     * The record of the newest upgrade, or null.
     */
    public static UpgradeStatus latest() {
        DynamicObjectCollection rows = QueryServiceHelper.query("mc_upgrade_status", "statuslog", null,
                "createtime desc", 1);
        return rows.isEmpty() ? null : JSON.parseObject(rows.get(0).getString("statuslog"), UpgradeStatus.class);
    }
}
