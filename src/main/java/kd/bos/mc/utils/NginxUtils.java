package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * OpenResty文件代理的配置：环境的 nginxserver / ngserverrootpath 字段，
 * 管理中心自身取自身配置 nginxserver / nginxrootpath。配置了代理地址即视为部署了代理。
 */
public class NginxUtils {

    private static final String FIELD_SERVER = "nginxserver";

    private static final String FIELD_ROOT_PATH = "ngserverrootpath";

    private static final String SELF_KEY_SERVER = "nginxserver";

    private static final String SELF_KEY_ROOT_PATH = "nginxrootpath";

    private NginxUtils() {
    }

    /**
     * @return 以"/"结尾的代理地址，未配置时为空串
     */
    public static String getNginxServer(long envId) {
        return withSeparator(getEnvField(envId, FIELD_SERVER));
    }

    public static String getNGServerRootPath(long envId) {
        return getEnvField(envId, FIELD_ROOT_PATH);
    }

    public static boolean isDeployNginxServer(long envId) {
        return !getNginxServer(envId).isEmpty();
    }

    public static String getMCNginxServer() {
        return withSeparator(getSelfConf(SELF_KEY_SERVER));
    }

    public static String getMCNGServerRootPath() {
        return getSelfConf(SELF_KEY_ROOT_PATH);
    }

    public static boolean isDeployMCNginxServer() {
        return !getMCNginxServer().isEmpty();
    }

    private static String getEnvField(long envId, String field) {
        DynamicObject env = QueryServiceHelper.queryOne(EnvironmentService.ENTITY, field,
                new QFilter[]{new QFilter("id", "=", envId)});
        return env == null ? "" : nonNull(env.getString(field));
    }

    private static String getSelfConf(String key) {
        JSONObject conf = SelfConfService.getMcSelfConf(new String[]{key});
        return conf == null ? "" : nonNull(conf.getString(key));
    }

    private static String withSeparator(String url) {
        String value = nonNull(url);
        return value.isEmpty() || value.endsWith("/") ? value : value + "/";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value.trim();
    }
}
