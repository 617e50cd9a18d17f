/*
 * Reads upgrade options from mc_upgrade_option for one environment, falling back to the envid 0
 * row when the environment has no row of its own, and turns unset values into defaults. The maxq,
 * rebuild_parallel_size and priority_dm getters all go through getUpgradeOption, and the two
 * numeric ones clamp the result to at least 1. setUpgradeConfValue maps option fields named
 * upgrade_xxx onto the mc.upgrade.xxx step switches listed in UpgradeConfigConst. Cluster advanced
 * settings are passed straight to EnvironmentService.
 */
package kd.bos.mc.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.constant.UpgradeConfigConst;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 升级选项（mc_upgrade_option）：每个环境一条，envid 为 0 的一条为缺省选项。
 */
public class UpgradeOptionService {

    public static final String ENTITY = "mc_upgrade_option";
    /**
     * Used when maxq is unset, meaning no row, null, or 0.
     */
    private static final int DEFAULT_MAX_Q = 5;
    private static final int DEFAULT_REBUILD_PARALLEL_SIZE = 4;

    private UpgradeOptionService() {
    }

    /**
     * Queries only the column named by key. The envid 0 row is read only when the environment has
     * no row at all. An environment row whose value is blank or 0 does not fall back to it; the
     * caller's default applies instead.
     */
    private static DynamicObject loadOption(long envId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, key, new QFilter[]{new QFilter("envid", "=", envId)});
        // For envId 0 the first query already read the default row, so it is not queried twice.
        if (Objects.isNull(row) && envId != 0L) {
            row = QueryServiceHelper.queryOne(ENTITY, key, new QFilter[]{new QFilter("envid", "=", 0L)});
        }
        return row;
    }

    /**
     * 选项值；未设置（无记录、空或 0）时返回默认值
     */
    public static Object getUpgradeOption(String key, long envId, Object defaultValue) {
        DynamicObject row = loadOption(envId, key);
        Object value = Objects.isNull(row) ? null : row.get(key);
        // A stored 0 counts as unset, so maxq = 0 returns the default 5.
        if (value == null || (value instanceof String && StringUtils.isBlank((String) value))
                || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * 选项值；未设置时返回空字符串
     */
    public static Object getUpgradeOption(String key, long envId) {
        return getUpgradeOption(key, envId, "");
    }

    public static int getMaxQ(long envId) {
        int maxQ = ((Number) getUpgradeOption("maxq", envId, DEFAULT_MAX_Q)).intValue();
        // Keeps the size positive: a stored -3 becomes max(-3, 1) = 1.
        return Math.max(maxQ, 1);
    }

    public static int getRebuildParallelSize(long envId) {
        int size = ((Number) getUpgradeOption("rebuild_parallel_size", envId, DEFAULT_REBUILD_PARALLEL_SIZE)).intValue();
        return Math.max(size, 1);
    }

    /**
     * 优先执行的 DM 前缀，逗号分隔
     */
    public static String getPriorityDM(long envId) {
        // Gives "" when unset, because the two-argument overload defaults to an empty string.
        return String.valueOf(getUpgradeOption("priority_dm", envId));
    }

    public static Map<String, String> getClusterAdvanceCfgMap(long envId) {
        return EnvironmentService.getClusterAdvanceCfgMap(envId);
    }

    /**
     * 升级选项字段 upgrade_xxx 对应升级环节开关 mc.upgrade.xxx，其他字段不放入
     */
    public static void setUpgradeConfValue(Map<String, String> upgradeConf, String fieldKey, Object value) {
        if (fieldKey == null || !fieldKey.startsWith("upgrade_")) {
            return;
        }
        // Strips the prefix and every underscore, so upgrade_rebuild_metadata becomes
        // mc.upgrade.rebuildmetadata.
        String confKey = "mc.upgrade." + fieldKey.substring("upgrade_".length()).replace("_", "");
        // Keys not in UPGRADE_CONFIGS and null values are skipped. An existing entry for the key
        // is overwritten.
        if (ArrayUtils.contains(UpgradeConfigConst.UPGRADE_CONFIGS, confKey) && value != null) {
            upgradeConf.put(confKey, String.valueOf(value));
        }
    }
}
