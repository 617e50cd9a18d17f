package kd.bos.mc.example;

import java.io.File;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mc.upgrade.pre.helper.ScanBigTableServiceHelper;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The pre-upgrade wizard (form mc_preupgrade) over the data centers' real databases: dc 201 on MariaDB
 * (database dc_alpha), dc 202 on PostgreSQL (dc_beta), as example/db-servers.sh sets them up, with the big-table
 * size lowered to 1000 rows. Sub-arguments (all when none): "scan-none" (a scan without data centers is refused),
 * "scan" (both data centers scanned, the big tables listed), "estimate" (scan, then the sample patch dm-tables
 * selected and its DM statements on big tables estimated), "stop" (a scan stopped from its task notice).
 */
public final class PrescanJob {

    public static final String BIG_TABLE_SIZE = "1000";

    private PrescanJob() {
    }

    /** The data centers' database connections and routes. */
    public static void beforeStart() {
        System.setProperty("bigTableSize", BIG_TABLE_SIZE);
        Host.save("mc_dbconnection_entity", 2101L, "number", "mariadb", "name", "mariadb", "dbtype", "mysql",
                "ip", Host.get("host"), "port", 3306, "username", "mc", "password", "mc-example",
                "instancename", "dc_alpha");
        Host.save("mc_dbconnection_entity", 2102L, "number", "postgresql", "name", "postgresql", "dbtype",
                "postgresql", "ip", Host.get("host"), "port", 5432, "username", "mc", "password", "mc-example",
                "instancename", "dc_beta");
        Host.save("mc_dbsource_entity", 2201L, "datacenterid", 201L, "dbkey", "sys", "dbconnectionid", 2101L,
                "dbinstance", "dc_alpha");
        Host.save("mc_dbsource_entity", 2202L, "datacenterid", 202L, "dbkey", "sys", "dbconnectionid", 2102L,
                "dbinstance", "dc_beta");
    }

    public static void run(String[] args) throws Exception {
        for (String word : args.length == 0 ? new String[]{"scan-none", "scan", "estimate", "stop"} : args) {
            System.out.println("== " + word);
            FormView view = open();
            if ("scan-none".equals(word)) {
                view.fireItemClick("toolbarap", "scan");
            } else if ("stop".equals(word)) {
                int records = scanRecords();
                String taskId = stop(view);
                System.out.println("task " + JobDispatcher.queryTask(taskId).getStatus() + ", scan records "
                        + records + " -> " + scanRecords());
                JobDispatcher.click(taskId, view);
            } else {
                await(scan(view));
                printScan();
                if ("estimate".equals(word)) {
                    estimate(view);
                }
            }
            view.shown.forEach(shown -> System.out.println("shown " + shown.kind + ": " + shown.text));
        }
    }

    public static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_preupgrade");
        parameter.setCustomParam("clusterid", Host.envId);
        return FormView.open(parameter, null);
    }

    /** Selects both data centers and starts the scan; gives the task id. */
    public static String scan(FormView view) {
        DynamicObjectCollection dcs = (DynamicObjectCollection) view.getModel().getValue("select_dc");
        dcs.addNew().set("fbasedataid", 201L);
        dcs.addNew().set("fbasedataid", 202L);
        view.fireItemClick("toolbarap", "scan");
        return view.getPageCache().get("taskid");
    }

    /** Starts a scan, clicks its task notice and stops it from the progress form; gives the task id. */
    public static String stop(FormView view) throws InterruptedException {
        String taskId = scan(view);
        JobDispatcher.click(taskId, view);
        FormView.get(view.getChildPageIds().get(0)).fireItemClick("toolbarap", "stop");
        JobDispatcher.awaitEnd(taskId, 60000);
        return taskId;
    }

    /** From the finished scan: next, select the sample patch dm-tables, next, estimate. */
    public static DynamicObject estimate(FormView view) throws Exception {
        String path = "acme/dm-tables";
        File zip = new File(Host.work, "dm-tables.zip");
        ZipUtils.zip(new File("example/patches", "dm-tables"), zip.getPath());
        ZipUtils.unzip(zip, new File(Host.warehouse, path).getPath(), false);
        view.fireItemClick("toolbarap", "next");
        view.getModel().setValue("patch_path", path);
        view.fireItemClick("toolbarap", "next");
        view.fireItemClick("toolbarap", "scan");
        await(view.getPageCache().get("taskid"));
        DynamicObject row = QueryServiceHelper.queryOne("mc_estimate_time", "id", null);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "mc_estimate_time");
        System.out.println("estimate status " + task.getString("status"));
        for (DynamicObject detail : task.getDynamicObjectCollection("entryentity")) {
            System.out.println("  dc " + detail.getLong("dcid") + " " + detail.getString("tablename") + " rows "
                    + detail.getBigDecimal("count").toBigInteger() + " " + detail.getString("script") + " ["
                    + detail.getString("sql_tag") + "] " + detail.getString("costtime"));
        }
        return task;
    }

    public static int scanRecords() {
        return QueryServiceHelper.query("mc_scan_big_table", "id", null).size();
    }

    public static String await(String taskId) throws InterruptedException {
        JobDispatcher.awaitEnd(taskId, 60000);
        TaskInfo info = JobDispatcher.queryTask(taskId);
        System.out.println("task " + info.getStatus() + " " + info.getProgress() + "% " + info.getDesc());
        return taskId;
    }

    public static DynamicObject printScan() {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ScanBigTableServiceHelper.getScanTaskId(Host.envId),
                "mc_scan_big_table");
        System.out.println("scan status " + task.getString("status"));
        for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
            System.out.println("  dc " + row.getLong("dcid") + " " + row.getString("dbtype") + " " + row.getString("db")
                    + "." + row.getString("tablename") + " rows " + row.getBigDecimal("count").toBigInteger()
                    + " size " + row.getBigDecimal("size") + " MB");
        }
        return task;
    }
}
