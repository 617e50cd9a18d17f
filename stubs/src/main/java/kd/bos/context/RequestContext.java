package kd.bos.context;

import java.io.Serializable;

/**
 * Stands in for the platform's request context: who the current thread works for (user id and
 * name, tenant, account, language). It is bound to the thread; get() gives an empty one on a
 * thread that has none. The host sets the fields on its own thread; the thread pools copy them
 * to the threads they start (ThreadPools.executeOnceIncludeRequestContext).
 */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;

    private String userName;

    private String tenantId;

    private String accountId;

    private String lang = "zh_CN";

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.currUserId = currUserId;
        rc.userName = userName;
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.lang = lang;
        return rc;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
