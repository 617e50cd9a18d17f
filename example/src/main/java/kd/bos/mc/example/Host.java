/*
 * Prepares the process for a job. It loads example/example.properties, resets the work folder,
 * starts the servers, sets the request user and tenant, seeds the records the management code
 * reads, and then runs the job's beforeStart and the node's starters. Jobs read the static
 * folders, server handles and envId after boot. Boot must come first, because seeding uses the
 * server URLs and ports, and the starters run on the seeded data.
 */
package kd.bos.mc.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.core.starter.MCStarter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.servers.CloudOpsStub;
import stubs.servers.ClusterApiStub;
import stubs.servers.DataReportReceiverStub;
import stubs.servers.FileServerStub;
import stubs.servers.MonitorStub;
import stubs.servers.SshServerStub;
import stubs.servers.ZooKeeperStub;

/**
 * The host's part of the example: boots the platform stand-in and the stand-in servers on this machine, seeds the
 * records the jobs need from example.properties, and runs the node's starters once.
 */
public final class Host {

    /**
     * The settings are loaded once in boot. A missing key gives null, and port then fails with
     * NumberFormatException.
     */
    public static final Properties SETTINGS = new Properties();

    /** Work folder: warehouse, app store, static resources and the file agent's root live below it. */
    public static File work;
    public static File warehouse;
    public static File appstore;
    public static File staticrs;

    public static SshServerStub ssh;
    public static FileServerStub files;
    public static ClusterApiStub cluster;
    public static CloudOpsStub cloudOps;
    public static MonitorStub monitor;
    public static DataReportReceiverStub reports;
    public static ZooKeeperStub zookeeper;

    public static long envId;

    /**
     * The flag is set before beforeStart and the starters run, so a later call returns at once
     * even if either of them threw.
     */
    private static boolean booted;

    private Host() {
    }

    /**
     * Boots once per JVM; a job's static beforeStart (if it has one) runs after the seeding, before the starters.
     */
    public static synchronized void boot(Class<?> job) throws Exception {
        if (booted) {
            return;
        }
        try (InputStream in = new FileInputStream(new File("example", "example.properties"))) {
            SETTINGS.load(in);
        }
        work = new File(System.getProperty("example.work", "target/example-work")).getAbsoluteFile();
        // This deletes the previous run's work folder, so every boot starts from empty folders.
        FileUtils.deleteDirectory(work);
        warehouse = mkdir("warehouse");
        appstore = mkdir("appstore");
        staticrs = mkdir("staticrs");

        // ZooKeeper starts first, because its address goes into a system property and later into
        // the environment's configcenter field.
        zookeeper = new ZooKeeperStub().start(port("zookeeper.port"));
        System.setProperty("mc.zookeeper.address", zookeeper.getConnectString());
        ssh = new SshServerStub(get("ssh.user"), get("ssh.password")).start(port("ssh.port"));
        files = (FileServerStub) new FileServerStub(work).start(port("http.port"));
        // These servers start on port 0, so the system picks a free port. Their URLs are read only
        // in seed, which runs afterwards.
        cluster = (ClusterApiStub) new ClusterApiStub().start(0);
        cloudOps = (CloudOpsStub) new CloudOpsStub().start(0);
        monitor = (MonitorStub) new MonitorStub(get("env.number"), false).start(0);
        reports = (DataReportReceiverStub) new DataReportReceiverStub().start(0);

        // The current user and tenant are set before seeding, so every save runs under them.
        RequestContext context = RequestContext.get();
        context.setCurrUserId(Long.parseLong(get("user.id")));
        context.setUserName(get("user.name"));
        context.setTenantId("example");
        context.setAccountId("example");
        seed();
        booted = true;
        try {
            // getMethod finds only a public, no-argument beforeStart. Any exception it throws
            // arrives wrapped in InvocationTargetException and stops the boot.
            job.getMethod("beforeStart").invoke(null);
        } catch (NoSuchMethodException e) {
            // the job needs nothing before the start
        }
        MCStarter.startAll();
    }

    private static void seed() throws IOException {
        long userId = Long.parseLong(get("user.id"));
        // The seeded user is given the cluster_update permission item.
        save("bos_user", userId, "number", get("user.name"), "name", get("user.name"), "usertype", "admin");
        save("mc_user_permission", 11L, "userid", userId, "permitem", "cluster_update");

        // All three machines are the same host and SSH account. Ids 1002 and 1003 are linked from
        // the environment, and 1001 is named as a string in the warehouse machine setting.
        save("mc_machine_entity", 1001L, "number", "warehouse", "name", "warehouse", "ip", get("host"),
                "port", ssh.getPort(), "username", get("ssh.user"), "password", get("ssh.password"));
        save("mc_machine_entity", 1002L, "number", "appstore", "name", "appstore", "ip", get("host"),
                "port", ssh.getPort(), "username", get("ssh.user"), "password", get("ssh.password"));
        save("mc_machine_entity", 1003L, "number", "staticrs", "name", "staticrs", "ip", get("host"),
                "port", ssh.getPort(), "username", get("ssh.user"), "password", get("ssh.password"));

        envId = Long.parseLong(get("env.id"));
        save("mc_environment_entity", envId, "number", get("env.number"), "name", get("env.name"),
                "service_url", cluster.getUrl() + "ierp/", "appstoremachineid", 1002L,
                "path", path(appstore), "appstoreurl", files.getUrl() + "appstore/",
                "staticrsmachineid", 1003L, "staticrspath", path(staticrs), "monitorurl", monitor.getUrl(),
                "kdcloud_address", cloudOps.getUrl(), "configcenter", zookeeper.getConnectString(),
                "advancecfg", "{\"mc.datareport.url\":\"" + reports.getUrl() + "report\"}");

        // Each comma-separated entry reads datacenterId:number:tenantId:tenantNumber. For example,
        // "201:a:301:t" saves tenant 301 named t with identification ID301, and data center 201
        // named a, linked to tenant 301 and this environment.
        for (String dc : get("datacenters").split(",")) {
            String[] p = dc.split(":");
            long tenantId = Long.parseLong(p[2]);
            save("mc_tenants", tenantId, "number", p[3], "name", p[3], "customername", p[3] + " customer",
                    "identificationnumber", "ID" + p[2], "datareport", true);
            save("mc_datacenter_entity", Long.parseLong(p[0]), "number", p[1], "name", p[1], "tenantid", tenantId,
                    "clusterid", envId, "enable", true);
        }

        selfConf(2001L, "patchwarehousepath", path(warehouse));
        selfConf(2002L, "patchwarehouseurl", files.getUrl() + "warehouse/");
        selfConf(2003L, "patchwarehousemachine", "1001");
        // Upgrade option 3001 has envid 0, a DM timeout of 10 and a queue limit of 2; a job that
        // saves id 3001 again replaces it.
        save("mc_upgrade_option", 3001L, "envid", 0L, "dm_timeout", 10, "maxq", 2);
    }

    private static void selfConf(long id, String key, String value) {
        save("mc_selfconf_entity", id, "key", key, "value", value);
    }

    /** Saves one record of an entity: id, then field name and value pairs. */
    public static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        // Fields come as name and value pairs. For example, save("x", 5L, "a", 1) sets id 5 and
        // a=1. An odd count fails at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static String get(String key) {
        return SETTINGS.getProperty(key);
    }

    private static int port(String key) {
        return Integer.parseInt(get(key));
    }

    private static File mkdir(String name) {
        File dir = new File(work, name);
        // The result of mkdirs is not checked; the folder is returned either way.
        dir.mkdirs();
        return dir;
    }

    private static String path(File dir) {
        // A trailing separator is added, so a folder name can be appended directly to the returned
        // path.
        return dir.getAbsolutePath() + File.separator;
    }
}
