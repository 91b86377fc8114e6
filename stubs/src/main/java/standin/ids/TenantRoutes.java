/* Stand-in for the remote IDS server: tenants, labels, apps and their subscriptions, and sub-service parameters. */
package standin.ids;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

public final class TenantRoutes {

    /** Subscription status the vendor sets on activation; until then an applied app waits. */
    static final int ONLINE = 2;
    static final int WAIT_ACTIVE = 1;

    private TenantRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/ids/tenant/get", TenantRoutes::tenant);
        IdsServer.route("/ids/ids/tenant/add", b -> {
            JSONObject t = new JSONObject(true);
            t.putAll(b);
            t.put("tenantId", IdsServer.newId());
            t.put("idsVersion", "standard");
            t.put("idsPermission", 0);
            IdsServer.table("tenants").add(t);
            return withGates(t);
        });
        IdsServer.route("/ids/ids/tenant/extra/get", b -> IdsServer.one("tenantExtras", "tenantId", b.getString("tenantId")));
        IdsServer.route("/ids/ids/tenant/model/info", b -> {
            JSONObject info = IdsServer.one("tenantModels", "tenantId", b.getString("tenantId"));
            return info != null ? info : new JSONObject();
        });
        IdsServer.route("/ids/ids/tenant/model/sync", b -> {
            JSONObject info = IdsServer.one("tenantModels", "tenantId", b.getString("tenantId"));
            if (info == null) {
                info = new JSONObject(true);
                info.put("tenantId", b.getString("tenantId"));
                IdsServer.table("tenantModels").add(info);
            }
            info.put("count", info.getIntValue("count") + 1);
            info.put("forceSync", 0);
            info.put("productVersion", b.getString("productVersion"));
            info.put("description", b.getString("description"));
            return info;
        });
        IdsServer.route("/ids/ids/label/save", b -> {
            JSONObject label = IdsServer.one("labels", "labelType", b.getString("labelType"), "labelKey", b.getString("labelKey"));
            if (label == null) {
                label = new JSONObject(true);
                IdsServer.table("labels").add(label);
            }
            label.putAll(b);
            return label;
        });
        IdsServer.route("/ids/clientproxy/dataapp/get", b -> {
            // by appId (the app's information), else by platform code and app identifier
            JSONObject app = b.containsKey("appId") ? IdsServer.one("apps", "appId", b.getString("appId"))
                    : IdsServer.one("apps", "platformCode", b.getString("platformCode"), "appIdentifier", b.getString("appIdentifier"));
            if (app == null) {
                throw new IdsServer.Refusal("应用不存在");
            }
            return app;
        });
        IdsServer.route("/ids/ids/app/customer/sub/get", b -> sub(b.getString("tenantId"), b.getString("appId")));
        IdsServer.route("/ids/ids/app/customer/sub/list", TenantRoutes::subList);
        IdsServer.route("/ids/clientproxy/subservice/parameter/get", b -> {
            JSONObject p = IdsServer.one("parameters", "subServiceId", b.getString("subServiceId"), "scope", b.getString("scope"),
                    "paramId", b.getString("paramId"));
            JSONObject out = new JSONObject();
            out.put("value", p != null && p.getBooleanValue("value"));
            return out;
        });
    }

    /** The tenant a request names (tenantId); refused when unknown. Shared with the app and task routes. */
    static JSONObject requireTenant(JSONObject b) {
        JSONObject t = IdsServer.one("tenants", "tenantId", b.getString("tenantId"));
        if (t == null) {
            throw new IdsServer.Refusal("租户不存在");
        }
        return t;
    }

    /** The app of an id; refused when unknown. Shared with the app and diagnostic routes. */
    static JSONObject requireApp(String appId) {
        JSONObject app = IdsServer.one("apps", "appId", appId);
        if (app == null) {
            throw new IdsServer.Refusal("应用不存在");
        }
        return app;
    }

    private static Object tenant(JSONObject b) {
        JSONObject t = IdsServer.one("tenants", "customerId", b.getString("customerId"), "dataCenterId", b.getString("dataCenterId"));
        return t == null ? null : withGates(t);
    }

    /** The tenant as answered: its IDS permission is the vendor's grant, whatever the record says. */
    private static JSONObject withGates(JSONObject t) {
        JSONObject out = (JSONObject) t.clone();
        out.put("idsPermission", IdsServer.permitted(t.getString("tenantId")) ? 1 : 0);
        return out;
    }

    /** A subscription as answered: online only once the vendor has activated it, and then also when applied (1) or re-applied (5). */
    static JSONObject sub(String tenantId, String appId) {
        JSONObject s = IdsServer.one("subs", "tenantId", tenantId, "appId", appId);
        if (s == null) {
            return null;
        }
        JSONObject out = (JSONObject) s.clone();
        int status = out.getIntValue("status");
        boolean activated = IdsServer.activated(tenantId, appId);
        if (status == ONLINE && !activated) {
            out.put("status", WAIT_ACTIVE);
        } else if ((status == WAIT_ACTIVE || status == AppRoutes.APPLY_ONLINE) && activated) {
            out.put("status", ONLINE);
        }
        return out;
    }

    /** Every app, grouped by app type, with the tenant's subscription (status, subServiceId) when there is one. */
    private static Object subList(JSONObject b) {
        String tenantId = b.getString("tenantId");
        JSONObject out = new JSONObject(true);
        List<JSONObject> apps = IdsServer.where("apps");
        for (JSONObject app : apps) {
            JSONObject row = (JSONObject) app.clone();
            JSONObject sub = sub(tenantId, app.getString("appId"));
            if (sub != null) {
                row.put("status", sub.get("status"));
                row.put("subServiceId", sub.get("subServiceId"));
            }
            JSONArray group = out.getJSONArray(app.getString("appType"));
            if (group == null) {
                group = new JSONArray();
                out.put(app.getString("appType"), group);
            }
            group.add(row);
        }
        return out;
    }
}
