/*
 * Mutable, serializable bean for a tenant's enterprise details. It is built either empty and
 * filled through setters, or at once through the three-argument constructor. It has no logic and
 * checks nothing, so any field may be null.
 */
package kd.bos.mc.core.env.version;

import java.io.Serializable;

/**
 * Enterprise information of a tenant: its number, customer name and unified credit code.
 */
public class TenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantNumber;
    private String customerName;
    private String identificationNumber;

    /**
     * Leaves every field null until it is set.
     */
    public TenantInfo() {
    }

    public TenantInfo(String tenantNumber, String customerName, String identificationNumber) {
        this.tenantNumber = tenantNumber;
        this.customerName = customerName;
        this.identificationNumber = identificationNumber;
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }
}
