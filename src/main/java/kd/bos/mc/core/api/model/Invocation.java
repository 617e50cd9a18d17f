package kd.bos.mc.core.api.model;

import java.io.Serializable;

/**
 * What a call to a data center's service API needs: the service URL ("/"-terminated), the access
 * token, the tenant alias and the data center id.
 */
public class Invocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mserviceUrl;
    private final String accessToken;
    private final String tenantAlias;
    private final long dataCenterId;

    public Invocation(String mserviceUrl, String accessToken, String tenantAlias, long dataCenterId) {
        this.mserviceUrl = mserviceUrl;
        this.accessToken = accessToken;
        this.tenantAlias = tenantAlias;
        this.dataCenterId = dataCenterId;
    }

    public String getMserviceUrl() {
        return mserviceUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }
}
