/*
 * Serializable description of one managed cluster environment: its service URL, the machine and
 * path of the app store and of the static resource server, an optional monitor address, cloud
 * platform connection settings, and cluster and product version maps. Apart from getMonitor, every
 * member is a plain field accessor with no validation. getMonitor builds a new Monitor from the
 * stored address on each call and returns null when no address is set, so callers must null-check
 * before querying the monitor. The version maps start empty and the getters return the live maps.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.HashMap;

import kd.bos.mc.monitor.Monitor;

import org.apache.commons.lang3.StringUtils;

/**
 * 被管理的集群环境：应用仓库、静态资源服务器、监控与云平台信息，以及产品当前版本。
 */
public class Environment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long id;
    private String envNumber;
    private String name;
    private String service_url;
    /**
     * App store host; its directory is kept in appstore_machine_path and its URL form in
     * appstore_machine_url.
     */
    private Machine appstore_machine;
    private String appstore_machine_path;
    private String appstore_machine_url;
    private Machine static_rs_machine;
    private String static_rs_machine_path;
    /**
     * 监控服务地址，为空表示未配置监控
     */
    private String monitorUrl;
    /**
     * Flag read through getIsusekdcloud; primitive, so it is false until set.
     */
    private boolean isusekdcloud;
    private String kdcloud_address;
    private String kdcloud_region;
    private String kdcloud_pid;
    private String kdcloud_cname;
    private String kdcloud_xconsoleukey;
    private String kdcloud_xapiclientid;
    private String kdcloud_xapiclientsecret;
    /**
     * Two separate maps of version strings; both start empty and are replaced wholesale by their
     * setters, which take a HashMap rather than a Map.
     */
    private HashMap<String, String> clusterVersions = new HashMap<>();
    private HashMap<String, String> productVersions = new HashMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEnvNumber() {
        return envNumber;
    }

    public void setEnvNumber(String envNumber) {
        this.envNumber = envNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService_url() {
        return service_url;
    }

    public void setService_url(String service_url) {
        this.service_url = service_url;
    }

    public Machine getAppstore_machine() {
        return appstore_machine;
    }

    public void setAppstore_machine(Machine appstore_machine) {
        this.appstore_machine = appstore_machine;
    }

    public String getAppstore_machine_path() {
        return appstore_machine_path;
    }

    public void setAppstore_machine_path(String appstore_machine_path) {
        this.appstore_machine_path = appstore_machine_path;
    }

    public String getAppstore_machine_url() {
        return appstore_machine_url;
    }

    public void setAppstore_machine_url(String appstore_machine_url) {
        this.appstore_machine_url = appstore_machine_url;
    }

    public Machine getStatic_rs_machine() {
        return static_rs_machine;
    }

    public void setStatic_rs_machine(Machine static_rs_machine) {
        this.static_rs_machine = static_rs_machine;
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public void setStatic_rs_machine_path(String static_rs_machine_path) {
        this.static_rs_machine_path = static_rs_machine_path;
    }

    public boolean getIsusekdcloud() {
        return isusekdcloud;
    }

    public void setIsusekdcloud(boolean isusekdcloud) {
        this.isusekdcloud = isusekdcloud;
    }

    public String getKdcloud_address() {
        return kdcloud_address;
    }

    public void setKdcloud_address(String kdcloud_address) {
        this.kdcloud_address = kdcloud_address;
    }

    public String getKdcloud_region() {
        return kdcloud_region;
    }

    public void setKdcloud_region(String kdcloud_region) {
        this.kdcloud_region = kdcloud_region;
    }

    public String getKdcloud_pid() {
        return kdcloud_pid;
    }

    public void setKdcloud_pid(String kdcloud_pid) {
        this.kdcloud_pid = kdcloud_pid;
    }

    public String getKdcloud_cname() {
        return kdcloud_cname;
    }

    public void setKdcloud_cname(String kdcloud_cname) {
        this.kdcloud_cname = kdcloud_cname;
    }

    public String getKdcloud_xconsoleukey() {
        return kdcloud_xconsoleukey;
    }

    public void setKdcloud_xconsoleukey(String kdcloud_xconsoleukey) {
        this.kdcloud_xconsoleukey = kdcloud_xconsoleukey;
    }

    public String getKdcloud_xapiclientid() {
        return kdcloud_xapiclientid;
    }

    public void setKdcloud_xapiclientid(String kdcloud_xapiclientid) {
        this.kdcloud_xapiclientid = kdcloud_xapiclientid;
    }

    public String getKdcloud_xapiclientsecret() {
        return kdcloud_xapiclientsecret;
    }

    public void setKdcloud_xapiclientsecret(String kdcloud_xapiclientsecret) {
        this.kdcloud_xapiclientsecret = kdcloud_xapiclientsecret;
    }

    public HashMap<String, String> getClusterVersions() {
        return clusterVersions;
    }

    public void setClusterVersions(HashMap<String, String> clusterVersions) {
        this.clusterVersions = clusterVersions;
    }

    public HashMap<String, String> getProductVersions() {
        return productVersions;
    }

    public void setProductVersions(HashMap<String, String> productVersions) {
        this.productVersions = productVersions;
    }

    /**
     * Only a setter exists for the monitor address; it is read back solely through getMonitor.
     */
    public void setMonitorUrl(String monitorUrl) {
        this.monitorUrl = monitorUrl;
    }

    /**
     * 未配置监控地址时返回 null
     */
    public Monitor getMonitor() {
        return StringUtils.isBlank(monitorUrl) ? null : new Monitor(monitorUrl);
    }
}
