package kd.bos.mc.example;

import java.io.File;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.framework.UpgradeShutdownFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * Watch a data-center upgrade of the sample patch dm-tables. The progress form opens while the data centers
 * are still running (the cluster stand-in answers "running" for a while) and is refreshed once the upgrade ended.
 */
public final class WatchJob {

    private WatchJob() {
    }

    public static void run(String[] args) throws Exception {
        Host.cluster.setRunningPolls(2);
        JSONObject status = upgrade("dm-tables");
        long updateId = status.getLongValue("updateId");
        waitFor(updateId, "RUNNING");
        FormView detail = showProgress(status);
        print("running", detail);
        waitEnd(updateId);
        detail.fireItemClick("toolbarap", "refresh");
        print("ended", detail);
    }

    /** Places a sample patch in the warehouse (once) and starts a data-center-only upgrade of both data centers. */
    public static JSONObject upgrade(String patch) throws Exception {
        String path = "acme/" + patch;
        if (!new File(Host.warehouse, path).exists()) {
            DcupgradeJob.place(patch);
        }
        JSONObject status = DcupgradeJob.start(path, "mc.upgrade.datacenter");
        System.out.println("upgrade " + status.getString("updateId") + " of " + patch + " started");
        return status;
    }

    /** Opens the progress form of an upgrade the way the cluster page does. */
    public static FormView showProgress(JSONObject status) {
        FormView host = FormView.open("mc_cluster");
        UpgradeUtil.showUpgradeProgress(host, status);
        return FormView.get(host.getChildPageIds().get(0));
    }

    /** Waits until some DM row of the upgrade has the given state. */
    public static void waitFor(long updateId, String state) throws InterruptedException {
        for (int i = 0; i < 600 && QueryServiceHelper.query("mc_datacenter_update_log", "id", new QFilter[]{
                new QFilter("excutenumber", "=", updateId), new QFilter("state", "=", state)}).isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    public static void waitEnd(long updateId) throws InterruptedException {
        for (int i = 0; i < 1200 && !UpgradeShutdownFactory.getHelper().check(updateId); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
    }

    /** Prints what the progress form shows: the overall state, then per step its progress, data centers and log. */
    public static void print(String when, FormView detail) {
        System.out.println(when + ": upgrade " + detail.getFormShowParameter().getCustomParam("updateId") + " "
                + detail.getModel().getValue("stat") + " " + detail.getModel().getValue("process") + "%");
        for (String pageId : detail.getChildPageIds()) {
            FormView step = FormView.get(pageId);
            System.out.println("  step " + step.getModel().getValue("description") + ": "
                    + ((Label) step.getControl("lbl_progress")).getText() + ", "
                    + ((Label) step.getControl("lbl_total_time")).getText());
            JSONArray dcs = (JSONArray) step.getModel().getValue("datacenters");
            for (int i = 0; dcs != null && i < dcs.size(); i++) {
                JSONObject dc = dcs.getJSONObject(i);
                System.out.print("    " + dc.getString("dataCenterName") + " (" + dc.getString("tenantName") + "): "
                        + dc.getString("status") + ", DMs:");
                for (Object task : dc.getJSONArray("tasks")) {
                    System.out.print(" " + ((JSONObject) task).getString("scriptName") + "="
                            + ((JSONObject) task).getString("status"));
                }
                System.out.println();
            }
            JSONArray log = (JSONArray) step.getModel().getValue("log");
            System.out.println("    log (" + log.size() + " lines), last: " + log.get(log.size() - 1));
        }
    }
}
