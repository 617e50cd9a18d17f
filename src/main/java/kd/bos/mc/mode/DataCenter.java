/*
 * Serializable holder for one data center: its id, code, name, owning tenant, per-product current
 * version and display name, and the databases it uses. The maps and the list start empty rather
 * than null, and the getters return the live collections, so callers can fill them in place. The
 * setters replace them outright and will store null if given null.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据中心：所属租户、产品当前版本与使用的数据库。
 */
public class DataCenter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long centerId;
    private String code;
    private String dcName;
    private Long tenantId;
    /**
     * 产品编码 -> 当前版本
     */
    private Map<String, String> versions = new HashMap<>();
    /**
     * 产品编码 -> 当前版本显示名称
     */
    private Map<String, String> displayName = new HashMap<>();
    /**
     * Databases used by this center, in the order they were added; starts as an empty list.
     */
    private List<DataBase> dataBaseList = new ArrayList<>();

    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Map<String, String> getVersions() {
        return versions;
    }

    public void setVersions(Map<String, String> versions) {
        this.versions = versions;
    }

    public Map<String, String> getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Map<String, String> displayName) {
        this.displayName = displayName;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }

    @Override
    public String toString() {
        // Only id, code and name are printed; versions, display names, tenant and databases are
        // left out of the text.
        return "DataCenter{centerId=" + centerId + ", code=" + code + ", dcName=" + dcName + "}";
    }
}
