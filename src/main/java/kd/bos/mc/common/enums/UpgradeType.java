package kd.bos.mc.common.enums;

/**
 * Kind of upgrade stored with an upgrade status record.
 */
public enum UpgradeType {
    GRAY("gray");

    private final String code;

    UpgradeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
