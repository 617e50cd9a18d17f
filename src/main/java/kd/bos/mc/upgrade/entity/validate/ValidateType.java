package kd.bos.mc.upgrade.entity.validate;

/**
 * A single upgrade pre-check, by its preset id. The number is the check's key in the validate
 * details (ftypenumber) and what a validator switches on.
 */
public class ValidateType {

    /**
     * Preset type numbers, indexed by id: 0-1 environment, 2-4 config, 5-8 patch, 9-11 machine,
     * 12-13 component, 14-15 database, 16 version mutex, 17-19 upgrade records.
     */
    private static final String[] NUMBERS = {
            "env_connect",
            "env_datacenter",
            "config_upgrade_option",
            "config_patch_warehouse",
            "config_appstore",
            "patch_content",
            "patch_profile",
            "patch_version",
            "version_depend",
            "machine_patch",
            "machine_appstore",
            "machine_rs",
            "dependency_third_party_package",
            "dependency_component",
            "database_connect",
            "database_dbkey",
            "version_mutex",
            "upgrade_app_records",
            "upgrade_rs_records",
            "upgrade_dc_records"
    };

    private final String number;

    public ValidateType(int id) {
        if (id < 0 || id >= NUMBERS.length) {
            throw new IllegalArgumentException("unknown validate type: " + id);
        }
        this.number = NUMBERS[id];
    }

    public String getNumber() {
        return number;
    }
}
