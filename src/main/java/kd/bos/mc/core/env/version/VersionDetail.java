/*
 * Mutable, serializable bean for one row of an environment's version list. It only carries the
 * values its caller sets and has no logic of its own. Strings stay null, lastUpdateTime stays 0
 * and currentVer stays false until they are set.
 */
package kd.bos.mc.core.env.version;

import java.io.Serializable;

/**
 * One product version installed in an environment, as listed on its version page.
 */
public class VersionDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * productNumber, productName and displayName are separate fields, and nothing here derives one
     * from another.
     */
    private String productNumber;
    private String productName;
    private String displayName;
    private String isv;
    private String version;
    private String format;
    private String region;
    private long lastUpdateTime;
    /**
     * A plain flag set by the caller; nothing here keeps only one detail per product marked
     * current.
     */
    private boolean currentVer;

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isCurrentVer() {
        return currentVer;
    }

    public void setCurrentVer(boolean currentVer) {
        this.currentVer = currentVer;
    }
}
