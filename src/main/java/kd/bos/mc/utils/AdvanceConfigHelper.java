/*
 * Reads the restart pod-check settings from the cluster's advance configuration and uses defaults
 * when a value is missing or not a number.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.service.EnvironmentService;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 集群高级配置中的数值项，未配置或非数字时取默认值。
 */
public class AdvanceConfigHelper {

    private static final String PODCHECK_RETRYTIMES = "mc.upgrade.restart.podcheck.retrytimes";
    private static final String PODCHECK_INTERVAL = "mc.upgrade.restart.podcheck.interval";

    private AdvanceConfigHelper() {
    }

    /**
     * 重启后检查服务状态的次数与间隔（秒），两项都有值
     */
    public static Map<String, Integer> getRestartPodCheckConfig(long envId) {
        Map<String, Integer> config = new HashMap<>(2);
        // NumberUtils.toInt returns the default for null or text such as "abc". An unset cluster
        // therefore checks 60 times, 10 seconds apart, about ten minutes in all.
        config.put(PODCHECK_RETRYTIMES, NumberUtils.toInt(EnvironmentService.getClusterAdvanceCfg(envId, PODCHECK_RETRYTIMES), 60));
        config.put(PODCHECK_INTERVAL, NumberUtils.toInt(EnvironmentService.getClusterAdvanceCfg(envId, PODCHECK_INTERVAL), 10));
        return config;
    }
}
