/*
 * Describes overall upgrade states, each with a string code, a localized description, a color and
 * a final-state flag. RUNNING is the only constant that is not final. getByName falls back to
 * RUNNING, so an unrecognized stored name is treated as still in progress.
 */
package kd.bos.mc.upgrade.enums;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 升级状态枚举
 */
public enum UpgradeStatusEnum {

    RUNNING("2", new MultiLangEnumBridge("升级中","UpgradeStatusEnum_0","bos-mc-upgrade"), "#5E80EB", Boolean.FALSE),
    SUCCESS("1", new MultiLangEnumBridge("升级成功","UpgradeStatusEnum_1","bos-mc-upgrade"), "#18BC71", Boolean.TRUE),
    FAILURE("0", new MultiLangEnumBridge("升级失败","UpgradeStatusEnum_2","bos-mc-upgrade"), "#FD6C6A", Boolean.TRUE),
    /**
     * Codes "2", "1" and "0" match those of DMStatusEnum for running, success and failure, while
     * termination here is "-4" rather than "-2".
     */
    TERMINATED("-4", new MultiLangEnumBridge("升级终止","UpgradeStatusEnum_3","bos-mc-upgrade"), "#DC143C", Boolean.TRUE);

    private final String code;
    private MultiLangEnumBridge descBridge;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return descBridge.loadKDString();
    }

    public String getColor() {
        return color;
    }

    public Boolean getUltimate() {
        return ultimate;
    }

    private final String color;
    private final Boolean ultimate;

    UpgradeStatusEnum(String code, MultiLangEnumBridge descBridge, String color, Boolean ultimate) {
        this.code = code;
        this.descBridge = descBridge;
        this.color = color;
        this.ultimate = ultimate;
    }

    /**
     * Case-sensitive match on name(). Null or an unknown name returns RUNNING, never an error
     * state.
     */
    public static UpgradeStatusEnum getByName(String name) {
        for (UpgradeStatusEnum value : UpgradeStatusEnum.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return RUNNING;
    }
}
