package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;

/**
 * OpenResty文件代理的配置：集群高级配置 mc.nginx.server / mc.nginx.rootpath，
 * 管理中心自身取自身配置 nginxserver / nginxrootpath。配置了代理地址即视为部署了代理。
 */
public class NginxUtils {

    public static final String KEY_SERVER = "mc.nginx.server";

    public static final String KEY_ROOT_PATH = "mc.nginx.rootpath";

    private static final String SELF_KEY_SERVER = "nginxserver";

    private static final String SELF_KEY_ROOT_PATH = "nginxrootpath";

    private NginxUtils() {
    }

    /**
     * @return 以"/"结尾的代理地址，未配置时为空串
     */
    public static String getNginxServer(long envId) {
        return withSeparator(EnvironmentService.getClusterAdvanceCfg(envId, KEY_SERVER));
    }

    public static String getNGServerRootPath(long envId) {
        return nonNull(EnvironmentService.getClusterAdvanceCfg(envId, KEY_ROOT_PATH));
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
