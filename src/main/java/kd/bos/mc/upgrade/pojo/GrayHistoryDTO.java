/*
 * Plain mutable carrier for one finished gray release. Every field has a getter and a setter, and
 * nothing is checked or derived, so whatever the caller sets is exactly what gets stored.
 */
package kd.bos.mc.upgrade.pojo;

import java.util.Date;

import kd.bos.mc.upgrade.gray.GrayAppUtils.FinalState;

/**
 * One finished gray release (released or cancelled), as saved into the gray history.
 */
public class GrayHistoryDTO {

    /**
     * envId and updateId are primitives, so when unset they read as 0 rather than null.
     */
    private long envId;
    private long updateId;
    /**
     * Whether the release ended as released or as cancelled, using GrayAppUtils.FinalState.
     */
    private FinalState finalState;
    /**
     * beginDate and endDate bound the gray period as the caller gives them; nothing here checks
     * that the end follows the beginning.
     */
    private Date beginDate;
    private Date endDate;
    private String prodName;
    private String prodNum;
    private String prodVer;
    private String displayName;
    private String appGroup;
    /**
     * Held as a single string rather than a list; the joining format is whatever the caller used.
     */
    private String appIds;
    /**
     * Tenant numbers and data-center ids are also single strings, and splitting them is left to
     * whoever reads them.
     */
    private String tenantNumbs;
    private String dcIds;
    /**
     * A primitive long, so an operator that was never set reads as 0.
     */
    private long operatorId;
    /**
     * True when the release covered every app of an all-app gray group instead of a single
     * product's app group.
     */
    private boolean allAppGray;

    public long getEnvId() {
        return envId;
    }

    public void setEnvId(long envId) {
        this.envId = envId;
    }

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public FinalState getFinalState() {
        return finalState;
    }

    public void setFinalState(FinalState finalState) {
        this.finalState = finalState;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public String getProdNum() {
        return prodNum;
    }

    public void setProdNum(String prodNum) {
        this.prodNum = prodNum;
    }

    public String getProdVer() {
        return prodVer;
    }

    public void setProdVer(String prodVer) {
        this.prodVer = prodVer;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getAppIds() {
        return appIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getTenantNumbs() {
        return tenantNumbs;
    }

    public void setTenantNumbs(String tenantNumbs) {
        this.tenantNumbs = tenantNumbs;
    }

    public String getDcIds() {
        return dcIds;
    }

    public void setDcIds(String dcIds) {
        this.dcIds = dcIds;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }
}
