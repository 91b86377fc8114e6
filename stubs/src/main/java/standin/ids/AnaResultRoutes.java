/* Stand-in for the remote IDS server: the sales-forecast schemes, their dimension filter items and values, the home overview, the sub-service config status and the model config items. */
package standin.ids;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Answers from the tables schemes, dimValues, overviews, configStatus and modelConfigItems.
 */
public final class AnaResultRoutes {

    private static final String ANA = "/ids/clientproxy/anaresult/";

    /** Label type of a forecast dimension (FilterItemTypeEnum.DIM); filter items get another type. */
    static final String DIM = "dim";
    static final String FILTER_ITEM = "filteritem";

    private AnaResultRoutes() {
    }

    public static void register() {
        IdsServer.route(ANA + "scheme/online/list", b -> schemes(b, true));
        IdsServer.route(ANA + "scheme/list", b -> schemes(b, false));
        IdsServer.route(ANA + "filteritem/get", AnaResultRoutes::filterItem);
        IdsServer.route(ANA + "filteritem/value/level", AnaResultRoutes::valueLevel);
        IdsServer.route(ANA + "home/overview", AnaResultRoutes::homeOverview);
        IdsServer.route("/ids/clientproxy/materialsale/filteritem/value/level", AnaResultRoutes::materialSaleValueLevel);
        IdsServer.route("/ids/clientproxy/subservice/config/status", AnaResultRoutes::configStatus);
        IdsServer.route("/ids/clientproxy/modelconfig/item/get", AnaResultRoutes::modelConfigItems);
    }

    /** The sub-service id of a request; refused when no subscription has it. Shared with the other routes of the forecast app. */
    static String subServiceId(JSONObject b) {
        String subServiceId = b.getString("subServiceId");
        if (IdsServer.one("subs", "subServiceId", subServiceId) == null) {
            throw new IdsServer.Refusal("子服务不存在");
        }
        return subServiceId;
    }

    /** A dimension value record of a sub-service, or null. Shared with the other routes of the forecast app. */
    static JSONObject dimValue(String subServiceId, String labelId, String number) {
        return IdsServer.one("dimValues", "subServiceId", subServiceId, "labelId", labelId, "number", number);
    }

    /** The name of a dimension value, else its number. Shared with the other routes of the forecast app. */
    static String name(String subServiceId, String labelId, String number) {
        return name(dimValue(subServiceId, labelId, number), number);
    }

    /** The name of a dimension value record, else (no record or no name) its number. */
    static String name(JSONObject dimValue, String number) {
        return dimValue == null || dimValue.getString("name") == null ? number : dimValue.getString("name");
    }

    /** A scheme record of a sub-service, or null. Shared with the other routes of the forecast app. */
    public static JSONObject scheme(String subServiceId, String fmodeltypeid) {
        return IdsServer.one("schemes", "subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid);
    }

    /** The scheme a request names (subServiceId, fmodeltypeid); refused when the sub-service, then when its scheme, is unknown. */
    static JSONObject requireScheme(JSONObject b) {
        JSONObject scheme = scheme(subServiceId(b), b.getString("fmodeltypeid"));
        if (scheme == null) {
            throw new IdsServer.Refusal("预测方案不存在");
        }
        return scheme;
    }

    /** A list column as the detail lists describe it: {id, name, fieldType, allowOrder, allowFilter}. */
    static JSONObject field(String id, String name, String fieldType, boolean allowOrder, boolean allowFilter) {
        JSONObject f = new JSONObject(true);
        f.put("id", id);
        f.put("name", name);
        f.put("fieldType", fieldType);
        f.put("allowOrder", allowOrder);
        f.put("allowFilter", allowFilter);
        return f;
    }

    private static JSONArray schemes(JSONObject b, boolean onlineOnly) {
        JSONArray out = new JSONArray();
        for (JSONObject s : IdsServer.where("schemes", "subServiceId", subServiceId(b))) {
            if (!onlineOnly || s.getBooleanValue("online")) {
                out.add(s.clone());
            }
        }
        return out;
    }

    /** "a/b/c" split on "/", empty for null. */
    private static String[] parts(String s) {
        return s == null || s.trim().isEmpty() ? new String[0] : s.split("/");
    }

    private static JSONObject label(String labelId, String labelName, String type) {
        JSONObject jo = new JSONObject(true);
        jo.put("labelId", labelId);
        jo.put("labelName", labelName);
        jo.put("type", type);
        return jo;
    }

    /**
     * The scheme's filter labels: one per dimension of fpredimentype (type dim, in order); for the
     * outlier pages the scheme's filter items (ffilteritem, type filteritem) go before the last dimension.
     */
    static JSONArray labels(JSONObject scheme, boolean outlier) {
        String[] dims = parts(scheme.getString("fpredimentype"));
        String[] dimNames = parts(scheme.getString("fpredimentypeFname"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < dims.length; i++) {
            out.add(label(dims[i], i < dimNames.length ? dimNames[i] : dims[i], DIM));
        }
        if (outlier) {
            String[] items = parts(scheme.getString("ffilteritem"));
            String[] itemNames = parts(scheme.getString("ffilteritemFname"));
            int at = Math.max(out.size() - 1, 0);
            for (int i = 0; i < items.length; i++) {
                out.add(at + i, label(items[i], i < itemNames.length ? itemNames[i] : items[i], FILTER_ITEM));
            }
        }
        return out;
    }

    private static JSONObject filterItem(JSONObject b) {
        JSONObject scheme = requireScheme(b);
        JSONArray values = new JSONArray();
        String[] types = parts(scheme.getString("fprevaluetype"));
        String[] typeNames = parts(scheme.getString("fprevaluetypeFname"));
        for (int i = 0; i < types.length; i++) {
            JSONObject v = new JSONObject(true);
            v.put("id", types[i]);
            v.put("name", i < typeNames.length ? typeNames[i] : types[i]);
            values.add(v);
        }
        JSONObject valueType = new JSONObject(true);
        valueType.put("labelId", "fprevaluetype");
        valueType.put("labelName", "预测值类型");
        valueType.put("value", values);
        JSONArray valueTypes = new JSONArray();
        valueTypes.add(valueType);
        JSONObject out = new JSONObject(true);
        out.put("predimenttypeArray", labels(scheme, b.getBooleanValue("fisOutlier")));
        out.put("fprevaluetypeArray", valueTypes);
        return out;
    }

    /** True when a record's optional field is absent, or the asked value is absent, or both agree. */
    private static boolean sameOrOpen(JSONObject record, String field, String asked) {
        String v = record.getString(field);
        return v == null || v.isEmpty() || asked == null || asked.isEmpty() || v.equals(asked);
    }

    /** The dimension values of one label in a scope (scheme or material-sale scheme, either may be null). */
    private static List<JSONObject> values(String subServiceId, String labelId, String fmodeltypeid, String schemeNumber) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : IdsServer.where("dimValues", "subServiceId", subServiceId, "labelId", labelId)) {
            if (sameOrOpen(r, "fmodeltypeid", fmodeltypeid) && sameOrOpen(r, "schemeNumber", schemeNumber)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A value's parents {labelId: number or [numbers]} as sets. */
    private static Map<String, Set<String>> parentsOf(JSONObject record) {
        Map<String, Set<String>> out = new HashMap<>();
        JSONObject parents = record.getJSONObject("parents");
        if (parents == null) {
            return out;
        }
        for (String labelId : parents.keySet()) {
            Object v = parents.get(labelId);
            Set<String> numbers = new HashSet<>();
            if (v instanceof JSONArray) {
                for (Object o : (JSONArray) v) {
                    numbers.add(String.valueOf(o));
                }
            } else if (v != null) {
                numbers.add(String.valueOf(v));
            }
            out.put(labelId, numbers);
        }
        return out;
    }

    /** The parents of a value and, through the parents' own records, theirs: {labelId: numbers}. */
    private static Map<String, Set<String>> ancestors(JSONObject record, String subServiceId, String fmodeltypeid, String schemeNumber) {
        Map<String, Set<String>> out = new HashMap<>();
        List<JSONObject> todo = new ArrayList<>();
        todo.add(record);
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            JSONObject r = todo.remove(0);
            if (!seen.add(r.getString("labelId") + "/" + r.getString("number"))) {
                continue;
            }
            for (Map.Entry<String, Set<String>> e : parentsOf(r).entrySet()) {
                Set<String> numbers = out.get(e.getKey());
                if (numbers == null) {
                    numbers = new HashSet<>();
                    out.put(e.getKey(), numbers);
                }
                numbers.addAll(e.getValue());
                for (JSONObject p : values(subServiceId, e.getKey(), fmodeltypeid, schemeNumber)) {
                    if (e.getValue().contains(p.getString("number"))) {
                        todo.add(p);
                    }
                }
            }
        }
        return out;
    }

    /** The chosen numbers of a filter value ("a,b"); empty for none or "-1" (nothing chosen). */
    private static Set<String> chosen(String values) {
        Set<String> out = new HashSet<>();
        if (values == null || values.trim().isEmpty() || "-1".equals(values.trim())) {
            return out;
        }
        for (String v : values.split(",")) {
            if (!v.trim().isEmpty()) {
                out.add(v.trim());
            }
        }
        return out;
    }

    /**
     * True when a row keeps every choice of the filter values [{labelId, values}]: for each label with
     * a choice, the row's value under that label ({labelId: number} in the row) is one of the chosen
     * numbers. Labels with nothing chosen ("-1" or empty) and labels the row has no value for do not
     * limit it. For the routes that filter result rows (trends, details, marks) by the dimension filter.
     */
    public static boolean matches(JSONObject row, JSONArray filterValues) {
        if (filterValues == null) {
            return true;
        }
        for (Object o : filterValues) {
            JSONObject f = (JSONObject) o;
            Set<String> chosen = chosen(f.getString("values"));
            String v = row.getString(f.getString("labelId"));
            if (!chosen.isEmpty() && v != null && !chosen.contains(v)) {
                return false;
            }
        }
        return true;
    }

    /** Searches (number or name containing the text, any case) and pages [{id, number, name}]: {records, total, current, size}. */
    private static JSONObject page(List<JSONObject> kept, JSONObject b) {
        String search = b.getString("search");
        String text = search == null ? "" : search.trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        for (JSONObject r : kept) {
            String number = r.getString("number");
            if (number == null) {
                continue;
            }
            String name = r.getString("name") == null ? "" : r.getString("name");
            boolean hit = text.isEmpty() || number.toLowerCase().contains(text) || name.toLowerCase().contains(text);
            if (hit && numbers.add(number)) {
                JSONObject v = new JSONObject(true);
                v.put("id", number);
                v.put("number", number);
                v.put("name", r.getString("name"));
                found.add(v);
            }
        }
        int size = b.containsKey("limit") ? b.getIntValue("limit") : b.getIntValue("size");
        return IdsServer.page(found, b.getIntValue("current"), size);
    }

    /** Values of one label of a scheme, narrowed by the earlier levels' choices (prevFilterValues), searched and paged. */
    private static JSONObject valueLevel(JSONObject b) {
        String subServiceId = subServiceId(b);
        String fmodeltypeid = b.getString("fmodeltypeid");
        JSONArray prev = b.getJSONArray("prevFilterValues");
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject r : values(subServiceId, b.getString("labelId"), fmodeltypeid, null)) {
            Map<String, Set<String>> ancestors = ancestors(r, subServiceId, fmodeltypeid, null);
            boolean ok = true;
            for (Object o : prev == null ? new JSONArray() : prev) {
                JSONObject f = (JSONObject) o;
                Set<String> chosen = chosen(f.getString("values"));
                Set<String> mine = ancestors.get(f.getString("labelId"));
                if (!chosen.isEmpty() && mine != null) {
                    Set<String> common = new HashSet<>(mine);
                    common.retainAll(chosen);
                    ok = ok && !common.isEmpty();
                }
            }
            if (ok) {
                kept.add(r);
            }
        }
        return page(kept, b);
    }

    /** Values of a material-sale scheme's dimension (dimType), kept when one of their ancestors is among the chosen first-level values. */
    private static JSONObject materialSaleValueLevel(JSONObject b) {
        String subServiceId = subServiceId(b);
        String schemeNumber = b.getString("schemeNumber");
        JSONArray dim1 = b.getJSONArray("dim1levelList");
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject r : values(subServiceId, b.getString("dimType"), null, schemeNumber)) {
            boolean ok = dim1 == null || dim1.isEmpty();
            for (Set<String> numbers : ancestors(r, subServiceId, null, schemeNumber).values()) {
                for (Object n : dim1 == null ? new JSONArray() : dim1) {
                    ok = ok || numbers.contains(String.valueOf(n));
                }
            }
            if (ok) {
                kept.add(r);
            }
        }
        return page(kept, b);
    }

    /**
     * One entry per online scheme: its name, the average of its error figures, the figures for the
     * error chart, and homeOverview {currentCount, totalCount, "&lt;labelId&gt;Count" per dimension}.
     */
    private static JSONArray homeOverview(JSONObject b) {
        String subServiceId = subServiceId(b);
        JSONArray out = new JSONArray();
        for (JSONObject s : IdsServer.where("schemes", "subServiceId", subServiceId)) {
            if (!s.getBooleanValue("online")) {
                continue;
            }
            String fmodeltypeid = s.getString("fmodeltypeid");
            JSONObject figures = IdsServer.one("overviews", "subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid);
            JSONArray errors = figures == null ? null : figures.getJSONArray("predictErrors");
            JSONObject overview = new JSONObject(true);
            overview.put("currentCount", figures == null ? 0 : figures.getLongValue("currentCount"));
            overview.put("totalCount", figures == null ? 0 : figures.getLongValue("totalCount"));
            for (Object o : labels(s, false)) {
                String labelId = ((JSONObject) o).getString("labelId");
                Set<String> numbers = new HashSet<>();
                for (JSONObject v : values(subServiceId, labelId, fmodeltypeid, null)) {
                    numbers.add(v.getString("number"));
                }
                overview.put(labelId + "Count", numbers.size());
            }
            JSONObject jo = new JSONObject(true);
            jo.put("fmodeltypeid", fmodeltypeid);
            jo.put("fmodeltypeidFname", s.getString("fmodeltypeidFname"));
            jo.put("avgPredictError", average(errors));
            jo.put("predictErrors", errors == null ? new JSONArray() : errors);
            jo.put("homeOverview", overview);
            out.add(jo);
        }
        return out;
    }

    /** The mean of the figures' "error", 2 decimals; null without figures. */
    private static BigDecimal average(JSONArray errors) {
        if (errors == null || errors.isEmpty()) {
            return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : errors) {
            sum = sum.add(((JSONObject) o).getBigDecimal("error"));
        }
        return sum.divide(BigDecimal.valueOf(errors.size()), 2, RoundingMode.HALF_UP);
    }

    /** The sub-service's configuration steps, with the counts of its schemes and of the online ones. */
    private static JSONObject configStatus(JSONObject b) {
        String subServiceId = subServiceId(b);
        JSONObject status = IdsServer.one("configStatus", "subServiceId", subServiceId);
        int online = 0;
        List<JSONObject> schemes = IdsServer.where("schemes", "subServiceId", subServiceId);
        for (JSONObject s : schemes) {
            online += s.getBooleanValue("online") ? 1 : 0;
        }
        JSONObject out = new JSONObject(true);
        out.put("steps", status == null || status.get("steps") == null ? new JSONArray() : status.get("steps"));
        out.put("schemeCount", schemes.size());
        out.put("onlineSchemeCount", online);
        return out;
    }

    /** {key: {fitemkey, fitemvalue}} for each of the comma-separated itemKeys the sub-service has. */
    private static JSONObject modelConfigItems(JSONObject b) {
        String subServiceId = subServiceId(b);
        Map<String, Object> out = new LinkedHashMap<>();
        String keys = b.getString("itemKeys");
        for (String key : keys == null ? new String[0] : keys.split(",")) {
            JSONObject item = IdsServer.one("modelConfigItems", "subServiceId", subServiceId, "fitemkey", key.trim());
            if (item != null) {
                JSONObject jo = new JSONObject(true);
                jo.put("fitemkey", key.trim());
                jo.put("fitemvalue", item.get("fitemvalue"));
                out.put(key.trim(), jo);
            }
        }
        return new JSONObject(out);
    }
}
