/* Stand-in for the remote IDS server: the apps' result configurations and result data (AnaResultRoutes serves the model configuration items). */
package standin.ids;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Records: "resultConfigs" {subServiceId, id, name, resultTypeList: [{id, name, fields: [{id, name}]}]};
 * "modelResults" {subServiceId, modeltypeid, resulttype, …result fields}. A result filter is "field op value [and field op value…]" with op one of
 * = != &lt;&gt; &gt; &gt;= &lt; &lt;= (values may be quoted).
 */
public final class ModelResultRoutes {

    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|!=|<>|=|>|<)\\s*('([^']*)'|[^\\s'<>=!]+)\\s*");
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
        List<String[]> conditions = conditions(b.getString("filter"));
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject r : IdsServer.where("modelResults", "subServiceId", b.getString("subServiceId"),
                "modeltypeid", b.getString("modeltypeid"), "resulttype", b.getString("resulttype"))) {
            boolean ok = true;
            for (String[] c : conditions) {
                ok = ok && meets(r.get(c[0]), c[1], c[2]);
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

    private static List<String[]> conditions(String filter) {
        List<String[]> out = new ArrayList<>();
        if (filter == null || filter.trim().isEmpty()) {
            return out;
        }
        for (String part : filter.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IdsServer.Refusal("过滤条件无法识别：" + part);
            }
            out.add(new String[]{m.group(1), m.group(2), m.group(4) != null ? m.group(4) : m.group(3)});
        }
        return out;
    }

    private static boolean meets(Object actual, String op, String expected) {
        if (actual == null) {
            return "!=".equals(op) || "<>".equals(op);
        }
        int cmp = AnalysisRoutes.compare(actual, expected);
        switch (op) {
            case "=":
                return cmp == 0;
            case "!=":
            case "<>":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            default:
                return cmp <= 0;
        }
    }
}
