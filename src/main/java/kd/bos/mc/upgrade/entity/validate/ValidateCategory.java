package kd.bos.mc.upgrade.entity.validate;

/**
 * A category of upgrade pre-checks, by its preset id. Each category has one validator; the
 * number is the category's key in the validate details and the validator registry.
 */
public class ValidateCategory {

    /**
     * Preset category numbers, indexed by id.
     */
    private static final String[] NUMBERS = {
            "environment",
            "config",
            "patch",
            "machine",
            "component",
            "database",
            "version_mutex",
            "upgrade_records"
    };

    private final String number;

    public ValidateCategory(int id) {
        if (id < 0 || id >= NUMBERS.length) {
            throw new IllegalArgumentException("unknown validate category: " + id);
        }
        this.number = NUMBERS[id];
    }

    public String getNumber() {
        return number;
    }
}
