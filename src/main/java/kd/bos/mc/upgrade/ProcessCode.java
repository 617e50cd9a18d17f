package kd.bos.mc.upgrade;

import kd.bos.dataentity.resource.ResManager;

/**
 * The segments (stages) of an upgrade. The code is what is stored in the status log and the
 * deploy log; the percent is the segment's share of the whole upgrade.
 */
public enum ProcessCode {

    APPSTORE_UPDATE("appstoreUpdate", "更新应用仓库", "ProcessCode_0", 20),
    JAR_HOT_SWAP("jarHotSwap", "热部署", "ProcessCode_1", 10),
    STATIC_RESOURCE("staticResourceUpdate", "更新静态资源", "ProcessCode_2", 10),
    CONFIGURE_UPDATE("configureUpdate", "更新配置", "ProcessCode_3", 5),
    APPS_RESTART("appsRestart", "重启服务", "ProcessCode_4", 15),
    TIPS_RESTART("tipsRestart", "提示重启服务", "ProcessCode_5", 5),
    METE_SCHEMA_UPDATE("metaSchemaUpdate", "更新元数据", "ProcessCode_6", 15),
    PRE_INS_DATA_UPDATE("preInsDataUpdate", "更新预置数据", "ProcessCode_7", 15),
    DATACNETER_UPDATE("datacentersUpdate", "更新数据中心", "ProcessCode_8", 30),
    AFTER_DC_UPDATE("afterDcUpdate", "数据中心升级后处理", "ProcessCode_9", 10),
    REBUILD_METADATA("rebuildMetadata", "重建元数据", "ProcessCode_10", 10),
    COMMON_CONF_UPDATE("commonConfUpdate", "更新公共配置", "ProcessCode_11", 5);

    private final String processCode;
    private final String description;
    private final String descriptionKey;
    private final Integer percent;

    ProcessCode(String processCode, String description, String descriptionKey, Integer percent) {
        this.processCode = processCode;
        this.description = description;
        this.descriptionKey = descriptionKey;
        this.percent = percent;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, descriptionKey, "bos-mc-upgrade");
    }

    public Integer getPercent() {
        return percent;
    }

    /**
     * Whether the segment runs the data-center upgrade API (one run per data center).
     */
    public boolean isDcUpdate() {
        return this == DATACNETER_UPDATE || this == METE_SCHEMA_UPDATE || this == PRE_INS_DATA_UPDATE;
    }

    /**
     * @return the constant with this code, or null when none has it
     */
    public static ProcessCode get(String processCode) {
        for (ProcessCode code : values()) {
            if (code.processCode.equals(processCode)) {
                return code;
            }
        }
        return null;
    }
}
