package kd.bos.mc.upgrade.entity.validate;

/**
 * A single upgrade pre-check, by its preset id. The number is the check's key in the validate
 * details (ftypenumber) and what a validator switches on.
 */
public class ValidateType {

    /**
     * Preset checks, indexed by id: number, name. 0-1 environment, 2-4 config, 5-8 patch,
     * 9-11 machine, 12-13 component, 14-15 database, 16 version mutex, 17-19 upgrade records.
     */
    private static final String[][] TYPES = {
            {"environment_upgrading", "环境升级状态"},
            {"environment_cloud", "云平台信息"},
            {"config_patch_warehouse", "补丁仓库配置"},
            {"config_appstore", "应用仓库配置"},
            {"config_static_rs", "静态资源配置"},
            {"patch_content", "补丁内容"},
            {"patch_profile", "补丁描述文件"},
            {"patch_version", "补丁版本"},
            {"version_depend", "版本依赖"},
            {"machine_patch", "补丁仓库机器"},
            {"machine_appstore", "应用仓库机器"},
            {"machine_rs", "静态资源机器"},
            {"component_service", "集群服务"},
            {"dependency_third_party_package", "第三方依赖包"},
            {"database_connect", "数据库连接"},
            {"database_dbkey", "数据库路由"},
            {"version_mutex", "版本互斥"},
            {"upgrade_app_records", "应用升级记录"},
            {"upgrade_rs_records", "静态资源升级记录"},
            {"upgrade_dc_records", "数据中心升级记录"}
    };

    private final String number;
    private final String name;

    public ValidateType(int id) {
        if (id < 0 || id >= TYPES.length) {
            throw new IllegalArgumentException("unknown validate type: " + id);
        }
        this.number = TYPES[id][0];
        this.name = TYPES[id][1];
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
