/*
 * Reads key/value rows of mc_selfconf_entity. getMcSelfConf fetches several keys in one query, and
 * each named getter runs it for a single key, returning the value string or null when the key has
 * no row.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管控平台自身的配置（mc_selfconf_entity，键值对）。
 */
public class SelfConfService {

    public static final String ENTITY = "mc_selfconf_entity";

    private SelfConfService() {
    }

    /**
     * 取多项配置，未配置的项不在结果中
     */
    public static JSONObject getMcSelfConf(String[] keys) {
        JSONObject result = new JSONObject();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "key,value",
                new QFilter[]{new QFilter("key", "in", keys)});
        for (DynamicObject row : rows) {
            // If two rows share a key, the later row's value wins.
            result.put(row.getString("key"), row.getString("value"));
        }
        return result;
    }

    private static String get(String key) {
        // Gives null when the key has no row.
        return getMcSelfConf(new String[]{key}).getString(key);
    }

    public static String getPatchWarehouseMachineId() {
        return get("patchwarehousemachine");
    }

    public static String getPatchWarehousePath() {
        return get("patchwarehousepath");
    }

    public static String getPatchWarehouseUrl() {
        return get("patchwarehouseurl");
    }

    /**
     * 管控平台自身升级时 DM 的超时时间（毫秒）
     */
    public static String getMCDMTimeout() {
        return get("dmtimeout");
    }
}
