/* Stand-in for the remote IDS server: the apps' result configurations and result data (AnaResultRoutes serves the model configuration items). */
package standin.ids;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Records: "resultConfigs" {subServiceId, id, name, resultTypeList: [{id, name, fields: [{id, name}]}]};
 * "modelResults" {subServiceId, modeltypeid, resulttype, …result fields}. A result filter is read by
 * IdsServer.conditions ("field op value [and field op value…]"); a condition it cannot read is refused.
 */
public final class ModelResultRoutes {

    private static final String[] RESULT_KEYS = {"subServiceId", "modeltypeid", "resulttype"};

    private ModelResultRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/clientproxy/modelresult/config", b -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : IdsServer.where("resultConfigs", "subServiceId", b.getString("subServiceId"))) {
                JSONObject config = (JSONObject) c.clone();
                config.remove("subServiceId");
                out.add(config);
            }
            return out;
        });
        IdsServer.route("/ids/clientproxy/modelresult/list", ModelResultRoutes::results);
    }

    /** A page of the result rows of a model type and result type that meet the filter: {total, rows}. */
    private static Object results(JSONObject b) {
        List<String[]> conditions = IdsServer.conditions(b.getString("filter"), false);
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject r : IdsServer.where("modelResults", "subServiceId", b.getString("subServiceId"),
                "modeltypeid", b.getString("modeltypeid"), "resulttype", b.getString("resulttype"))) {
            boolean ok = true;
            for (String[] c : conditions) {
                ok = ok && IdsServer.meets(r.get(c[0]), c);
            }
            if (ok) {
                JSONObject row = (JSONObject) r.clone();
                for (String key : RESULT_KEYS) {
                    row.remove(key);
                }
                matched.add(row);
            }
        }
        int size = b.getIntValue("pageSize") > 0 ? b.getIntValue("pageSize") : 100;
        JSONObject out = new JSONObject(true);
        out.put("total", matched.size());
        out.put("rows", new JSONArray(new ArrayList<Object>(IdsServer.slice(matched, b.getIntValue("pageIndex"), size))));
        return out;
    }
}
