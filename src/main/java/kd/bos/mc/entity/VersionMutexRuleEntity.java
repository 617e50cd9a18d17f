package kd.bos.mc.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * Entity mc_version_mutex_rule: product lines that may not be mixed in one data center.
 */
public class VersionMutexRuleEntity {

    private VersionMutexRuleEntity() {
    }

    /**
     * Product lines, each by the prefix of its product numbers (the rule's modetype values).
     */
    public enum ModeTypeEnum {
        COSMIC("cosmic"),
        COSMIC_OEM("cosmic_oem"),
        CONSTELLATION("constellation"),
        GALAXY("galaxy");

        private final String code;

        ModeTypeEnum(String code) {
            this.code = code;
        }

        /**
         * Name of the product line shown to the user.
         */
        public String getName() {
            switch (this) {
                case COSMIC_OEM:
                    return ResManager.loadKDString("OEM平台", "VersionMutexRuleEntity_1", "bos-mc-upgrade");
                case CONSTELLATION:
                    return ResManager.loadKDString("大型企业平台", "VersionMutexRuleEntity_2", "bos-mc-upgrade");
                case GALAXY:
                    return ResManager.loadKDString("中型企业平台", "VersionMutexRuleEntity_3", "bos-mc-upgrade");
                default:
                    return ResManager.loadKDString("标准平台", "VersionMutexRuleEntity_0", "bos-mc-upgrade");
            }
        }

        /**
         * @return the name of the line with that code, or the code itself when none has it
         */
        public static String getNameByCode(String code) {
            for (ModeTypeEnum value : values()) {
                if (value.code.equalsIgnoreCase(code)) {
                    return value.getName();
                }
            }
            return code;
        }
    }
}
