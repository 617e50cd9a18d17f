/*
 * Works out which config packs of a set of per-patch configurations need loading. Only packs with
 * a non-blank file URL count, and needUpgrade is true exactly when at least one such pack exists.
 */
package kd.bos.mc.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.mc.configuration.pojo.Configuration;
import kd.bos.mc.mode.ConfigPack;

import org.apache.commons.lang3.StringUtils;

/**
 * 配置更新辅助方法。
 */
public class ConfigurationUpdateHelper {

    private ConfigurationUpdateHelper() {
    }

    /**
     * 汇总所有补丁中可下载的配置包，按补丁顺序
     */
    public static List<ConfigPack> filterConfigPack(Map<String, Configuration> configurations) {
        List<ConfigPack> result = new ArrayList<>();
        // Result order follows the map's iteration order, so patch order holds only for an ordered
        // map; null configurations and null pack lists are skipped.
        for (Configuration configuration : configurations.values()) {
            if (Objects.isNull(configuration) || Objects.isNull(configuration.getConfigPacks())) {
                continue;
            }
            for (ConfigPack configPack : configuration.getConfigPacks()) {
                if (StringUtils.isNotBlank(configPack.getFileUrl())) {
                    result.add(configPack);
                }
            }
        }
        return result;
    }

    public static boolean needUpgrade(Map<String, Configuration> configurations) {
        return !filterConfigPack(configurations).isEmpty();
    }
}
