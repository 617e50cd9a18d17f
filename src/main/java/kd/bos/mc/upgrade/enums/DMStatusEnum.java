/*
 * Defines the states of a data-migration task entry. Each state has a string code, a localized
 * label and description, a hex display color and a flag that marks it as final. Label and
 * description are resolved through their MultiLangEnumBridge on every getter call. Lookups by
 * code, by current label or by constant name scan all constants and return ERROR when nothing
 * matches.
 */
package kd.bos.mc.upgrade.enums;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 升级数据迁移任务信息实体状态枚举
 */
public enum DMStatusEnum {

    FAILURE("0", new MultiLangEnumBridge("失败","DMStatusEnum_0","bos-mc-upgrade"), new MultiLangEnumBridge("升级执行失败","DMStatusEnum_1","bos-mc-upgrade"),"#FD6C6A", Boolean.TRUE),
    SUCCESS("1", new MultiLangEnumBridge("成功","DMStatusEnum_2","bos-mc-upgrade"), new MultiLangEnumBridge("升级执行成功！","DMStatusEnum_3","bos-mc-upgrade"),"#18BC71",Boolean.TRUE),
    RUNNING("2", new MultiLangEnumBridge("执行中","DMStatusEnum_4","bos-mc-upgrade"), new MultiLangEnumBridge("正在升级...","DMStatusEnum_5","bos-mc-upgrade"),"#5E80EB",Boolean.FALSE),
    WAITING("3", new MultiLangEnumBridge("等待","DMStatusEnum_6","bos-mc-upgrade"), new MultiLangEnumBridge("等待升级中...","DMStatusEnum_7","bos-mc-upgrade"),"#CCCCCC",Boolean.FALSE),
    /**
     * READY's description holds a %s placeholder, so getDesc returns the raw template and any
     * substitution is left to the caller.
     */
    READY("4", new MultiLangEnumBridge("就绪","DMStatusEnum_8","bos-mc-upgrade"), new MultiLangEnumBridge("升级就绪，正在发送升级请求......当前文件：%s","DMStatusEnum_9","bos-mc-upgrade"),"#CCCCCC",Boolean.FALSE),
    WARN("5", new MultiLangEnumBridge("成功(有警告)","DMStatusEnum_10","bos-mc-upgrade"), new MultiLangEnumBridge("升级执行成功(有警告)！","DMStatusEnum_11","bos-mc-upgrade"),"#FF991C",Boolean.TRUE),
    /**
     * The codes are not contiguous: TIMEOUT, TERMINATED and ERROR use "-3", "-2" and "-1". ERROR
     * also serves as the fallback for every failed lookup.
     */
    TIMEOUT("-3", new MultiLangEnumBridge("失败(超时)","DMStatusEnum_12","bos-mc-upgrade"), new MultiLangEnumBridge("升级执行失败(超时)！","DMStatusEnum_13","bos-mc-upgrade"),"#FD6C6A",Boolean.TRUE),
    TERMINATED("-2",new MultiLangEnumBridge("终止","DMStatusEnum_14","bos-mc-upgrade"), new MultiLangEnumBridge("升级执行终止！","DMStatusEnum_15","bos-mc-upgrade"),"#FD6C6A",Boolean.TRUE),
    ERROR("-1", new MultiLangEnumBridge("异常","DMStatusEnum_16","bos-mc-upgrade"), new MultiLangEnumBridge("获取状态异常！","DMStatusEnum_17","bos-mc-upgrade"),"#FD6C6A",Boolean.TRUE);
    /**
     * 状态编码
     */
    private final String cosmicStatus;

    /**
     * 显示文本
     */
    private MultiLangEnumBridge labelBridge;

    private MultiLangEnumBridge descBridge;
    /**
     * 颜色
     */
    private final String color;

    /**
     * 终态
     */
    private final Boolean ultimate;

    DMStatusEnum(String cosmicStatus, MultiLangEnumBridge label, MultiLangEnumBridge desc, String color, Boolean ultimate) {
        this.cosmicStatus = cosmicStatus;
        this.labelBridge = label;
        this.descBridge = desc;
        this.color = color;
        this.ultimate = ultimate;
    }

    public String getCosmicStatus() {
        return cosmicStatus;
    }

    public String getLabel() {
        return labelBridge.loadKDString();
    }

    public String getDesc() {
        return descBridge.loadKDString();
    }

    public String getColor() {
        return color;
    }

    /**
     * True for FAILURE, SUCCESS, WARN, TIMEOUT, TERMINATED and ERROR; false only for RUNNING,
     * WAITING and READY.
     */
    public Boolean getUltimate() {
        return ultimate;
    }

    /**
     * Compares against the label in the current language, so a label saved in another language
     * does not match and yields ERROR. A null argument also yields ERROR, because equals on a
     * non-null label returns false.
     */
    public static DMStatusEnum getByLabel(String label) {
        for (DMStatusEnum value : DMStatusEnum.values()) {
            if (value.getLabel().equals(label)) {
                return value;
            }
        }
        return ERROR;
    }

    /**
     * Exact string match: "-3" gives TIMEOUT, while "3 " or null gives ERROR. A real "-1" code
     * also gives ERROR, so a miss cannot be told apart from a genuine ERROR status.
     */
    public static DMStatusEnum getByCosmicStatus(String cosmicStatus) {
        for (DMStatusEnum value : DMStatusEnum.values()) {
            if (value.cosmicStatus.equals(cosmicStatus)) {
                return value;
            }
        }
        return ERROR;
    }

    /**
     * Case-sensitive match on the constant name, so "success" falls through to ERROR.
     */
    public static DMStatusEnum getByName(String name){
        for (DMStatusEnum value : DMStatusEnum.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return ERROR;
    }

}
