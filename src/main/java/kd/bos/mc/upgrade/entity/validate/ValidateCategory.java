package kd.bos.mc.upgrade.entity.validate;

/**
 * A category of upgrade pre-checks, by its preset id. Each category has one validator; the
 * number is the category's key in the validate details and the validator registry.
 */
public class ValidateCategory {

    /**
     * Preset categories, indexed by id: number, name.
     */
    private static final String[][] CATEGORIES = {
            {"environment", "环境"},
            {"config", "配置"},
            {"patch", "补丁"},
            {"machine", "机器"},
            {"component", "组件"},
            {"database", "数据库"},
            {"version_mutex", "版本互斥"},
            {"upgrade_records", "升级记录"}
    };

    private final String number;
    private final String name;

    public ValidateCategory(int id) {
        if (id < 0 || id >= CATEGORIES.length) {
            throw new IllegalArgumentException("unknown validate category: " + id);
        }
        this.number = CATEGORIES[id][0];
        this.name = CATEGORIES[id][1];
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
