/* Stand-in for the remote IDS server: the sales-forecast analysis (trends, prediction details and their export, influence factors, algorithm errors) and the product analysis (material sales, sale contribution). */
package standin.ids;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Answers from the tables forecastResults, algorithms, influenceFactors and exports (sales forecast)
 * and materialSaleSchemes, saleContributeSchemes and saleRecords (product analysis); names of
 * dimension values come from dimValues (record shapes in the seeds stubs/data/analysis.json and
 * stubs/data/productanalysis.json).
 * <ul>
 * <li>forecastResults: one record per scheme and forecast object, {subServiceId, fmodeltypeid,
 * fpredimentypeCode ("ORG01->WH01->M001"), fprice, fupdatetime, fperiod: [periods], fqty: [actual
 * quantities, null for periods still to come], fpreqty: [predicted], algorithms: {algorithmId:
 * [predicted]}}; amounts are quantities times fprice. A detail row is one object in one period.</li>
 * <li>saleRecords: {subServiceId, fmonthoffset (the sale month: -1 the last month, -6 six months
 * ago), famount, and the number of each dimension (labelId: number)}.</li>
 * </ul>
 */
public final class AnalysisRoutes {

    private static final String ANA = "/ids/clientproxy/anaresult/";
    private static final String SALE = "/ids/clientproxy/materialsale/";

    /** A detail row is an outlier when its actual value is off the prediction by this many percent or more. */
    private static final BigDecimal OUTLIER_PERCENT = BigDecimal.valueOf(30);

    /** The sale contribution and sankey levels show the top this many values. */
    private static final int TOP = 10;

    private AnalysisRoutes() {
    }

    public static void register() {
        IdsServer.route(ANA + "trend/year", AnalysisRoutes::yearTrend);
        IdsServer.route(ANA + "trend/last", AnalysisRoutes::lastTrend);
        IdsServer.route(ANA + "trend/last/detail", AnalysisRoutes::lastTrendDetail);
        IdsServer.route(ANA + "detail/list", AnalysisRoutes::detailList);
        IdsServer.route(ANA + "detail/summary", AnalysisRoutes::detailSummary);
        IdsServer.route(ANA + "detail/export", AnalysisRoutes::export);
        IdsServer.route(ANA + "detail/export/progress", AnalysisRoutes::exportProgress);
        IdsServer.route(ANA + "detail/export/url", AnalysisRoutes::exportUrl);
        IdsServer.route(ANA + "influence/factor", AnalysisRoutes::influenceFactor);
        IdsServer.route(ANA + "algorithm/error", AnalysisRoutes::algorithmError);
        IdsServer.route(SALE + "scheme/list", b -> records("materialSaleSchemes", AnaResultRoutes.subServiceId(b)));
        IdsServer.route(SALE + "dim1level/list", AnalysisRoutes::dim1levels);
        IdsServer.route(SALE + "ana", AnalysisRoutes::materialSaleAna);
        IdsServer.route(SALE + "contribute/scheme/list", b -> records("saleContributeSchemes", AnaResultRoutes.subServiceId(b)));
        IdsServer.route(SALE + "contribute/ana", AnalysisRoutes::saleContributeAna);
    }

    // ---------------------------------------------------------------- common

    private static JSONArray records(String table, String subServiceId) {
        JSONArray out = new JSONArray();
        for (JSONObject r : IdsServer.where(table, "subServiceId", subServiceId)) {
            out.add(r.clone());
        }
        return out;
    }

    private static String[] parts(String s, String sep) {
        return s == null || s.trim().isEmpty() ? new String[0] : s.split(sep);
    }

    private static BigDecimal num(Object v) {
        return v == null ? null : new BigDecimal(v.toString());
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a == null ? b : b == null ? a : a.add(b);
    }

    // ---------------------------------------------------------------- forecast rows

    /**
     * The detail rows of a scheme: one per forecast object and period, with the object's dimension
     * numbers under their labelIds (and the scheme's filter items, from the material's parents), its
     * code and names, the actual and predicted quantities and amounts and the algorithms' predictions.
     */
    /** A dimension value record, from the request's lookups when it was looked up before. */
    private static JSONObject dimValue(Map<String, JSONObject> looked, String subServiceId, String labelId, String number) {
        String key = labelId + "|" + number;
        if (!looked.containsKey(key)) {
            looked.put(key, AnaResultRoutes.dimValue(subServiceId, labelId, number));
        }
        return looked.get(key);
    }

    private static List<JSONObject> rows(JSONObject scheme) {
        String subServiceId = scheme.getString("subServiceId");
        String[] dims = parts(scheme.getString("fpredimentype"), "/");
        String[] items = parts(scheme.getString("ffilteritem"), "/");
        List<JSONObject> out = new ArrayList<>();
        // each dimension value is looked up once per request, however many results name it
        Map<String, JSONObject> dimValues = new HashMap<>();
        for (JSONObject r : IdsServer.where("forecastResults", "subServiceId", subServiceId,
                "fmodeltypeid", scheme.getString("fmodeltypeid"))) {
            String[] numbers = parts(r.getString("fpredimentypeCode"), "->");
            JSONObject object = new JSONObject(true);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < dims.length && i < numbers.length; i++) {
                object.put(dims[i], numbers[i]);
                names.add(AnaResultRoutes.name(dimValue(dimValues, subServiceId, dims[i], numbers[i]), numbers[i]));
            }
            String material = numbers.length == 0 ? null : numbers[numbers.length - 1];
            String materialLabel = dims.length == 0 ? null : dims[dims.length - 1];
            JSONObject materialValue = dimValue(dimValues, subServiceId, materialLabel, material);
            JSONObject parents = materialValue == null ? null : materialValue.getJSONObject("parents");
            String materialName = AnaResultRoutes.name(materialValue, material);
            for (String item : items) {
                Object p = parents == null ? null : parents.get(item);
                object.put(item, p instanceof JSONArray ? ((JSONArray) p).getString(0) : p);
            }
            BigDecimal price = r.getBigDecimal("fprice") == null ? BigDecimal.ONE : r.getBigDecimal("fprice");
            JSONArray periods = r.getJSONArray("fperiod");
            JSONObject algorithms = r.getJSONObject("algorithms");
            for (int i = 0; i < periods.size(); i++) {
                JSONObject row = new JSONObject(true);
                row.putAll(object);
                row.put("fpredimentypeCode", r.getString("fpredimentypeCode"));
                row.put("fpredimentypeCodeName", String.join("->", names));
                row.put("fmaterialnumber", material);
                row.put("fmaterialname", materialName);
                row.put("fperiod", periods.getString(i));
                row.put("fupdatetime", r.getString("fupdatetime"));
                BigDecimal qty = num(at(r.getJSONArray("fqty"), i));
                BigDecimal preqty = num(at(r.getJSONArray("fpreqty"), i));
                row.put("fqty", qty);
                row.put("fpreqty", preqty);
                row.put("famount", qty == null ? null : qty.multiply(price));
                row.put("fpreamount", preqty == null ? null : preqty.multiply(price));
                JSONObject algo = new JSONObject(true);
                for (String id : algorithms == null ? new HashSet<String>() : algorithms.keySet()) {
                    BigDecimal v = num(at(algorithms.getJSONArray(id), i));
                    JSONObject values = new JSONObject(true);
                    values.put("fqty", v);
                    values.put("famount", v == null ? null : v.multiply(price));
                    algo.put(id, values);
                }
                row.put("algorithms", algo);
                out.add(row);
            }
        }
        return out;
    }

    private static Object at(JSONArray a, int i) {
        return a == null || i >= a.size() ? null : a.get(i);
    }

    /** The value type of a query (fqty or famount; fqty when none is given). */
    private static String valueType(JSONObject b) {
        JSONObject dto = b.getJSONObject("prevaluetypeDTO");
        String id = dto == null ? null : dto.getString("id");
        return "famount".equals(id) ? "famount" : "fqty";
    }

    private static String valueName(JSONObject b) {
        JSONObject dto = b.getJSONObject("prevaluetypeDTO");
        return dto == null || dto.getString("name") == null ? "销量" : dto.getString("name");
    }

    /** The predicted field of a value type: fpreqty or fpreamount. */
    private static String predicted(String valueType) {
        return "fpre" + valueType.substring(1);
    }

    /** The first and last day (yyyy-MM-dd) of a period of the scheme's time type. */
    private static String[] span(String period, String timeType) {
        if ("fmonth".equals(timeType)) {
            java.time.YearMonth m = java.time.YearMonth.parse(period);
            return new String[]{m.atDay(1).toString(), m.atEndOfMonth().toString()};
        }
        java.time.LocalDate d = java.time.LocalDate.parse(period);
        return new String[]{d.toString(), ("fweek".equals(timeType) ? d.plusDays(6) : d).toString()};
    }

    /** The rows of a scheme (all its rows) kept by the query's dimension filter and date range (a period overlapping it). */
    private static List<JSONObject> filtered(JSONObject scheme, List<JSONObject> rows, JSONObject b) {
        String start = b.getString("startTime");
        String end = b.getString("endTime");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) {
            String[] span = span(row.getString("fperiod"), scheme.getString("fpretimetype"));
            boolean inRange = (start == null || span[1].compareTo(start) >= 0) && (end == null || span[0].compareTo(end) <= 0);
            if (inRange && AnaResultRoutes.matches(row, b.getJSONArray("filterItemValuesDTOList"))) {
                out.add(row);
            }
        }
        return out;
    }

    /** The latest period of a scheme's rows (all of them) with an actual value, or null. */
    private static String lastActualPeriod(List<JSONObject> rows) {
        String last = null;
        for (JSONObject row : rows) {
            if (row.get("fqty") != null && (last == null || row.getString("fperiod").compareTo(last) > 0)) {
                last = row.getString("fperiod");
            }
        }
        return last;
    }

    private static List<String> periods(List<JSONObject> rows) {
        Set<String> out = new TreeSet<>();
        for (JSONObject row : rows) {
            out.add(row.getString("fperiod"));
        }
        return new ArrayList<>(out);
    }

    /** Per period, the sum of a field over the rows (null where no row has it). */
    private static List<BigDecimal> sums(List<JSONObject> rows, List<String> periods, String field, String algorithmId) {
        List<BigDecimal> out = new ArrayList<>();
        for (String p : periods) {
            BigDecimal sum = null;
            for (JSONObject row : rows) {
                if (p.equals(row.getString("fperiod"))) {
                    Object v = algorithmId == null ? row.get(field)
                            : row.getJSONObject("algorithms").getJSONObject(algorithmId) == null ? null
                            : row.getJSONObject("algorithms").getJSONObject(algorithmId).get(field);
                    sum = add(sum, num(v));
                }
            }
            out.add(sum);
        }
        return out;
    }

    private static JSONObject series(String label, List<BigDecimal> values) {
        JSONObject jo = new JSONObject(true);
        jo.put("label", label);
        jo.put("value", values);
        return jo;
    }

    /** The algorithms seen in the rows, in the order of the algorithms table. */
    private static List<JSONObject> algorithms(JSONObject scheme, List<JSONObject> rows) {
        Set<String> seen = new HashSet<>();
        for (JSONObject row : rows) {
            seen.addAll(row.getJSONObject("algorithms").keySet());
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : IdsServer.where("algorithms", "subServiceId", scheme.getString("subServiceId"),
                "fmodeltypeid", scheme.getString("fmodeltypeid"))) {
            if (seen.contains(a.getString("algorithmId"))) {
                out.add(a);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- trends

    /** The last 12 periods: actual and predicted sums and each algorithm's (with its algorithmId). */
    private static JSONObject yearTrend(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        List<JSONObject> rows = filtered(scheme, rows(scheme), b);
        List<String> periods = periods(rows);
        periods = periods.subList(Math.max(0, periods.size() - 12), periods.size());
        String type = valueType(b);
        JSONArray values = new JSONArray();
        values.add(series("实际" + valueName(b), sums(rows, periods, type, null)));
        values.add(series("预测" + valueName(b), sums(rows, periods, predicted(type), null)));
        for (JSONObject a : algorithms(scheme, rows)) {
            JSONObject s = series(a.getString("name"), sums(rows, periods, type, a.getString("algorithmId")));
            s.put("algorithmId", a.getString("algorithmId"));
            values.add(s);
        }
        JSONObject out = new JSONObject(true);
        out.put("title", scheme.getString("fmodeltypeidFname") + "：近" + periods.size() + "期" + valueName(b) + "趋势");
        out.put("ftimeList", periods);
        out.put("valueArray", values);
        return out;
    }

    /** The recent periods of the rows: the last three up to the scheme's last actual period and those predicted after them. */
    private static List<String> recentPeriods(List<JSONObject> rows, String last) {
        List<String> periods = periods(rows);
        int at = last == null ? 0 : Math.max(0, periods.indexOf(last) - 2);
        return periods.subList(at, periods.size());
    }

    /** A period as the recent trend chart names its points: "24.03" for a month, "24.03.04" for a day or week. */
    private static String shortName(String period) {
        return period.substring(2).replace('-', '.');
    }

    private static JSONObject lastTrend(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        List<JSONObject> all = rows(scheme);
        List<JSONObject> rows = filtered(scheme, all, b);
        String last = lastActualPeriod(all);
        List<String> periods = recentPeriods(rows, last);
        List<String> names = new ArrayList<>();
        for (String p : periods) {
            names.add(shortName(p));
        }
        String type = valueType(b);
        JSONArray values = new JSONArray();
        values.add(series("实际" + valueName(b), sums(rows, periods, type, null)));
        values.add(series("预测" + valueName(b), sums(rows, periods, predicted(type), null)));
        JSONObject out = new JSONObject(true);
        out.put("title", "最近趋势");
        out.put("lastPeriod", last);
        out.put("ftimeList", names);
        out.put("valueArray", values);
        return out;
    }

    /** The recent periods' actual, predicted and deviation (%) rows. */
    private static JSONObject lastTrendDetail(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        List<JSONObject> all = rows(scheme);
        List<JSONObject> rows = filtered(scheme, all, b);
        List<String> periods = recentPeriods(rows, lastActualPeriod(all));
        String type = valueType(b);
        List<BigDecimal> actual = sums(rows, periods, type, null);
        List<BigDecimal> pred = sums(rows, periods, predicted(type), null);
        List<BigDecimal> offset = new ArrayList<>();
        for (int i = 0; i < periods.size(); i++) {
            offset.add(offsetPercent(actual.get(i), pred.get(i)));
        }
        JSONArray values = new JSONArray();
        values.add(series("实际" + valueName(b), actual));
        values.add(series("预测" + valueName(b), pred));
        values.add(series("偏差率(%)", offset));
        JSONObject out = new JSONObject(true);
        out.put("title", "最近趋势明细");
        out.put("ftimeList", periods);
        out.put("valueArray", values);
        return out;
    }

    /** (actual - predicted) / predicted in percent, 2 decimals; null without both. */
    private static BigDecimal offsetPercent(BigDecimal actual, BigDecimal predicted) {
        if (actual == null || predicted == null || predicted.signum() == 0) {
            return null;
        }
        return actual.subtract(predicted).multiply(BigDecimal.valueOf(100)).divide(predicted, 2, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------------- prediction details

    /** The detail columns: {id, name, fieldType, allowOrder, allowFilter}. */
    private static final String[][] FIELDS = {
        {"fpredimentypecodename", "预测对象", "java.lang.String", "true", "true"},
        {"fmaterialnumber", "物料编码", "java.lang.String", "true", "true"},
        {"fmaterialname", "物料名称", "java.lang.String", "false", "true"},
        {"fqty", "实际销量", "java.math.BigDecimal", "true", "false"},
        {"fpreqty", "预测销量", "java.math.BigDecimal", "true", "false"},
        {"famount", "实际销售额", "java.math.BigDecimal", "true", "false"},
        {"fpreamount", "预测销售额", "java.math.BigDecimal", "true", "false"},
        {"offsetpercent", "偏差率(%)", "java.math.BigDecimal", "true", "false"}};

    /** The columns a query may ask for besides (queryFieldList). */
    private static final String[][] QUERY_FIELDS = {
        {"fpreperiod", "预测期间", "java.lang.String", "true", "true"},
        {"flast_update_time", "更新时间", "java.lang.String", "false", "false"},
        {"fis_outlier", "是否异常", "java.lang.Integer", "true", "true"},
        {"fis_last_period", "是否最近一期", "java.lang.Integer", "false", "true"}};

    /** A column of FIELDS or QUERY_FIELDS as its descriptor. */
    private static JSONObject field(String[] f) {
        return AnaResultRoutes.field(f[0], f[1], f[2], Boolean.parseBoolean(f[3]), Boolean.parseBoolean(f[4]));
    }

    /** The detail records of a query: its rows with the column values, the outlier flags, the dimension numbers. */
    private static List<JSONObject> details(JSONObject scheme, JSONObject b) {
        String type = valueType(b);
        List<JSONObject> all = rows(scheme);
        String last = lastActualPeriod(all);
        List<JSONObject> out = new ArrayList<>();
        List<String[]> conditions = IdsServer.conditions(b.getString("filters"), true);
        for (JSONObject row : filtered(scheme, all, b)) {
            // the rows are this request's own: each becomes its detail in place
            JSONObject d = row;
            d.remove("algorithms");
            BigDecimal offset = offsetPercent(num(row.get(type)), num(row.get(predicted(type))));
            int outlier = offset != null && offset.abs().compareTo(OUTLIER_PERCENT) >= 0 ? 1 : 0;
            int lastPeriod = row.getString("fperiod").equals(last) ? 1 : 0;
            d.put("fpredimentypecodename", row.getString("fpredimentypeCodeName"));
            d.put("offsetpercent", offset);
            d.put("fpreperiod", row.getString("fperiod"));
            d.put("flast_update_time", row.getString("fupdatetime"));
            d.put("fis_outlier", outlier);
            d.put("fis_last_period", lastPeriod);
            d.put("fisOutlier", outlier);
            d.put("fisLastPeriod", lastPeriod);
            if (keeps(d, conditions)) {
                out.add(d);
            }
        }
        // without an order, the latest period first, then by object code
        Comparator<JSONObject> byPeriod = (x, y) -> y.getString("fperiod").compareTo(x.getString("fperiod"));
        out.sort(IdsServer.order(b.getString("orderByExpr"), byPeriod.thenComparing(x -> x.getString("fpredimentypeCode"))));
        return out;
    }

    /**
     * True when a record meets the list's column filters (IdsServer.conditions, lenient); a condition on a
     * field the record lacks does not limit it.
     */
    private static boolean keeps(JSONObject d, List<String[]> conditions) {
        for (String[] c : conditions) {
            if (d.containsKey(c[0]) && !IdsServer.meets(d.get(c[0]), c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The columns (with those of queryFieldList) and, when needRecord, a page of records (current, size)
     * with the total; flastUpdateTime is the latest update of the rows.
     */
    private static JSONObject detailList(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        JSONArray fields = new JSONArray();
        for (String[] f : FIELDS) {
            fields.add(field(f));
        }
        JSONArray asked = b.getJSONArray("queryFieldList");
        for (String[] f : QUERY_FIELDS) {
            if (asked != null && asked.contains(f[0])) {
                fields.add(field(f));
            }
        }
        List<JSONObject> details = details(scheme, b);
        String updated = null;
        for (JSONObject d : details) {
            String t = d.getString("flast_update_time");
            updated = t != null && (updated == null || t.compareTo(updated) > 0) ? t : updated;
        }
        JSONObject result = new JSONObject(true);
        result.put("flastUpdateTime", updated);
        result.put("total", details.size());
        JSONArray records = new JSONArray();
        if (b.getBooleanValue("needRecord")) {
            long size = b.getLongValue("size") > 0 ? b.getLongValue("size") : 20;
            records.addAll(IdsServer.slice(details, b.getLongValue("current"), size));
        }
        result.put("records", records);
        JSONObject out = new JSONObject(true);
        out.put("fields", fields);
        out.put("result", result);
        return out;
    }

    /** The sums of the quantity and amount columns over all the query's records. */
    private static JSONObject detailSummary(JSONObject b) {
        List<JSONObject> details = details(AnaResultRoutes.requireScheme(b), b);
        JSONObject out = new JSONObject(true);
        for (String f : new String[]{"fqty", "fpreqty", "famount", "fpreamount"}) {
            BigDecimal sum = BigDecimal.ZERO;
            for (JSONObject d : details) {
                sum = add(sum, num(d.get(f)));
            }
            out.put(f, sum);
        }
        return out;
    }

    /** Makes the export file of a query at once: the export (requestId) is done, all its records dealt with. */
    private static Object export(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        String requestId = b.getString("requestId");
        if (requestId == null || requestId.isEmpty()) {
            throw new IdsServer.Refusal("缺少请求id");
        }
        int total = details(scheme, b).size();
        JSONObject export = new JSONObject(true);
        export.put("subServiceId", scheme.getString("subServiceId"));
        export.put("requestId", requestId);
        export.put("fcreator", b.getString("fcreator"));
        export.put("total", total);
        export.put("dealed", total);
        export.put("executeStatus", 1);
        export.put("url", "/ids/download/" + requestId + ".xlsx");
        IdsServer.table("exports").add(export);
        return null;
    }

    /** An export's {total, dealed, executeStatus}; one not started yet is executing with nothing dealt with. */
    private static JSONObject exportProgress(JSONObject b) {
        JSONObject export = IdsServer.one("exports", "subServiceId", AnaResultRoutes.subServiceId(b), "requestId", b.getString("requestId"));
        JSONObject out = new JSONObject(true);
        out.put("total", export == null ? 0 : export.getIntValue("total"));
        out.put("dealed", export == null ? 0 : export.getIntValue("dealed"));
        out.put("executeStatus", export == null ? 0 : export.getIntValue("executeStatus"));
        return out;
    }

    private static JSONObject exportUrl(JSONObject b) {
        JSONObject export = IdsServer.one("exports", "subServiceId", AnaResultRoutes.subServiceId(b), "requestId", b.getString("requestId"));
        if (export == null || export.getIntValue("executeStatus") != 1) {
            throw new IdsServer.Refusal("引出文件不存在");
        }
        JSONObject out = new JSONObject(true);
        out.put("url", export.getString("url"));
        return out;
    }

    // ---------------------------------------------------------------- model explanation

    /** The children of a factor (parentId "0": the top factors) as {id, name, children: [{id, name, value, hasChildren}]}; {} without any. */
    private static JSONObject influenceFactor(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        String parentId = b.getString("parentId") == null ? "0" : b.getString("parentId");
        List<JSONObject> factors = IdsServer.where("influenceFactors", "subServiceId", scheme.getString("subServiceId"),
                "fmodeltypeid", scheme.getString("fmodeltypeid"));
        JSONArray children = new JSONArray();
        String name = scheme.getString("fmodeltypeidFname");
        for (JSONObject f : factors) {
            if (parentId.equals(f.getString("parentId"))) {
                boolean hasChildren = false;
                for (JSONObject g : factors) {
                    hasChildren = hasChildren || f.getString("id").equals(g.getString("parentId"));
                }
                JSONObject child = new JSONObject(true);
                child.put("id", f.getString("id"));
                child.put("name", f.getString("name"));
                child.put("value", f.get("weight"));
                child.put("hasChildren", hasChildren);
                children.add(child);
            }
            if (parentId.equals(f.getString("id"))) {
                name = f.getString("name");
            }
        }
        JSONObject out = new JSONObject(true);
        if (!children.isEmpty()) {
            out.put("id", parentId);
            out.put("name", name);
            out.put("children", children);
        }
        return out;
    }

    /**
     * Each algorithm of the scheme with its errors over the periods with actual quantities: mape (mean
     * of |actual - predicted| / actual), rmse and mae, 4 decimals.
     */
    private static JSONArray algorithmError(JSONObject b) {
        JSONObject scheme = AnaResultRoutes.requireScheme(b);
        List<JSONObject> rows = rows(scheme);
        JSONArray out = new JSONArray();
        for (JSONObject a : algorithms(scheme, rows)) {
            double ape = 0;
            double se = 0;
            double ae = 0;
            int n = 0;
            for (JSONObject row : rows) {
                BigDecimal actual = num(row.get("fqty"));
                JSONObject algo = row.getJSONObject("algorithms").getJSONObject(a.getString("algorithmId"));
                BigDecimal p = algo == null ? null : num(algo.get("fqty"));
                if (actual != null && p != null && actual.signum() != 0) {
                    double e = Math.abs(actual.doubleValue() - p.doubleValue());
                    ape += e / actual.doubleValue();
                    se += e * e;
                    ae += e;
                    n++;
                }
            }
            JSONObject jo = new JSONObject(true);
            jo.put("algorithmId", a.getString("algorithmId"));
            jo.put("name", a.getString("name"));
            jo.put("desc", a.getString("desc"));
            jo.put("mape", n == 0 ? null : round(ape / n));
            jo.put("rmse", n == 0 ? null : round(Math.sqrt(se / n)));
            jo.put("mae", n == 0 ? null : round(ae / n));
            out.add(jo);
        }
        return out;
    }

    private static BigDecimal round(double v) {
        return BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------------- product analysis

    /** The first-level values (dimValues of that type in the scheme's scope), [{number, name}]. */
    private static JSONArray dim1levels(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        String schemeNumber = b.getString("schemeNumber");
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject v : IdsServer.where("dimValues", "subServiceId", subServiceId, "labelId", b.getString("dim1levelType"))) {
            String scope = v.getString("schemeNumber");
            if ((scope == null || scope.isEmpty() || scope.equals(schemeNumber)) && seen.add(v.getString("number"))) {
                JSONObject jo = new JSONObject(true);
                jo.put("number", v.getString("number"));
                jo.put("name", v.getString("name"));
                out.add(jo);
            }
        }
        return out;
    }

    /** A scheme of a table by number; refused when missing. */
    private static JSONObject saleScheme(String table, String subServiceId, String number) {
        JSONObject scheme = IdsServer.one(table, "subServiceId", subServiceId, "fnumber", number);
        if (scheme == null) {
            throw new IdsServer.Refusal("分析方案不存在");
        }
        return scheme;
    }

    /** The dimension ids of a scheme's idNameList, in order. */
    private static List<String> levels(JSONObject scheme) {
        List<String> out = new ArrayList<>();
        JSONArray idNameList = scheme.getJSONArray("idNameList");
        for (int i = 0; idNameList != null && i < idNameList.size(); i++) {
            out.add(idNameList.getJSONObject(i).getString("id"));
        }
        return out;
    }

    /** The sale records of the time type's months: m1 the last month, m6 the last six. */
    private static List<JSONObject> sales(String subServiceId, String timeType) {
        int months = "m6".equals(timeType) ? 6 : 1;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : IdsServer.where("saleRecords", "subServiceId", subServiceId)) {
            int offset = r.getIntValue("fmonthoffset");
            if (offset < 0 && offset >= -months) {
                out.add(r);
            }
        }
        return out;
    }

    private static BigDecimal total(List<JSONObject> records) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject r : records) {
            sum = add(sum, r.getBigDecimal("famount"));
        }
        return sum;
    }

    /** Amount per value of a dimension, largest first. */
    private static LinkedHashMap<String, BigDecimal> byValue(List<JSONObject> records, String dim) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (JSONObject r : records) {
            sums.put(r.getString(dim), add(sums.get(r.getString(dim)), r.getBigDecimal("famount")));
        }
        List<Map.Entry<String, BigDecimal>> entries = new ArrayList<>(sums.entrySet());
        entries.sort((x, y) -> y.getValue().compareTo(x.getValue()));
        LinkedHashMap<String, BigDecimal> out = new LinkedHashMap<>();
        for (Map.Entry<String, BigDecimal> e : entries) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** The records whose value of a dimension is one of the chosen, or (none chosen) of its top 10 by amount. */
    private static List<JSONObject> keep(List<JSONObject> records, String dim, List<String> chosen) {
        Set<String> values = new HashSet<>();
        if (chosen != null && !chosen.isEmpty()) {
            values.addAll(chosen);
        } else {
            for (String v : byValue(records, dim).keySet()) {
                if (values.size() < TOP) {
                    values.add(v);
                }
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records) {
            if (values.contains(r.getString(dim))) {
                out.add(r);
            }
        }
        return out;
    }

    /** An amount for the labels: {value in 万元 from 10000 on, else 元; unit; percent of the total}. */
    private static JSONObject summary(BigDecimal value, BigDecimal total) {
        boolean wan = value.compareTo(BigDecimal.valueOf(10000)) >= 0;
        JSONObject jo = new JSONObject(true);
        jo.put("fdimvalue", value);
        jo.put("fdimvalueFormat", (wan ? value.divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_UP) : value.setScale(2, RoundingMode.HALF_UP)).toPlainString());
        jo.put("funit", wan ? "万元" : "元");
        jo.put("fdimpercent", IdsServer.percent(value, total).toPlainString() + "%");
        return jo;
    }

    private static String nodeId(String dim, String number) {
        return dim + "/" + number;
    }

    /**
     * The sankey of a material-sale scheme (levels: first level, second, third, fourth of idNameList):
     * the sales of the months, of the chosen first-level values; the second level keeps the chosen
     * values or its top 10, each later level its top 10 among what the earlier kept. summaryData gives,
     * for levels 2 to 4, the amount kept and its share of all; graphData the nodes and links.
     */
    private static JSONObject materialSaleAna(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        JSONObject scheme = saleScheme("materialSaleSchemes", subServiceId, b.getString("schemeNumber"));
        List<String> dims = levels(scheme);
        if (dims.size() < 4) {
            throw new IdsServer.Refusal("分析方案的维度不足4个");
        }
        JSONArray dim1 = b.getJSONArray("dim1levelList");
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject r : sales(subServiceId, b.getString("timeType"))) {
            if (dim1 == null || dim1.isEmpty() || dim1.contains(r.getString(dims.get(0)))) {
                records.add(r);
            }
        }
        BigDecimal total = total(records);
        JSONArray dim2 = b.getJSONArray("dim2levelList");
        List<List<JSONObject>> kept = new ArrayList<>();
        kept.add(records);
        kept.add(keep(records, dims.get(1), dim2 == null ? null : dim2.toJavaList(String.class)));
        kept.add(keep(kept.get(1), dims.get(2), null));
        kept.add(keep(kept.get(2), dims.get(3), null));
        JSONArray summaryData = new JSONArray();
        for (int level = 1; level < 4; level++) {
            summaryData.add(summary(total(kept.get(level)), total));
        }
        Map<String, JSONObject> nodes = new LinkedHashMap<>();
        JSONArray links = new JSONArray();
        for (int level = 1; level < 4; level++) {
            Map<String, BigDecimal> flows = new LinkedHashMap<>();
            for (JSONObject r : kept.get(level)) {
                String from = nodeId(dims.get(level - 1), r.getString(dims.get(level - 1)));
                String to = nodeId(dims.get(level), r.getString(dims.get(level)));
                for (int k = level - 1; k <= level; k++) {
                    String id = nodeId(dims.get(k), r.getString(dims.get(k)));
                    if (!nodes.containsKey(id)) {
                        JSONObject node = new JSONObject(true);
                        node.put("id", id);
                        node.put("name", AnaResultRoutes.name(subServiceId, dims.get(k), r.getString(dims.get(k))));
                        node.put("level", k + 1);
                        nodes.put(id, node);
                    }
                }
                flows.put(from + "|" + to, add(flows.get(from + "|" + to), r.getBigDecimal("famount")));
            }
            for (Map.Entry<String, BigDecimal> f : flows.entrySet()) {
                JSONObject link = new JSONObject(true);
                link.put("source", f.getKey().split("\\|")[0]);
                link.put("target", f.getKey().split("\\|")[1]);
                link.put("value", f.getValue());
                links.add(link);
            }
        }
        JSONObject graph = new JSONObject(true);
        graph.put("nodes", new JSONArray(new ArrayList<Object>(nodes.values())));
        graph.put("links", links);
        JSONObject out = new JSONObject(true);
        out.put("summaryData", summaryData);
        out.put("graphData", graph);
        return out;
    }

    /** The circles of one level and, inside each, those of the next levels: {name, value, percent, children}. */
    private static JSONArray circles(String subServiceId, List<JSONObject> records, List<String> dims, int level, BigDecimal total) {
        JSONArray out = new JSONArray();
        if (level >= dims.size()) {
            return out;
        }
        for (Map.Entry<String, BigDecimal> e : byValue(records, dims.get(level)).entrySet()) {
            List<JSONObject> inside = new ArrayList<>();
            for (JSONObject r : records) {
                if (e.getKey().equals(r.getString(dims.get(level)))) {
                    inside.add(r);
                }
            }
            JSONObject c = new JSONObject(true);
            c.put("name", AnaResultRoutes.name(subServiceId, dims.get(level), e.getKey()));
            c.put("value", e.getValue());
            c.put("percent", summary(e.getValue(), total).getString("fdimpercent"));
            JSONArray children = circles(subServiceId, inside, dims, level + 1, total);
            if (!children.isEmpty()) {
                c.put("children", children);
            }
            out.add(c);
        }
        return out;
    }

    /** The circle pack of a sale-contribution scheme: the months' sales nested by the scheme's dimensions. */
    private static JSONObject saleContributeAna(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        JSONObject scheme = saleScheme("saleContributeSchemes", subServiceId, b.getString("schemeNumber"));
        List<JSONObject> records = sales(subServiceId, b.getString("timeType"));
        BigDecimal total = total(records);
        JSONObject graph = new JSONObject(true);
        graph.put("name", scheme.getString("fname"));
        graph.put("value", total);
        graph.put("children", circles(subServiceId, records, levels(scheme), 0, total));
        JSONObject out = new JSONObject(true);
        out.put("graphData", graph);
        return out;
    }
}
