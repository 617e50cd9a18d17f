/*
 * Serializable value holding one product's version as recorded for a data center. Product number
 * and name are fixed at construction. Version, isv and update time are set afterwards and stay
 * null or 0 until then.
 */
package kd.bos.mc.version.pojo;

import java.io.Serializable;

/**
 * 数据中心库中记录的产品版本。
 */
public class IndustryVersion implements Serializable {

    /**
     * A fixed value keeps serialized copies readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private final String productNumber;
    private final String productName;
    private String version;
    private String isv;
    private long updateTime;

    public IndustryVersion(String productNumber, String productName) {
        this.productNumber = productNumber;
        this.productName = productName;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
