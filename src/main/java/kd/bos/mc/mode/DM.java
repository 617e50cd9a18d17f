/*
 * Value object for one data-model package, filled either through setters or through the Builder,
 * and duplicated field by field with copy. The static copy maps a list to new DM objects, so
 * callers can change the copies without touching the originals. The field values themselves are
 * shared, and they are immutable Strings or a boolean. It is Sortable by name and Serializable.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.core.framework.Sortable;

/**
 * 数据模型（DM）包：一个产品应用下需要在数据中心执行的升级包。
 */
public class DM implements Sortable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every field is a plain mutable value. copy and the Builder assign the fields directly
     * instead of calling the setters, so logic added to a setter is skipped on those paths.
     */
    private String isv;
    private String releaseTime;
    private String displayName;
    private String stdDisplayName;
    private String starryDisplayName;
    private String formatVer;
    private String regionType;
    private String productNumber;
    private String productName;
    private String productVersion;
    private String ver;
    private String appIds;
    private String appName;
    /**
     * false for a DM made with new, or by a builder that never calls isForce.
     */
    private boolean force;
    private String secret;
    private String dmUrl;
    private String dmPath;
    private String name;
    private String language;
    /**
     * The Builder has no method for logId, so it is set only through setLogId or carried over by
     * copy.
     */
    private String logId;

    /**
     * Leaves every field null or false; copy and the Builder both start from it.
     */
    public DM() {
    }

    /**
     * The Builder writes into the one DM it created, and build returns that same object. Setting
     * more fields on the builder after build therefore changes the DM already returned, and two
     * build calls give the same instance.
     */
    public static Builder create() {
        return new Builder();
    }

    /**
     * A null list or null element throws NullPointerException; an empty list gives a new empty
     * ArrayList sized to the input.
     */
    public static List<DM> copy(List<DM> dms) {
        List<DM> res = new ArrayList<>(dms.size());
        for (DM dm : dms) {
            res.add(dm.copy());
        }
        return res;
    }

    /**
     * Copies all 20 fields. A field added to DM must also be added here, or copies will lose its
     * value.
     */
    public DM copy() {
        DM dm = new DM();
        dm.isv = isv;
        dm.releaseTime = releaseTime;
        dm.displayName = displayName;
        dm.stdDisplayName = stdDisplayName;
        dm.starryDisplayName = starryDisplayName;
        dm.formatVer = formatVer;
        dm.regionType = regionType;
        dm.productNumber = productNumber;
        dm.productName = productName;
        dm.productVersion = productVersion;
        dm.ver = ver;
        dm.appIds = appIds;
        dm.appName = appName;
        dm.force = force;
        dm.secret = secret;
        dm.dmUrl = dmUrl;
        dm.dmPath = dmPath;
        dm.name = name;
        dm.language = language;
        dm.logId = logId;
        return dm;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public void setStdDisplayName(String stdDisplayName) {
        this.stdDisplayName = stdDisplayName;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public void setStarryDisplayName(String starryDisplayName) {
        this.starryDisplayName = starryDisplayName;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public void setFormatVer(String formatVer) {
        this.formatVer = formatVer;
    }

    public String getRegionType() {
        return regionType;
    }

    public void setRegionType(String regionType) {
        this.regionType = regionType;
    }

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

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getAppIds() {
        return appIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Reads the flag that Builder.isForce sets.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getDmPath() {
        return dmPath;
    }

    public void setDmPath(String dmPath) {
        this.dmPath = dmPath;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    /**
     * Shows only name, productNumber, ver and dmUrl. Secret and the other fields are left out, for
     * example "DM{name=a, productNumber=p, ver=1.0, dmUrl=u}".
     */
    @Override
    public String toString() {
        return "DM{name=" + name + ", productNumber=" + productNumber + ", ver=" + ver + ", dmUrl=" + dmUrl + "}";
    }

    /**
     * Each method sets one field and returns this so calls chain. Fields never set stay null or
     * false.
     */
    public static final class Builder {
        private final DM dm = new DM();

        public Builder isv(String isv) {
            dm.isv = isv;
            return this;
        }

        public Builder releaseTime(String releaseTime) {
            dm.releaseTime = releaseTime;
            return this;
        }

        public Builder displayName(String displayName) {
            dm.displayName = displayName;
            return this;
        }

        public Builder stdDisplayName(String stdDisplayName) {
            dm.stdDisplayName = stdDisplayName;
            return this;
        }

        public Builder starryDisplayName(String starryDisplayName) {
            dm.starryDisplayName = starryDisplayName;
            return this;
        }

        public Builder formatVer(String formatVer) {
            dm.formatVer = formatVer;
            return this;
        }

        public Builder regionType(String regionType) {
            dm.regionType = regionType;
            return this;
        }

        public Builder productNumber(String productNumber) {
            dm.productNumber = productNumber;
            return this;
        }

        public Builder productName(String productName) {
            dm.productName = productName;
            return this;
        }

        public Builder productVersion(String productVersion) {
            dm.productVersion = productVersion;
            return this;
        }

        public Builder ver(String ver) {
            dm.ver = ver;
            return this;
        }

        public Builder appIds(String appIds) {
            dm.appIds = appIds;
            return this;
        }

        public Builder appName(String appName) {
            dm.appName = appName;
            return this;
        }

        /**
         * Here isForce sets the flag, unlike DM.isForce, which reads it.
         */
        public Builder isForce(boolean force) {
            dm.force = force;
            return this;
        }

        public Builder secret(String secret) {
            dm.secret = secret;
            return this;
        }

        public Builder dmUrl(String dmUrl) {
            dm.dmUrl = dmUrl;
            return this;
        }

        public Builder dmPath(String dmPath) {
            dm.dmPath = dmPath;
            return this;
        }

        public Builder name(String name) {
            dm.name = name;
            return this;
        }

        public Builder language(String language) {
            dm.language = language;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy; later builder calls still change it.
         */
        public DM build() {
            return dm;
        }
    }
}
