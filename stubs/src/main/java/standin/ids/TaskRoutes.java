/* Stand-in for the remote IDS server: the tenants' scheduled tasks, the tenant's base info, the apps' domain models, data uploads and result queries. */
package standin.ids;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Tables (records as seeded):
 * <ul>
 * <li>{@code tasks}: {tenantId, taskId, taskName, taskType (0 common, 1 upload, 2 query), appId, subServiceId,
 * modelVersionId, enable, needUpdate}: the tasks the server keeps; those with needUpdate are handed out until the
 * client says it has them.</li>
 * <li>{@code appModels}: {appId, catalog}: an app's domain model catalog (cloud → app → object nodes, an object
 * node with its entity {id, key, name, tableName, incrementField, fields: [{key, name, fieldName, fieldType}],
 * children}).</li>
 * <li>{@code modelVersions}: {modelVersionId, appId}: the model versions data may be uploaded for.</li>
 * <li>{@code uploads}: written here: {uploadId, tenantId, appId, modelVersionId, taskName, executeType,
 * counts: {entity: rows}, data}.</li>
 * <li>{@code results}: {subServiceId, fmodeltypeid, batchNo, rowCount, pulled}: result batches of a sub-service;
 * a query hands out those not yet pulled and marks them pulled.</li>
 * </ul>
 * The tenant base info updates the record of table {@code tenants}.
 */
public final class TaskRoutes {

    private TaskRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/ids/task/needupdate/list", b -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : IdsServer.where("tasks", "tenantId", TenantRoutes.requireTenant(b).getString("tenantId"))) {
                if (t.getBooleanValue("needUpdate")) {
                    out.add(t.clone());
                }
            }
            return out;
        });
        IdsServer.route("/ids/ids/task/needupdate/finish", b -> {
            String tenantId = TenantRoutes.requireTenant(b).getString("tenantId");
            JSONArray taskIds = b.getJSONArray("taskIds");
            int done = 0;
            for (Object taskId : taskIds == null ? new JSONArray() : taskIds) {
                for (JSONObject t : IdsServer.where("tasks", "tenantId", tenantId, "taskId", taskId)) {
                    t.put("needUpdate", false);
                    done++;
                }
            }
            return done;
        });
        IdsServer.route("/ids/ids/tenant/mod/baseInfo", TaskRoutes::baseInfo);
        IdsServer.route("/ids/clientproxy/dataapp/model/get", b -> {
            JSONObject model = IdsServer.one("appModels", "appId", b.getString("appId"));
            if (model == null) {
                throw new IdsServer.Refusal("应用模型不存在");
            }
            return model.getJSONObject("catalog").clone();
        });
        IdsServer.route("/ids/ids/task/data/upload", TaskRoutes::upload);
        IdsServer.route("/ids/ids/task/result/query", TaskRoutes::query);
    }

    /** Keeps the tenant's area and authority client; the product version only when sent. */
    private static Object baseInfo(JSONObject b) {
        JSONObject t = TenantRoutes.requireTenant(b);
        t.put("tenantArea", b.get("tenantArea"));
        t.put("authorityClientId", b.get("authorityClientId"));
        if (b.containsKey("productVersion")) {
            t.put("productVersion", b.get("productVersion"));
            t.put("productVersionUtime", b.get("productVersionUtime"));
        }
        JSONObject out = new JSONObject(true);
        out.put("tenantId", t.getString("tenantId"));
        out.put("productVersion", t.get("productVersion"));
        return out;
    }

    /** Takes an upload for a model version of the app: keeps it, with the row count per entity. */
    private static Object upload(JSONObject b) {
        String tenantId = TenantRoutes.requireTenant(b).getString("tenantId");
        if (IdsServer.one("modelVersions", "modelVersionId", b.getString("modelVersionId"), "appId", b.getString("appId")) == null) {
            throw new IdsServer.Refusal("模型版本不存在");
        }
        JSONArray data = b.getJSONArray("data") == null ? new JSONArray() : b.getJSONArray("data");
        JSONObject counts = new JSONObject(true);
        int rows = 0;
        for (Object o : data) {
            JSONObject item = (JSONObject) o;
            int n = item.getJSONArray("rows") == null ? 0 : item.getJSONArray("rows").size();
            counts.put(item.getString("entity"), n);
            rows += n;
        }
        JSONObject upload = new JSONObject(true);
        upload.put("uploadId", IdsServer.newId());
        upload.put("tenantId", tenantId);
        upload.put("appId", b.getString("appId"));
        upload.put("modelVersionId", b.getString("modelVersionId"));
        upload.put("taskName", b.getString("taskName"));
        upload.put("executeType", b.get("executeType"));
        upload.put("counts", counts);
        upload.put("data", data);
        IdsServer.table("uploads").add(upload);
        JSONObject out = new JSONObject(true);
        out.put("uploadId", upload.getString("uploadId"));
        out.put("rowCount", rows);
        return out;
    }

    /** The result batches of an online sub-service not pulled yet; they are marked pulled. */
    private static Object query(JSONObject b) {
        String tenantId = TenantRoutes.requireTenant(b).getString("tenantId");
        String subServiceId = b.getString("subServiceId");
        JSONObject sub = IdsServer.one("subs", "tenantId", tenantId, "subServiceId", subServiceId);
        if (sub == null) {
            throw new IdsServer.Refusal("子服务不存在");
        }
        JSONObject answered = TenantRoutes.sub(tenantId, sub.getString("appId"));
        if (answered.getIntValue("status") != TenantRoutes.ONLINE) {
            throw new IdsServer.Refusal("应用未上线");
        }
        JSONArray records = new JSONArray();
        int rows = 0;
        List<JSONObject> batches = IdsServer.where("results", "subServiceId", subServiceId);
        for (JSONObject r : batches) {
            if (!r.getBooleanValue("pulled")) {
                r.put("pulled", true);
                records.add(r.clone());
                rows += r.getIntValue("rowCount");
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("records", records);
        out.put("total", records.size());
        out.put("rowCount", rows);
        return out;
    }
}
