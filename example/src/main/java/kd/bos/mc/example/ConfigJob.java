package kd.bos.mc.example;

import java.io.File;

import org.apache.commons.io.FileUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.utils.ConfigUpdater;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Apply the configuration-center updates the warehouse holds (mc-self-upgrade/conf/conf.xml and the files it
 * lists) twice: the first run creates the items and their path nodes (skipping a key set at the root), the second
 * skips the recorded files.
 */
public final class ConfigJob {

    private ConfigJob() {
    }

    /** An item set by hand at the root before the update: the update file's item of that key is skipped. */
    public static void beforeStart() {
        Host.save("common_conf_entity", 500L, "number", "acme.region", "name", "acme.region", "value", "cn",
                "parent", "root_id", "isleaf", "1");
    }

    public static void run(String[] args) throws Exception {
        FileUtils.copyDirectory(new File("example/patches/mc-self-upgrade"), new File(Host.warehouse, "mc-self-upgrade"));
        for (int i = 1; i <= 2; i++) {
            boolean ok = new ConfigUpdater(Host.envId, 700000L + i, "1.0").run();
            System.out.println("run " + i + ": " + ok + ", files recorded: "
                    + QueryServiceHelper.query("mc_upgrade_config_record", "filename", null).size()
                    + ", items: " + QueryServiceHelper.query("common_conf_entity", "id", null).size());
        }
        for (DynamicObject row : QueryServiceHelper.query("common_conf_entity", "id,number,parent,isleaf,value,isencrypt",
                null, "id", 0)) {
            System.out.println("  " + row.getString("id") + " " + row.getString("number") + " parent="
                    + row.getString("parent") + " leaf=" + row.getString("isleaf") + " value=" + row.getString("value")
                    + " encrypt=" + row.getString("isencrypt"));
        }
    }
}
