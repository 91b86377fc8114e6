/* Stand-in for the remote IDS server: a tenant's applications to subscribe apps (sub/add, sub/online, sub/cancel) and the service agreement (its text and the tenant's grant). */
package standin.ids;

import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Records: "agreements" {platformCode, content} the agreement's HTML per platform;
 * "agreementGrants" {tenantId, userName, platformCode, lastUserId, lastUserName} one per tenant
 * that signed; "subs" {tenantId, appId, subServiceId, status, …} as in TenantRoutes. Applying
 * puts a subscription in a waiting status (1 waiting to activate, 5 applied online); only the
 * vendor's activation (IdsServer.activate, in a test) brings an app online.
 */
public final class AppRoutes {

    static final int APPLY_OFFLINE = 3;
    static final int OFFLINE = 4;
    static final int APPLY_ONLINE = 5;

    private AppRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/ids/app/customer/sub/add", AppRoutes::add);
        IdsServer.route("/ids/ids/app/customer/sub/online", b -> {
            JSONObject sub = applied(b);
            if (sub.getIntValue("status") != OFFLINE) {
                throw new IdsServer.Refusal("应用未下线，不能重新申请上线");
            }
            sub.put("status", APPLY_ONLINE);
            return sub;
        });
        IdsServer.route("/ids/ids/app/customer/sub/cancel", b -> {
            JSONObject sub = IdsServer.one("subs", "tenantId", b.getString("tenantId"), "subServiceId", b.getString("subServiceId"));
            if (sub == null) {
                throw new IdsServer.Refusal("未订阅该应用");
            }
            int status = sub.getIntValue("status");
            if (status == OFFLINE || status == APPLY_OFFLINE) {
                throw new IdsServer.Refusal("应用已下线或正在下线");
            }
            sub.put("status", APPLY_OFFLINE);
            return sub;
        });
        IdsServer.route("/ids/clientproxy/agreement/info/get", AppRoutes::agreement);
        IdsServer.route("/ids/clientproxy/agreement/grant/add", b -> {
            TenantRoutes.requireTenant(b);
            if (grant(b.getString("tenantId")) != null) {
                throw new IdsServer.Refusal("已签署智能数据服务协议");
            }
            JSONObject grant = new JSONObject(true);
            grant.put("tenantId", b.getString("tenantId"));
            grant.put("userName", b.getString("userName"));
            grant.put("platformCode", b.getString("platformCode"));
            grant.put("lastUserId", b.get("lastUserId"));
            grant.put("lastUserName", b.getString("lastUserName"));
            IdsServer.table("agreementGrants").add(grant);
            return grant;
        });
        IdsServer.route("/ids/clientproxy/agreement/grant/cancel", b -> {
            String tenantId = b.getString("tenantId");
            JSONObject grant = grant(tenantId);
            if (grant == null) {
                throw new IdsServer.Refusal("未签署智能数据服务协议");
            }
            IdsServer.table("agreementGrants").remove(grant);
            // Revoking takes every app of the tenant offline.
            int offline = 0;
            for (JSONObject sub : IdsServer.where("subs", "tenantId", tenantId)) {
                if (sub.getIntValue("status") != 0) {
                    sub.put("status", OFFLINE);
                    offline++;
                }
            }
            JSONObject out = new JSONObject(true);
            out.put("offline", offline);
            return out;
        });
    }

    /** A new subscription, waiting for the vendor's activation; the tenant must have signed the agreement. */
    private static Object add(JSONObject b) {
        String tenantId = b.getString("tenantId");
        String appId = b.getString("appId");
        TenantRoutes.requireTenant(b);
        TenantRoutes.requireApp(appId);
        if (grant(tenantId) == null) {
            throw new IdsServer.Refusal("申请上线应用前需签署《智能数据服务协议》");
        }
        JSONObject sub = IdsServer.one("subs", "tenantId", tenantId, "appId", appId);
        if (sub != null && sub.getIntValue("status") != 0) {
            throw new IdsServer.Refusal("应用已订阅");
        }
        if (sub == null) {
            sub = new JSONObject(true);
            sub.put("tenantId", tenantId);
            sub.put("appId", appId);
            sub.put("subServiceId", IdsServer.newId());
            sub.put("showHomePage", 0);
            IdsServer.table("subs").add(sub);
        }
        sub.put("customerId", b.getString("customerId"));
        sub.put("dataCenterId", b.getString("dataCenterId"));
        sub.put("status", TenantRoutes.WAIT_ACTIVE);
        return sub;
    }

    /** The subscription named by tenant, app and sub-service; the tenant must have signed the agreement. */
    private static JSONObject applied(JSONObject b) {
        String tenantId = b.getString("tenantId");
        if (grant(tenantId) == null) {
            throw new IdsServer.Refusal("申请上线应用前需签署《智能数据服务协议》");
        }
        JSONObject sub = IdsServer.one("subs", "tenantId", tenantId, "appId", b.getString("appId"), "subServiceId", b.getString("subServiceId"));
        if (sub == null) {
            throw new IdsServer.Refusal("未订阅该应用");
        }
        return sub;
    }

    /** Whether the tenant signed; with a platform code, the agreement's text for that platform too. */
    private static Object agreement(JSONObject b) {
        JSONObject out = new JSONObject(true);
        out.put("granted", grant(b.getString("tenantId")) != null);
        String platformCode = b.getString("platformCode");
        if (platformCode != null) {
            JSONObject text = IdsServer.one("agreements", "platformCode", platformCode);
            if (text == null) {
                throw new IdsServer.Refusal("无匹配协议");
            }
            out.put("content", text.getString("content"));
        }
        return out;
    }

    private static JSONObject grant(String tenantId) {
        return IdsServer.one("agreementGrants", "tenantId", tenantId);
    }
}
