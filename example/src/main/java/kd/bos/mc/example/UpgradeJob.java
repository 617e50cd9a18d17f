package kd.bos.mc.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.FileUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.upload.implement.Upload;
import kd.bos.mc.upload.implement.UploadFactory;
import kd.bos.mc.utils.ZipUtils;

/**
 * Runs an upgrade of a sample SEP patch through FlowControl and prints the status record. Variants: linux
 * (default), openresty, windows, config, missing-jar.
 */
public final class UpgradeJob {

    private UpgradeJob() {
    }

    public static void run(String[] args) throws Exception {
        String variant = args.length > 0 ? args[0] : "linux";
        print(variant(variant));
        if ("config".equals(variant)) {
            System.out.println("rows in t_acme_ops_param: " + rows("t_acme_ops_param"));
            return;
        }
        File jar = oldJar();
        System.out.println("app store acme/acme-hr.jar: " + (jar.exists() ? jar.length() + " bytes" : "absent")
                + ", backups: " + FileUtils.listFiles(new File(Host.work, "upgrade-bak"), null, true));
        System.out.println("static resources: " + FileUtils.listFiles(Host.staticrs, null, true));
    }

    /**
     * Runs one variant over an app store holding an old acme-hr.jar: linux, openresty and windows upgrade the app
     * store and static resources of the sample SEP patch, missing-jar does the same with its jar gone from the
     * warehouse, config upgrades the configuration-pack sample twice. Returns the status of the (last) upgrade.
     */
    public static JSONObject variant(String variant) throws Exception {
        oldJar().getParentFile().mkdirs();
        FileUtils.writeStringToFile(oldJar(), "old jar", StandardCharsets.UTF_8);
        if ("config".equals(variant)) {
            upload("config");
            print(upgrade("acme_ops#__ops#__1.0.1", "appstore"));
            return upgrade("acme_ops#__ops#__1.0.1", "appstore");
        }
        if (!new File(Host.warehouse, "kingdee/v/acme_hr").exists()) {
            upload("sep-v");
        }
        if ("openresty".equals(variant)) {
            env("fnginxserver", Host.files.getUrl(), "fngserverrootpath", Host.work.getPath(), "fpath", "appstore/");
        } else if ("windows".equals(variant)) {
            env("fpath", "file://" + Host.appstore.getPath() + File.separator);
            String warehouse = "file://" + Host.warehouse.getPath() + File.separator;
            DB.execute(DBRoute.base, "update t_mc_selfconf set fvalue = ? where fkey in (?, ?)",
                    new Object[]{warehouse, "patchwarehousepath", "patchwarehouseurl"});
        } else if ("missing-jar".equals(variant)) {
            new File(Host.warehouse, "kingdee/v/acme_hr/hr/1.0.1/jar/acme-hr.jar").delete();
        }
        return upgrade("acme_hr#__hr#__1.0.1", "appstore", "staticresource");
    }

    /** The app store's acme-hr.jar: "old jar" (7 bytes) before an upgrade. */
    public static File oldJar() {
        return new File(Host.appstore, "acme/acme-hr.jar");
    }

    public static int rows(String table) {
        return DB.query(DBRoute.base, "select count(*) from " + table, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static void env(Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            DB.execute(DBRoute.base, "update t_mc_environment set " + fields[i] + " = ? where fid = ?",
                    new Object[]{fields[i + 1], Host.envId});
        }
    }

    /** Runs a SEP patch (id as the wizard lists it) of kind v with the named steps on, the others off. */
    public static JSONObject upgrade(String patchId, String... steps) throws InterruptedException {
        String[] on = new String[steps.length];
        for (int i = 0; i < steps.length; i++) {
            on[i] = "mc.upgrade." + steps[i];
        }
        Map<String, Object> switches = DcupgradeJob.switches(on);
        PatchInfo patchInfo = UpgradeUtil.createSepPatchInfo(Collections.singletonList(patchId),
                UpgradeUtil.getEnv4Upgrade(Host.envId), UpgradeUtil.getDataCenters(Host.envId, "201"), "v", false);
        UpgradeParam param = UpgradeParam.genSepUpgradeParam(Host.envId, "201", patchInfo, switches);
        JSONObject status = FlowControl.getFlowControl().sepUpgrade(param);
        return await(status.getLongValue("updateId"));
    }

    /** Waits for the status record of an upgrade to reach its end. */
    public static JSONObject await(long updateId) throws InterruptedException {
        JSONObject status = UpdateService.getStatusLog(updateId);
        for (int i = 0; i < 300 && "RUNNING".equals(status.getString("stat")); i++) {
            Thread.sleep(200);
            status = UpdateService.getStatusLog(updateId);
        }
        return status;
    }

    public static void print(JSONObject json) {
        UpgradeStatus status = json.toJavaObject(UpgradeStatus.class);
        System.out.println("upgrade " + status.getUpdateId() + ": " + status.getStat());
        for (SegmentDetails segment : status.getSegmentDetails()) {
            StringBuilder steps = new StringBuilder();
            if (segment.getSteps() != null) {
                segment.getSteps().values().forEach(step -> steps.append(' ').append(step.getName()).append('=')
                        .append(step.getState()));
            }
            System.out.println("  " + segment.getProcessCode() + " " + segment.getStatus() + ":" + steps);
        }
    }

    /** Uploads a sample patch into the warehouse through the upload path. */
    public static void upload(String sample) throws Exception {
        File zip = new File(Host.work, sample + ".zip");
        ZipUtils.zip(new File("example/patches", sample), zip.getAbsolutePath());
        String url;
        try (InputStream in = new FileInputStream(zip)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zip.getName(), in, 600);
        }
        try (Upload upload = UploadFactory.get(Host.envId, url)) {
            upload.execute(ex -> {
                throw new IllegalStateException(ex);
            });
        }
    }
}
