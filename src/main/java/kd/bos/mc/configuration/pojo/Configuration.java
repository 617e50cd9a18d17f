/*
 * Holds the config packs one patch carries, fixed at construction, plus carry info set later. The
 * pack list is stored as given, so it can be null, and filterConfigPack skips such configurations.
 */
package kd.bos.mc.configuration.pojo;

import java.io.Serializable;
import java.util.List;

import kd.bos.mc.mode.ConfigPack;

/**
 * 一个补丁携带的配置：配置包列表与配置携带信息。
 */
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ConfigPack> configPacks;
    private ConfigurationCarryInfo configurationCarryInfo;

    public Configuration(List<ConfigPack> configPacks) {
        this.configPacks = configPacks;
    }

    public List<ConfigPack> getConfigPacks() {
        return configPacks;
    }

    public ConfigurationCarryInfo getConfigurationCarryInfo() {
        return configurationCarryInfo;
    }

    public void setConfigurationCarryInfo(ConfigurationCarryInfo configurationCarryInfo) {
        this.configurationCarryInfo = configurationCarryInfo;
    }
}
