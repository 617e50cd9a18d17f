package kd.bos.mc.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data report at the end of an upgrade. A data-center upgrade of the sample patch dm-tables in dc_alpha and
 * dc_beta posts the first version report of each data center to the report receiver; a second upgrade, adding the
 * data center dc_gamma, posts only dc_gamma's.
 */
public final class ReportJob {

    private ReportJob() {
    }

    /** A third data center of the environment, with a tenant that agreed to the report. */
    public static void beforeStart() {
        Host.save("mc_tenants", 303L, "number", "tenant_gamma", "name", "tenant_gamma", "datareport", true);
        Host.save("mc_datacenter_entity", 203L, "number", "dc_gamma", "name", "dc_gamma", "tenantid", 303L,
                "clusterid", Host.envId, "enable", true);
    }

    public static void run(String[] args) throws Exception {
        String path = DcupgradeJob.place("dm-tables");
        report(path, "201,202");
        report(path, "201,202,203");
    }

    private static void report(String path, String dcs) throws Exception {
        int before = Host.reports.getReceived().size();
        Map<String, Object> steps = new HashMap<>();
        for (String key : new String[]{"mc.upgrade.appstore", "mc.upgrade.jarhotswap", "mc.upgrade.staticresource",
                "mc.upgrade.metadata", "mc.upgrade.clusterrestart"}) {
            steps.put(key, "false");
        }
        steps.put("mc.upgrade.datacenter", "true");
        UpgradeParam param = new UpgradeParam(Host.envId, dcs, path, "", steps);
        FlowControl.getFlowControl().defaultUpgrade(param);
        QFilter[] done = {new QFilter("id", "=", param.getUpdateId()), new QFilter("result", "in",
                new String[]{"0", "1", "-4"})};
        while (!QueryServiceHelper.exists("mc_upgrade_status", done)) {
            Thread.sleep(200);
        }
        System.out.println("upgrade " + param.getUpdateId() + " of dcs " + dcs + " result " + QueryServiceHelper
                .queryOne("mc_upgrade_status", "result", done).getString("result"));
        // the report is posted from its own thread after the upgrade ends
        for (int i = 0; i < 100 && Host.reports.getReceived().size() == before; i++) {
            Thread.sleep(100);
        }
        List<String> received = Host.reports.getReceived();
        System.out.println("reports received for dcs " + dcs + ": " + received.subList(before, received.size()));
    }
}
