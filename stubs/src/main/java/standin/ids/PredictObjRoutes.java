/* Stand-in for the remote IDS server: the predict objects of the sales-forecast schemes and their configuration, the data analysis reports and the data model's lineage. */
package standin.ids;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Answers from the tables predictObjs (the objects a scheme predicts now, with their figures),
 * predictObjConfigs (the objects added to prediction), reports and lineageTables; the schemes and
 * dimension values are AnaResultRoutes'.
 */
public final class PredictObjRoutes {

    private static final String PREDICT_OBJ = "/ids/clientproxy/predictobj/";

    /** The figures of a current predict object after its dimensions: {id, name, fieldType}. */
    private static final String[][] FIGURES = {
        {"fhistoryperiods", "历史期数", "java.lang.Integer"},
        {"flastqty", "最近一期销量", "java.math.BigDecimal"},
    };

    private PredictObjRoutes() {
    }

    public static void register() {
        IdsServer.route(PREDICT_OBJ + "detail/list", PredictObjRoutes::detailList);
        IdsServer.route(PREDICT_OBJ + "config/list", PredictObjRoutes::configList);
        IdsServer.route(PREDICT_OBJ + "config/check", PredictObjRoutes::configCheck);
        IdsServer.route(PREDICT_OBJ + "config", PredictObjRoutes::config);
        IdsServer.route("/ids/clientproxy/dataanalysis/report/list", PredictObjRoutes::reportList);
        IdsServer.route("/ids/clientproxy/dataanalysis/report/get", PredictObjRoutes::report);
        IdsServer.route("/ids/clientproxy/datamodel/lineage/graph", PredictObjRoutes::lineageGraph);
        IdsServer.route("/ids/clientproxy/datamodel/lineage/table", PredictObjRoutes::lineageTable);
    }

    private static String[] dims(JSONObject scheme) {
        return scheme.getString("fpredimentype").split("/");
    }

    /** A code's parts ("ORG01->WH01->M001"). */
    private static String[] parts(String code) {
        return code == null ? new String[0] : code.split("->", -1);
    }

    /**
     * A predict object as a filter row: {labelId: number} per dimension of the code, plus the
     * single-valued parents of those values (e.g. the material's supplier) for the filter items.
     */
    private static JSONObject row(String subServiceId, String[] dims, String code) {
        JSONObject row = new JSONObject(true);
        String[] parts = parts(code);
        for (int i = 0; i < dims.length && i < parts.length; i++) {
            row.put(dims[i], parts[i]);
        }
        for (int i = 0; i < dims.length && i < parts.length; i++) {
            JSONObject value = AnaResultRoutes.dimValue(subServiceId, dims[i], parts[i]);
            JSONObject parents = value == null ? null : value.getJSONObject("parents");
            for (String labelId : parents == null ? new ArrayList<String>() : parents.keySet()) {
                if (!row.containsKey(labelId) && parents.get(labelId) instanceof String) {
                    row.put(labelId, parents.getString(labelId));
                }
            }
        }
        return row;
    }

    /** The records of a table for the request's scheme kept by its filter values (filterItemValuesDTOList). */
    private static List<JSONObject> kept(String table, String subServiceId, JSONObject scheme, JSONObject b) {
        String[] dims = dims(scheme);
        JSONArray filters = b.getJSONArray("filterItemValuesDTOList");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : IdsServer.where(table, "subServiceId", subServiceId, "fmodeltypeid", scheme.getString("fmodeltypeid"))) {
            if (AnaResultRoutes.matches(row(subServiceId, dims, r.getString("fpredimentypeCode")), filters)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A column of the predict objects' list: orderable, not filterable. */
    private static JSONObject field(String id, String name, String fieldType) {
        return AnaResultRoutes.field(id, name, fieldType, true, false);
    }

    /**
     * The objects a scheme predicts now, kept by the filter values, ordered (orderByExpr "field
     * [asc|desc]") and paged: {fields: [{id, name, fieldType, allowOrder, allowFilter}], result:
     * {records, total, current, size}}; the columns are the code, one per dimension (its value's
     * name) and the figures; with needRecord false the records are left out.
     */
    private static JSONObject detailList(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        String subServiceId = b.getString("subServiceId");
        String[] dims = dims(scheme);
        String[] dimNames = scheme.getString("fpredimentypeFname").split("/");
        JSONArray fields = new JSONArray();
        fields.add(field("fpredimentypecode", "预测对象编码", "java.lang.String"));
        for (int i = 0; i < dims.length; i++) {
            fields.add(field(dims[i], i < dimNames.length ? dimNames[i] : dims[i], "java.lang.String"));
        }
        for (String[] f : FIGURES) {
            fields.add(field(f[0], f[1], f[2]));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : kept("predictObjs", subServiceId, scheme, b)) {
            JSONObject rec = new JSONObject(true);
            rec.put("fpredimentypecode", r.getString("fpredimentypeCode"));
            String[] parts = parts(r.getString("fpredimentypeCode"));
            for (int i = 0; i < dims.length && i < parts.length; i++) {
                rec.put(dims[i], AnaResultRoutes.name(subServiceId, dims[i], parts[i]));
            }
            for (String[] f : FIGURES) {
                rec.put(f[0], r.get(f[0]));
            }
            rows.add(rec);
        }
        rows.sort(IdsServer.order(b.getString("orderByExpr"), (x, y) -> 0));
        JSONObject result = IdsServer.page(rows, b.getLongValue("current"), b.getLongValue("size"));
        if (!b.getBooleanValue("needRecord")) {
            result.put("records", new JSONArray());
        }
        JSONObject out = new JSONObject(true);
        out.put("fields", fields);
        out.put("result", result);
        return out;
    }

    /** The objects added to prediction for a scheme, kept by the filter values and paged: {records, total, current, size}. */
    private static JSONObject configList(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        List<JSONObject> rows = kept("predictObjConfigs", b.getString("subServiceId"), scheme, b);
        return IdsServer.page(rows, b.getLongValue("current"), b.getLongValue("size"));
    }

    private static boolean configured(String subServiceId, String fmodeltypeid, String code) {
        return IdsServer.one("predictObjConfigs", "subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid,
                "fpredimentypeCode", code) != null;
    }

    /** For each code: [{fpredimentypeCode, fispredict: 1 when added to prediction, else 0}]. */
    private static JSONArray configCheck(JSONObject b) {
        String fmodeltypeid = AnaResultRoutes.requireScheme(b).getString("fmodeltypeid");
        String subServiceId = b.getString("subServiceId");
        JSONArray out = new JSONArray();
        JSONArray codes = b.getJSONArray("fpredimentypeCodeList");
        for (Object code : codes == null ? new JSONArray() : codes) {
            JSONObject jo = new JSONObject(true);
            jo.put("fpredimentypeCode", code);
            jo.put("fispredict", configured(subServiceId, fmodeltypeid, String.valueOf(code)) ? 1 : 0);
            out.add(jo);
        }
        return out;
    }

    /**
     * Adds the codes to prediction (faction "add"; codes already added stay as they are) or takes
     * them out ("delete"); each code must have one part per dimension of the scheme. Answers
     * {count}: how many records changed.
     */
    private static JSONObject config(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        String subServiceId = b.getString("subServiceId");
        String fmodeltypeid = scheme.getString("fmodeltypeid");
        String action = b.getString("faction");
        if (!"add".equals(action) && !"delete".equals(action)) {
            throw new IdsServer.Refusal("不支持的操作: " + action);
        }
        JSONArray codes = b.getJSONArray("fpredimentypeCodeList");
        if (codes == null || codes.isEmpty()) {
            throw new IdsServer.Refusal("请选择预测对象");
        }
        int dimCount = dims(scheme).length;
        for (Object code : codes) {
            String[] parts = parts(String.valueOf(code));
            boolean blank = false;
            for (String p : parts) {
                blank = blank || p.trim().isEmpty() || "null".equals(p);
            }
            if (parts.length != dimCount || blank) {
                throw new IdsServer.Refusal("预测对象编码与方案维度不符: " + code);
            }
        }
        int count = 0;
        JSONArray table = IdsServer.table("predictObjConfigs");
        for (Object o : codes) {
            String code = String.valueOf(o);
            if ("add".equals(action) && !configured(subServiceId, fmodeltypeid, code)) {
                JSONObject rec = new JSONObject(true);
                rec.put("subServiceId", subServiceId);
                rec.put("fmodeltypeid", fmodeltypeid);
                rec.put("fpredimentypeCode", code);
                rec.put("fuserid", b.getString("fuserid"));
                rec.put("fusername", b.getString("fusername"));
                table.add(rec);
                count++;
            } else if ("delete".equals(action)) {
                for (Iterator<Object> it = table.iterator(); it.hasNext();) {
                    JSONObject r = (JSONObject) it.next();
                    if (subServiceId.equals(r.getString("subServiceId")) && fmodeltypeid.equals(r.getString("fmodeltypeid"))
                            && code.equals(r.getString("fpredimentypeCode"))) {
                        it.remove();
                        count++;
                    }
                }
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("count", count);
        return out;
    }

    /** The sub-service's data analysis reports: [{id, title}] in seed order. */
    private static JSONArray reportList(JSONObject b) {
        JSONArray out = new JSONArray();
        for (JSONObject r : IdsServer.where("reports", "subServiceId", AnaResultRoutes.subServiceId(b))) {
            JSONObject jo = new JSONObject(true);
            jo.put("id", r.getLongValue("id"));
            jo.put("title", r.getString("title"));
            out.add(jo);
        }
        return out;
    }

    /** One report of the sub-service {id, title, content}; refused when it has no such report. */
    private static JSONObject report(JSONObject b) {
        JSONObject r = IdsServer.one("reports", "subServiceId", AnaResultRoutes.subServiceId(b), "id", b.getString("reportId"));
        if (r == null) {
            throw new IdsServer.Refusal("报告不存在");
        }
        JSONObject out = new JSONObject(true);
        out.put("id", r.getLongValue("id"));
        out.put("title", r.getString("title"));
        out.put("content", r.getString("content"));
        return out;
    }

    /** The sub-service's warehouse tables for the lineage graph: [{fqn, tblName, tblType, inputs}]. */
    private static JSONArray lineageGraph(JSONObject b) {
        JSONArray out = new JSONArray();
        for (JSONObject t : IdsServer.where("lineageTables", "subServiceId", AnaResultRoutes.subServiceId(b))) {
            JSONObject jo = new JSONObject(true);
            jo.put("fqn", t.get("fqn"));
            jo.put("tblName", t.getString("tblName"));
            jo.put("tblType", t.getString("tblType"));
            jo.put("inputs", t.get("inputs") == null ? new JSONArray() : t.get("inputs"));
            out.add(jo);
        }
        return out;
    }

    /** One table {tblName, tblComment, tblType, nodeType, tblColumns}; refused when the sub-service has no such table. */
    private static JSONObject lineageTable(JSONObject b) {
        JSONObject t = IdsServer.one("lineageTables", "subServiceId", AnaResultRoutes.subServiceId(b), "tblName", b.getString("tableName"));
        if (t == null) {
            throw new IdsServer.Refusal("数据表不存在");
        }
        JSONObject out = new JSONObject(true);
        out.put("tblName", t.getString("tblName"));
        out.put("tblComment", t.getString("tblComment"));
        out.put("tblType", t.getString("tblType"));
        out.put("nodeType", t.getString("nodeType"));
        out.put("tblColumns", t.get("tblColumns") == null ? new JSONArray() : t.get("tblColumns"));
        return out;
    }
}
