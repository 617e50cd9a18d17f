/*
 * Maps the status codes returned by a version-rebuild task to localized descriptions: "0" failed,
 * "1" succeeded, "2" running, and "500" a status that could not be parsed. No lookup method is
 * defined, so codes are matched outside this type.
 */
package kd.bos.mc.upgrade.enums;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 重建版本任务返回的状态枚举
 */
public enum RebuildResponseStatusEnum {

    FAILED("0", new MultiLangEnumBridge("执行失败","FlowControl_56","bos-mc-upgrade")),
    SUCCESS("1", new MultiLangEnumBridge("执行成功","FlowControl_57","bos-mc-upgrade")),
    RUNNING("2", new MultiLangEnumBridge("执行中","FlowControl_58","bos-mc-upgrade")),
    ERROR("500", new MultiLangEnumBridge("解析状态异常","FlowControl_59","bos-mc-upgrade"));

    private String code;
    private MultiLangEnumBridge descBridge;

    RebuildResponseStatusEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.descBridge = desc;
    }


    public String getDesc() {
        return descBridge.loadKDString();
    }

    public String getCode() {
        return code;
    }
}
