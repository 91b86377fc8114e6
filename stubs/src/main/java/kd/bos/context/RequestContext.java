/* Stand-in for the platform: the request context (org, tenant, account, user) of the current thread. */
package kd.bos.context;

/**
 * Set by the stand-in host; background work carries a copy (see ThreadPools).
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long orgId;
    private String tenantId;
    private String accountId;
    private long currUserId;
    private String userName;
    private String uid;
    /**
     * This stub starts every context with a fixed local client address and the literal session id
     * "session"; the platform takes both from the actual request and session.
     */
    private String clientUrl = "http://127.0.0.1/ierp";
    private TenantInfo tenantInfo;
    private String globalSessionId = "session";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** A copy for work on another thread. */
    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.orgId = orgId;
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.currUserId = currUserId;
        rc.userName = userName;
        rc.uid = uid;
        rc.clientUrl = clientUrl;
        rc.tenantInfo = tenantInfo;
        rc.globalSessionId = globalSessionId;
        return rc;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public String getClientFullContextPath() {
        return clientUrl + "/";
    }

    /** The id of the user's browser session. */
    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    /** The tenant's descriptive information. */
    public static class TenantInfo {
        private final String name;

        public TenantInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
