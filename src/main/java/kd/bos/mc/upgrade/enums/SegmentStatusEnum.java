/*
 * Lists the states of a data-migration segment, each with a localized label, a display color and a
 * final-state flag. No status code is kept, so the constant name is the only key. getByName maps a
 * stored name back to a constant and treats any unknown or null name as NON_EXECUTION.
 */
package kd.bos.mc.upgrade.enums;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 升级数据迁移分段实体状态枚举
 */

public enum SegmentStatusEnum {

    NON_EXECUTION(new MultiLangEnumBridge("未执行","SegmentStatusEnum_0","bos-mc-upgrade"), "#CCCCCC", Boolean.FALSE),
    RUNNING(new MultiLangEnumBridge("执行中","SegmentStatusEnum_1","bos-mc-upgrade"), "#5E80EB", Boolean.FALSE),
    SUCCESS(new MultiLangEnumBridge("成功","SegmentStatusEnum_2","bos-mc-upgrade"), "#18BC71", Boolean.TRUE),
    FAILURE(new MultiLangEnumBridge("失败","SegmentStatusEnum_3","bos-mc-upgrade"), "#FD6C6A", Boolean.TRUE),
    WARN(new MultiLangEnumBridge("成功(有警告)","SegmentStatusEnum_4","bos-mc-upgrade"), "#FF991C", Boolean.TRUE),
    /**
     * TERMINATED uses #DC143C, a different red from FAILURE's #FD6C6A, so the two end states stay
     * visually distinct.
     */
    TERMINATED(new MultiLangEnumBridge("终止","SegmentStatusEnum_5","bos-mc-upgrade"), "#DC143C", Boolean.TRUE);

    private final MultiLangEnumBridge labelBridge;
    private final String color;
    private final Boolean ultimate;

    public String getLabel() {
        return labelBridge.loadKDString();
    }

    public String getColor() {
        return color;
    }

    public Boolean getUltimate() {
        return ultimate;
    }

    SegmentStatusEnum(MultiLangEnumBridge labelBridge, String color, Boolean ultimate) {
        this.labelBridge = labelBridge;
        this.color = color;
        this.ultimate = ultimate;
    }

    /**
     * Exact, case-sensitive match on name(). For example, "success" returns NON_EXECUTION rather
     * than SUCCESS, so an unrecognized value reads as a segment that has not run.
     */
    public static SegmentStatusEnum getByName(String name) {
        for (SegmentStatusEnum value : SegmentStatusEnum.values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return NON_EXECUTION;
    }

}
