/*
 * Holds the metadata of one patch product: number, versions, display names, dependencies and
 * package format. The Builder fills it either from explicit values or from a parsed KdpkgsV2
 * package description, and build() copies the Builder's fields into a new ProductInfo. Identity
 * and version fields are final. Fields such as isv, release time and format can still be replaced
 * through setters after building. modify() returns a Builder seeded from an existing instance, so
 * a changed copy can be built without altering the original.
 */
package kd.bos.mc.mode;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Format;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.ptc.PtcList;

/**
 * 补丁/patch 信息
 *
 */
public class ProductInfo {

    private final String number;
    private final String name;
    private final String description;
    private final String version;
    private final String oldVersion;
    /**
     * Decided by whichever Builder constructor or setter was used; the package-based constructor
     * leaves it false.
     */
    private final boolean isNeedUpgrade;
    private final Dependencies dependencies;
    private final String displayName;
    private final String stdDisplayName;
    private String isv;
    private String releaseTime;
    private String regionType;
    private String formatVer;
    private String formatType;
    private String starryDisplayName;
    /**
     * Has no Builder field; it is set only through setPtcList on a built instance, so a copy made
     * through modify() starts without it.
     */
    private PtcList ptcList;
    private String appIds;
    private String appGroup;

    private ProductInfo(final Builder builder) {
        this.name = builder.name;
        this.number = builder.number;
        this.description = builder.description;
        this.version = builder.version;
        this.oldVersion = builder.oldVersion;
        this.isNeedUpgrade = builder.isNeedUpgrade;
        this.dependencies = builder.dependencies;
        this.displayName = builder.displayName;
        this.starryDisplayName = builder.starryDisplayName;
        this.stdDisplayName = builder.stdDisplayName;
        this.releaseTime = builder.releaseTime;
        this.isv = builder.isv;
        this.regionType = builder.regionType;
        this.formatVer = builder.formatVer;
        this.formatType = builder.formatType;
        this.appIds = builder.appIds;
        this.appGroup = builder.appGroup;
    }

    /**
     * Each call returns a fresh Builder; the current instance is not changed by the Builder's
     * setters.
     */
    public Builder modify() {
        return new Builder(this);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public boolean isNeedUpgrade() {
        return isNeedUpgrade;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getIsv() {
        return isv;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public String getFormatType() {
        return formatType;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public PtcList getPtcList() {
        return ptcList;
    }

    public void setPtcList(PtcList ptcList) {
        this.ptcList = ptcList;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setRegionType(String regionType) {
        this.regionType = regionType;
    }

    public void setFormatVer(String formatVer) {
        this.formatVer = formatVer;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public void setStarryDisplayName(String starryDisplayName) {
        this.starryDisplayName = starryDisplayName;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public static final class Builder {
        private String number;
        private String name;
        private String description;
        private String version;
        private String oldVersion;
        private boolean isNeedUpgrade;
        private Dependencies dependencies;
        private String displayName;
        private String starryDisplayName;
        private String stdDisplayName;
        private String releaseTime;
        private String isv;
        private String regionType;
        private String formatVer;
        private String formatType;
        private String appIds;
        private String appGroup;

        /**
         * Leaves every field null and isNeedUpgrade false until the setters are called.
         */
        public Builder() {
        }

        /**
         * Seeds description from name, and both display names from version, so later setters are
         * needed to give them other values.
         */
        public Builder(String number, String name, String version, String oldVersion) {
            this.number = number;
            this.name = name;
            this.description = name;
            this.version = version;
            this.displayName = version;
            this.stdDisplayName = version;
            this.oldVersion = oldVersion;
            // An empty or null old version means the product is not installed yet, so an upgrade
            // is always needed.
            if (StringUtils.isEmpty(oldVersion)) {
                isNeedUpgrade = true;
            } else {
                // An upgrade is needed when the versions differ, or always for "cosmic_trans".
                // Example: old "1.0" with new "1.0" gives false for number "x" but true for
                // "cosmic_trans".
                isNeedUpgrade = !oldVersion.equals(version) || number.equals("cosmic_trans");
            }
        }

        /**
         * Builds from a parsed package description plus the environment's current product
         * versions, keyed by product number.
         */
        public Builder(KdpkgsV2 kdpkgsV2, Map<String, String> envProductVer) {
            Product product = kdpkgsV2.getProduct();
            // A package without a Product node cannot be used, so construction stops with error
            // code 632.
            if (product == null) {
                ErrorCode error = new ErrorCode(String.valueOf(632),
                        ResManager.loadKDString("解析补丁出错。", "ProductInfo_0", "bos-mc-upgrade", new Object[0]));
                throw new KDException(error, new Object[]{});
            }
            this.number = product.getName();
            this.name = product.getNameCN();
            this.version = product.getVersion();
            // Products missing from the environment map are treated as being at version "2.0".
            this.oldVersion = envProductVer.getOrDefault(number, "2.0");
            this.displayName = SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2);
            this.releaseTime = SepKdpkgsUtils.releaseTimeWrapper.getReleaseTime(kdpkgsV2);
            this.stdDisplayName = SepKdpkgsUtils.stdDisplayNameWrapper.getStdDisplayName(kdpkgsV2);
            this.starryDisplayName = SepKdpkgsUtils.starryDisplayNameWrapper.getStarryDisplayName(kdpkgsV2);
            this.isv = kdpkgsV2.getIsv();
            this.regionType = SepKdpkgsUtils.getRegionType(kdpkgsV2);
            this.dependencies = product.getDependencies();
            // formatVer(Format) throws when the Format node is missing, so a package without it
            // also fails construction here.
            Format format = kdpkgsV2.getFormat();
            this.formatVer(format);
        }

        /**
         * Copies every field except ptcList, which the Builder does not hold.
         */
        public Builder(ProductInfo productInfo) {
            this.name = productInfo.name;
            this.number = productInfo.number;
            this.description = productInfo.description;
            this.version = productInfo.version;
            this.oldVersion = productInfo.oldVersion;
            this.isNeedUpgrade = productInfo.isNeedUpgrade;
            this.dependencies = productInfo.dependencies;
            this.displayName = productInfo.displayName;
            this.starryDisplayName = productInfo.starryDisplayName;
            this.stdDisplayName = productInfo.stdDisplayName;
            this.releaseTime = productInfo.releaseTime;
            this.isv = productInfo.isv;
            this.regionType = productInfo.regionType;
            this.formatVer = productInfo.formatVer;
            this.formatType = productInfo.formatType;
            this.appIds = productInfo.appIds;
            this.appGroup = productInfo.appGroup;
        }

        public Builder number(String val) {
            this.number = val;
            return this;
        }

        public Builder name(String val) {
            this.name = val;
            return this;
        }

        public Builder description(String val) {
            this.description = val;
            return this;
        }

        public Builder version(String val) {
            this.version = val;
            return this;
        }

        public Builder oldVersion(String val) {
            this.oldVersion = val;
            return this;
        }

        public Builder isNeedUpgrade(boolean val) {
            this.isNeedUpgrade = val;
            return this;
        }

        public Builder dependencies(Dependencies val) {
            this.dependencies = val;
            return this;
        }

        public Builder displayName(String val) {
            this.displayName = val;
            return this;
        }

        public Builder starryDisplayName(String val) {
            this.starryDisplayName = val;
            return this;
        }

        public Builder stdDisplayName(String val) {
            this.stdDisplayName = val;
            return this;
        }

        public Builder releaseTime(String val) {
            this.releaseTime = val;
            return this;
        }

        public Builder isv(String val) {
            this.isv = val;
            return this;
        }

        public Builder regionType(String val) {
            this.regionType = val;
            return this;
        }

        /**
         * Sets only the version and leaves formatType unchanged, unlike the Format overloads.
         */
        public Builder formatVer(String val) {
            this.formatVer = val;
            return this;
        }

        /**
         * Takes the Format node of the seppkg XML model; both its version and its type are read
         * from it.
         */
        public Builder formatVer(Format format) {
            if (format == null) {
                ErrorCode error = new ErrorCode(String.valueOf(632),
                        ResManager.loadKDString("解析补丁出错。缺失Format节点。", "ProductInfo_1", "bos-mc-upgrade", new Object[0]));
                throw new KDException(error, new Object[]{});
            }
            this.formatVer = format.getVer();
            this.formatType = format.getType();
            return this;
        }

        /**
         * Same as the seppkg overload, but for the Format type of the kd.bos.mc.xml.pkg model.
         */
        public Builder formatVer(kd.bos.mc.xml.pkg.Format format) {
            if (format == null) {
                ErrorCode error = new ErrorCode(String.valueOf(632),
                        ResManager.loadKDString("解析补丁出错。缺失Format节点。", "ProductInfo_1", "bos-mc-upgrade", new Object[0]));
                throw new KDException(error, new Object[]{});
            }
            this.formatVer = format.getVer();
            this.formatType = format.getType();
            return this;
        }

        public Builder appIds(String val) {
            this.appIds = val;
            return this;
        }

        public Builder appGroup(String val) {
            this.appGroup = val;
            return this;
        }

        /**
         * Each call makes a new ProductInfo from the Builder's current values, so one Builder can
         * produce several instances.
         */
        public ProductInfo build() {
            return new ProductInfo(this);
        }
    }
}
