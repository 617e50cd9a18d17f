/*
 * Instance record parsed from the monitor's instance list, adding the owning app and loaded
 * library names.
 */
package kd.bos.mc.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 监控服务返回的实例信息：所属应用与加载的应用仓库包
 */
public class InstanceInfoDto extends InstanceInfo {

    private String appName;

    private List<String> libs = new ArrayList<>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<String> getLibs() {
        return libs;
    }

    public void setLibs(List<String> libs) {
        // Null becomes an empty list, so needRestart loops without a null check.
        this.libs = libs == null ? new ArrayList<>() : libs;
    }

    /**
     * 实例加载了任一更新的包（包名不含.zip）时需要重启
     */
    public boolean needRestart(Set<String> jarNames) {
        for (String lib : libs) {
            // e.g. lib "a.jar.zip" is compared as "a.jar"; names without .zip are compared
            // unchanged.
            String name = lib.endsWith(".zip") ? lib.substring(0, lib.length() - ".zip".length()) : lib;
            if (jarNames.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
