/*
 * Stateless singleton accessor for the MC's upgrade locations. Each getter queries SelfConfService
 * for one key, so a change to the self configuration shows up on the next call. Paths are passed
 * through Tools.getPathString or CommonUtils.getDirPath before being returned, while the warehouse
 * URL is returned exactly as stored.
 */
package kd.bos.mc.upgrade.self;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.Tools;

/**
 * The MC's own upgrade settings (its patch warehouse, app store and static-resource machines and
 * paths), read from the self configuration each time they are asked for.
 */
public class SelfParamsHelper {

    private static final String PATCH_WAREHOUSE_MACHINE = "patchwarehousemachine";
    private static final String PATCH_WAREHOUSE_PATH = "patchwarehousepath";
    private static final String PATCH_WAREHOUSE_URL = "patchwarehouseurl";
    private static final String APPSTORE_MACHINE = "appstoremachine";
    private static final String APPSTORE_PATH = "appstorepath";
    private static final String STATIC_MACHINE = "staticmachine";
    private static final String STATIC_RESOURCE_PATH = "staticresourcepath";

    /**
     * Built eagerly; since it has no fields, one instance serves all callers.
     */
    private static final SelfParamsHelper INSTANCE = new SelfParamsHelper();

    private SelfParamsHelper() {
    }

    public static SelfParamsHelper getInstance() {
        return INSTANCE;
    }

    public String getPatchWarehousePath() {
        return Tools.getPathString(getConf(PATCH_WAREHOUSE_PATH));
    }

    public String getPatchWarehouseUrl() {
        return getConf(PATCH_WAREHOUSE_URL);
    }

    public Machine getPatchWarehouse() {
        return getMachine(PATCH_WAREHOUSE_MACHINE);
    }

    public Machine getAppStore() {
        return getMachine(APPSTORE_MACHINE);
    }

    public Machine getStaticMachine() {
        return getMachine(STATIC_MACHINE);
    }

    public String getAppstorePath() {
        return CommonUtils.getDirPath(getConf(APPSTORE_PATH));
    }

    public String getStaticResourcePath() {
        return CommonUtils.getDirPath(getConf(STATIC_RESOURCE_PATH));
    }

    /**
     * Gives null when the configuration lookup returns nothing; with fastjson's getString, a key
     * missing from the returned object also gives null.
     */
    private static String getConf(String key) {
        JSONObject conf = SelfConfService.getMcSelfConf(new String[]{key});
        return conf == null ? null : conf.getString(key);
    }

    /**
     * A missing machine id gives null.
     */
    private static Machine getMachine(String key) {
        JSONObject conf = SelfConfService.getMcSelfConf(new String[]{key});
        // fastjson's getLongValue gives 0 for a missing or null key, so 0 is treated as unset and
        // no machine lookup is made.
        long machineId = conf == null ? 0L : conf.getLongValue(key);
        return machineId == 0L ? null : MachineService.getMachineById(machineId);
    }
}
