/*
 * Reads mc_environment_entity rows and derives environment settings from them.
 * getEnvironmentMachine builds the full Environment model, optionally with machines from
 * MachineService, and adds two version maps. One map comes from mc_appstore_versions; the other
 * holds the lowest version per product across enabled data centers from DataCenterService.
 * Single-field getters share queryEnv and getField, so each call runs its own query. Missing
 * environments give null, 0, false or an empty map depending on the method.
 */
package kd.bos.mc.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 集群环境（mc_environment_entity）查询。
 */
public class EnvironmentService {

    public static final String ENTITY = "mc_environment_entity";
    private static final String FIELDS = "id,number,name,service_url,appstoremachineid,path,appstoreurl,"
            + "staticrsmachineid,staticrspath,monitorurl,isusekdcloud,kdcloud_address,kdcloud_region,kdcloud_pid,"
            + "kdcloud_cname,kdcloud_xconsoleukey,kdcloud_xapiclientid,kdcloud_xapiclientsecret";

    private EnvironmentService() {
    }

    /**
     * Queries the one row with this id, loading only the listed fields.
     */
    private static DynamicObject queryEnv(long envId, String fields) {
        return QueryServiceHelper.queryOne(ENTITY, fields, new QFilter[]{new QFilter("id", "=", envId)});
    }

    /**
     * Gives null when the environment does not exist.
     */
    private static String getField(long envId, String field) {
        DynamicObject row = queryEnv(envId, field);
        return Objects.isNull(row) ? null : row.getString(field);
    }

    /**
     * 环境信息，含应用仓库与静态资源机器；环境不存在时返回 null
     */
    public static Environment getEnvironment(long envId) {
        return getEnvironmentMachine(envId, false);
    }

    /**
     * 环境信息；部署了 nginx 文件服务时不加载机器
     */
    public static Environment getEnvironmentMachine(long envId, boolean isNginxServer) {
        // An unknown id gives null before any other query runs.
        DynamicObject row = queryEnv(envId, FIELDS);
        if (Objects.isNull(row)) {
            return null;
        }
        Environment env = new Environment();
        env.setId(row.getLong("id"));
        env.setEnvNumber(row.getString("number"));
        env.setName(row.getString("name"));
        env.setService_url(row.getString("service_url"));
        env.setAppstore_machine_path(row.getString("path"));
        env.setAppstore_machine_url(row.getString("appstoreurl"));
        env.setStatic_rs_machine_path(row.getString("staticrspath"));
        // With isNginxServer true, both machine fields stay unset and the two machine queries are
        // skipped.
        if (!isNginxServer) {
            env.setAppstore_machine(MachineService.getMachineById(row.getLong("appstoremachineid")));
            env.setStatic_rs_machine(MachineService.getMachineById(row.getLong("staticrsmachineid")));
        }
        env.setMonitorUrl(row.getString("monitorurl"));
        env.setIsusekdcloud(row.getBoolean("isusekdcloud"));
        env.setKdcloud_address(row.getString("kdcloud_address"));
        env.setKdcloud_region(row.getString("kdcloud_region"));
        env.setKdcloud_pid(row.getString("kdcloud_pid"));
        env.setKdcloud_cname(row.getString("kdcloud_cname"));
        env.setKdcloud_xconsoleukey(row.getString("kdcloud_xconsoleukey"));
        env.setKdcloud_xapiclientid(row.getString("kdcloud_xapiclientid"));
        env.setKdcloud_xapiclientsecret(row.getString("kdcloud_xapiclientsecret"));
        // The app store versions are copied into a new HashMap before being stored.
        env.setClusterVersions(new HashMap<>(getAppstoreVersions(envId)));
        // Each call scans every enabled data center of the environment, with their version and
        // source queries.
        env.setProductVersions(getLowestDcVersions(envId));
        return env;
    }

    /**
     * 应用仓库（集群代码）中的产品当前版本
     */
    private static Map<String, String> getAppstoreVersions(long envId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("mc_appstore_versions", "productnumber,version",
                new QFilter[]{new QFilter("envid", "=", envId)});
        Map<String, String> versions = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            versions.put(row.getString("productnumber"), row.getString("version"));
        }
        return versions;
    }

    /**
     * 环境中启用的数据中心里各产品的最低当前版本
     */
    private static HashMap<String, String> getLowestDcVersions(long envId) {
        HashMap<String, String> versions = new HashMap<>();
        for (DataCenter dataCenter : DataCenterService.getDataCenters(envId, null, true)) {
            for (Map.Entry<String, String> entry : dataCenter.getVersions().entrySet()) {
                String held = versions.get(entry.getKey());
                // A product's first version is taken as is; a later one replaces it when
                // Tools.compareVersion(held, candidate) is positive. So if compareVersion("2.0",
                // "1.5") is positive, a center on 1.5 replaces 2.0.
                if (held == null || Tools.compareVersion(held, entry.getValue()) > 0) {
                    versions.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return versions;
    }

    public static String getEnvNumber(long envId) {
        return getField(envId, "number");
    }

    /**
     * 按环境编码取 id，不存在时返回 0
     */
    public static long getEnvironmentId(String number) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        // 0 stands for "no such environment number".
        return Objects.isNull(row) ? 0L : row.getLong("id");
    }

    /**
     * 集群微服务地址，以 "/" 结尾；只配置了主机（和端口）时补全为 http://host/ierp/
     */
    public static String getMserviceUrl(long envId) {
        String url = getField(envId, "service_url");
        // A blank service URL gives "" rather than null.
        if (StringUtils.isBlank(url)) {
            return "";
        }
        url = url.trim();
        if (!url.startsWith("http")) {
            return "http://" + url + "/ierp/";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * 租户访问地址模板，{tenantCode} 由租户编码替换
     */
    public static String getDomainContextUrl(long envId) {
        return getMserviceUrl(envId) + "?tenantCode={tenantCode}";
    }

    /**
     * 集群高级配置（JSON 对象）中的一项，未配置时返回 null
     */
    public static String getClusterAdvanceCfg(long envId, String key) {
        return getClusterAdvanceCfgMap(envId).get(key);
    }

    static Map<String, String> getClusterAdvanceCfgMap(long envId) {
        String json = getField(envId, "advancecfg");
        Map<String, String> result = new HashMap<>();
        // A blank or missing config gives an empty map, so getClusterAdvanceCfg then returns null.
        if (StringUtils.isBlank(json)) {
            return result;
        }
        JSONObject cfg = JSON.parseObject(json);
        for (String key : cfg.keySet()) {
            // Values are read with getString, so nested objects or arrays come back as their JSON
            // text.
            result.put(key, cfg.getString(key));
        }
        return result;
    }

    /**
     * 自定义 DM 执行顺序规则（高级配置 mc.dm.sort.rule）
     */
    public static String getCustomDmSortRule(long envId) {
        return getClusterAdvanceCfg(envId, "mc.dm.sort.rule");
    }

    public static String getEnvBizVersion(long envId) {
        return getField(envId, "bizversion");
    }

    public static boolean enableGrayUpgrade(long envId) {
        DynamicObject row = queryEnv(envId, "enablegray");
        // A missing environment reads as gray upgrade disabled.
        return Objects.nonNull(row) && row.getBoolean("enablegray");
    }

    /**
     * 配置中心（ZooKeeper）连接串
     */
    public static String getConfigCenterUrl(long envId) {
        return getField(envId, "configcenter");
    }

    /**
     * 启用金蝶云平台时，云平台信息必须完整
     */
    public static boolean checkKdCloudOperationsInfo(long envId) {
        // Loads without machines, since only the cloud fields are checked.
        Environment env = getEnvironmentMachine(envId, true);
        if (Objects.isNull(env) || !env.getIsusekdcloud()) {
            return true;
        }
        // Cloud enabled requires all seven cloud fields to be non-blank; one blank field makes the
        // result false.
        return StringUtils.isNoneBlank(env.getKdcloud_address(), env.getKdcloud_region(), env.getKdcloud_pid(),
                env.getKdcloud_cname(), env.getKdcloud_xconsoleukey(), env.getKdcloud_xapiclientid(),
                env.getKdcloud_xapiclientsecret());
    }

    public static Set<String> getEnableDcIds(long envId) {
        // Enabled data center ids are turned into strings, in a set.
        List<Long> ids = DataCenterService.getEnableDCIDByClusterID(envId);
        Set<String> result = new HashSet<>(ids.size());
        for (Long id : ids) {
            result.add(String.valueOf(id));
        }
        return result;
    }
}
