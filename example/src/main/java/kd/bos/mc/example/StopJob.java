package kd.bos.mc.example;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stop a running data-center upgrade from its progress form; it ends TERMINATED with its data-center work
 * interrupted. Stopping it again, now that it has ended, is refused.
 */
public final class StopJob {

    private StopJob() {
    }

    public static void run(String[] args) throws Exception {
        Host.cluster.setRunningPolls(2);
        JSONObject status = WatchJob.upgrade("dm-tables");
        long updateId = status.getLongValue("updateId");
        WatchJob.waitFor(updateId, "RUNNING");
        // from now on the data centers keep answering "running" until the upgrade is stopped
        Host.cluster.setRunningPolls(100);
        FormView detail = WatchJob.showProgress(status);
        WatchJob.print("before the stop", detail);
        detail.fireItemClick("toolbarap", "stop");
        System.out.println("stop: " + detail.shown.get(detail.shown.size() - 1));
        WatchJob.waitEnd(updateId);
        detail.fireItemClick("toolbarap", "refresh");
        WatchJob.print("after the stop", detail);
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_update_log", "datacenterid,state,log",
                new QFilter[]{new QFilter("excutenumber", "=", updateId)})) {
            System.out.println("  DM row of data center " + row.getString("datacenterid") + ": "
                    + row.getString("state"));
        }
        detail.fireItemClick("toolbarap", "stop");
        System.out.println("stop again: " + detail.shown.get(detail.shown.size() - 1));
    }
}
