package kd.bos.mc.data;

import kd.bos.mc.MCProperties;

/**
 * How the managed tenants are hosted: on a public cloud or privately. Set by the setting
 * mc.tenant.type ("public" or "private"; private when not set).
 */
public enum TenantType {
    PUBLIC,
    PRIVATE;

    public static final String TENANT_TYPE_KEY = "mc.tenant.type";

    public static boolean isPublic() {
        return PUBLIC.name().equalsIgnoreCase(MCProperties.get(TENANT_TYPE_KEY));
    }
}
