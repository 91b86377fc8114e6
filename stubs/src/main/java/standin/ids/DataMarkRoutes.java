/* Stand-in for the remote IDS server: data marks of the sales-forecast app (forecast objects to mark, their sales bill entries, bill and item marks, mark summaries and analyses) and the outlier paths that read them. */
package standin.ids;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Answers from the tables markObjects (forecast objects offered for marking), markBillEntries
 * (their sales bill entries) and marks, with the dimension values (dimValues) and the model
 * config items (modelConfigItems) of AnaResultRoutes. A mark is a bill mark (one bill entry) or an
 * item mark (a date range of a forecast object); a bill entry is marked by a bill mark on it or
 * by an item mark of its object whose range holds its date. Records:
 * <pre>
 * markObjects     {subServiceId, fpredimentypeCode: "ORG01-&gt;WH01-&gt;M001", fpretimetype, beforeMarkError, afterMarkError}
 * markBillEntries {subServiceId, fpredimentypeCode, fentryid, fbillno, fbizdate: "yyyy-MM-dd", fqty, famount}
 * marks           {id, subServiceId, fpredimentypeCode, fmarktype: bill|item, fentryid (bill), ftag, ftagtype, ftagname,
 *                  fcustomTag, fstartDate, fendDate, fweight (item), fuserid, fusername}
 * </pre>
 * An object's dimensions are its code's parts in the order of datamark_predimentype; its filter
 * items (datamark_filteritem) are the parents of its last dimension's value; its name joins the
 * values' names.
 */
public final class DataMarkRoutes {

    private static final String DM = "/ids/clientproxy/datamark/";
    private static final String OUT = "/ids/clientproxy/outlier/";
    static final String BILL = "bill";
    static final String ITEM = "item";

    private DataMarkRoutes() {
    }

    public static void register() {
        IdsServer.route(DM + "detail/list", DataMarkRoutes::detailList);
        IdsServer.route(DM + "code/count", DataMarkRoutes::codeCount);
        IdsServer.route(DM + "summary", DataMarkRoutes::summary);
        IdsServer.route(DM + "analysis", DataMarkRoutes::analysis);
        IdsServer.route(DM + "tag/influence", DataMarkRoutes::tagInfluence);
        IdsServer.route(DM + "list", DataMarkRoutes::markList);
        IdsServer.route(DM + "save", DataMarkRoutes::save);
        IdsServer.route(DM + "delete/batch", DataMarkRoutes::deleteBatch);
        IdsServer.route(OUT + "tag/used", DataMarkRoutes::tagUsed);
        IdsServer.route(OUT + "sale/trend", DataMarkRoutes::saleTrend);
        IdsServer.route(OUT + "bill/entry", DataMarkRoutes::billEntry);
    }

    /** The labels [{labelId, labelName}] of a model config item of the sub-service; empty when it has none. */
    private static JSONArray configLabels(String subServiceId, String itemKey) {
        JSONObject item = IdsServer.one("modelConfigItems", "subServiceId", subServiceId, "fitemkey", itemKey);
        JSONArray labels = item == null ? null : item.getJSONArray("fitemvalue");
        return labels == null ? new JSONArray() : labels;
    }

    /**
     * The dimension values of a forecast object {labelId: number}: the parts of its code paired with
     * the data-mark dimensions (datamark_predimentype), and each data-mark filter item
     * (datamark_filteritem) as the last dimension's value names it among its parents.
     */
    private static JSONObject dims(String subServiceId, String code) {
        JSONObject row = new JSONObject(true);
        String[] parts = code == null ? new String[0] : code.split("->");
        JSONArray labels = configLabels(subServiceId, "datamark_predimentype");
        for (int i = 0; i < parts.length && i < labels.size(); i++) {
            row.put(labels.getJSONObject(i).getString("labelId"), parts[i]);
        }
        if (parts.length > 0 && !labels.isEmpty()) {
            String lastLabel = labels.getJSONObject(Math.min(parts.length, labels.size()) - 1).getString("labelId");
            JSONObject last = AnaResultRoutes.dimValue(subServiceId, lastLabel, parts[Math.min(parts.length, labels.size()) - 1]);
            JSONObject parents = last == null ? null : last.getJSONObject("parents");
            for (Object o : configLabels(subServiceId, "datamark_filteritem")) {
                String labelId = ((JSONObject) o).getString("labelId");
                if (parents != null && parents.get(labelId) instanceof String) {
                    row.put(labelId, parents.getString(labelId));
                }
            }
        }
        return row;
    }

    /** A forecast object's name: its code's parts named by their dimension values, joined with "->". */
    private static String codeName(String subServiceId, String code) {
        return codeName(subServiceId, code, dims(subServiceId, code));
    }

    /** The name of a forecast object whose dimension values (dims of its code) are at hand. */
    private static String codeName(String subServiceId, String code, JSONObject dims) {
        List<String> names = new ArrayList<>();
        String[] parts = code.split("->");
        int i = 0;
        for (String labelId : dims.keySet()) {
            if (i < parts.length) {
                names.add(AnaResultRoutes.name(subServiceId, labelId, parts[i]));
            }
            i++;
        }
        for (; i < parts.length; i++) {
            names.add(parts[i]);
        }
        return String.join("->", names);
    }

    /** A date (millis, a Date or a text starting yyyy-MM-dd) as yyyy-MM-dd; null for none. */
    static String day(Object v) {
        if (v == null || "".equals(v.toString())) {
            return null;
        }
        if (v instanceof Number || v instanceof Date) {
            long millis = v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue();
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
        }
        String s = v.toString();
        return s.length() > 10 ? s.substring(0, 10) : s;
    }

    /** True when a day lies in [start, end]; a missing bound does not limit. */
    private static boolean within(String day, String start, String end) {
        return day != null && (start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0);
    }

    /** The marks of a sub-service, of one forecast object when code is given. */
    private static List<JSONObject> marks(String subServiceId, String code) {
        return code == null ? IdsServer.where("marks", "subServiceId", subServiceId)
                : IdsServer.where("marks", "subServiceId", subServiceId, "fpredimentypeCode", code);
    }

    /** The bill entries of a sub-service (of one forecast object when code is given) dated in [start, end], by date. */
    private static List<JSONObject> entries(String subServiceId, String code, String start, String end) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> all = code == null ? IdsServer.where("markBillEntries", "subServiceId", subServiceId)
                : IdsServer.where("markBillEntries", "subServiceId", subServiceId, "fpredimentypeCode", code);
        for (JSONObject e : all) {
            if (within(day(e.get("fbizdate")), start, end)) {
                out.add(e);
            }
        }
        out.sort(Comparator.comparing((JSONObject e) -> day(e.get("fbizdate"))).thenComparing(e -> e.getString("fentryid")));
        return out;
    }

    /** The bill mark on an entry, or null. */
    private static JSONObject billMark(String subServiceId, JSONObject entry) {
        return IdsServer.one("marks", "subServiceId", subServiceId, "fmarktype", BILL, "fentryid", entry.getString("fentryid"));
    }

    /** True when a mark covers a bill entry: a bill mark on it, or an item mark of its object whose range holds its date. */
    private static boolean covers(JSONObject mark, JSONObject entry) {
        if (!mark.getString("fpredimentypeCode").equals(entry.getString("fpredimentypeCode"))) {
            return false;
        }
        if (BILL.equals(mark.getString("fmarktype"))) {
            return entry.getString("fentryid").equals(mark.getString("fentryid"));
        }
        return within(day(entry.get("fbizdate")), mark.getString("fstartDate"), mark.getString("fendDate"));
    }

    private static BigDecimal number(Object v) {
        return v == null || "".equals(v.toString()) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /**
     * The forecast objects to mark: fields (code, name, time type, the data fields of
     * datamark_predictitem_datafields summed over the object's bill entries in [startTime, endTime],
     * isMark) and a page of records kept by the dimension filter (listType "marked": only objects
     * with marks), ordered by orderByExpr. needRecord false answers the fields with no records.
     */
    private static JSONObject detailList(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        JSONArray dataFields = configLabels(subServiceId, "datamark_predictitem_datafields");
        JSONArray fields = new JSONArray();
        fields.add(AnaResultRoutes.field("fpredimentypeCode", "预测对象编码", "java.lang.String", true, false));
        fields.add(AnaResultRoutes.field("fpredimentypeCodeName", "预测对象", "java.lang.String", false, false));
        fields.add(AnaResultRoutes.field("fpretimetype", "时间类型", "java.lang.String", false, false));
        for (Object o : dataFields) {
            JSONObject f = (JSONObject) o;
            fields.add(AnaResultRoutes.field(f.getString("id"), f.getString("name"), "java.math.BigDecimal", true, false));
        }
        fields.add(AnaResultRoutes.field("isMark", "是否标注", "java.lang.Integer", false, false));
        List<JSONObject> rows = new ArrayList<>();
        if (b.getBooleanValue("needRecord")) {
            String start = day(b.get("startTime"));
            String end = day(b.get("endTime"));
            boolean markedOnly = "marked".equals(b.getString("listType"));
            for (JSONObject obj : IdsServer.where("markObjects", "subServiceId", subServiceId)) {
                String code = obj.getString("fpredimentypeCode");
                int markCount = marks(subServiceId, code).size();
                JSONObject dims = dims(subServiceId, code);
                if (!AnaResultRoutes.matches(dims, b.getJSONArray("filterItemValuesDTOList"))
                        || markedOnly && markCount == 0) {
                    continue;
                }
                JSONObject row = new JSONObject(true);
                row.put("fpredimentypeCode", code);
                row.put("fpredimentypeCodeName", codeName(subServiceId, code, dims));
                row.put("fpretimetype", obj.getString("fpretimetype"));
                List<JSONObject> inRange = entries(subServiceId, code, start, end);
                for (Object o : dataFields) {
                    String id = ((JSONObject) o).getString("id");
                    BigDecimal sum = BigDecimal.ZERO;
                    for (JSONObject e : inRange) {
                        sum = sum.add(number(e.get(id)));
                    }
                    row.put(id, sum);
                }
                row.put("isMark", markCount > 0 ? 1 : 0);
                rows.add(row);
            }
            rows.sort(IdsServer.order(b.getString("orderByExpr"), (x, y) -> 0));
        }
        JSONObject out = new JSONObject(true);
        out.put("fields", fields);
        out.put("result", IdsServer.page(rows, b.getLongValue("current"), b.getLongValue("size")));
        return out;
    }

    /** {code: number of marks} for each asked code. */
    private static JSONObject codeCount(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        JSONObject out = new JSONObject(true);
        JSONArray codes = b.getJSONArray("fpredimentypeCodeList");
        for (Object code : codes == null ? new JSONArray() : codes) {
            out.put(String.valueOf(code), marks(subServiceId, String.valueOf(code)).size());
        }
        return out;
    }

    /** The mean of a figure over some records, 2 decimals; 0 for none. */
    private static BigDecimal mean(List<JSONObject> records, String figure) {
        if (records.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject r : records) {
            sum = sum.add(number(r.get(figure)));
        }
        return sum.divide(BigDecimal.valueOf(records.size()), 2, RoundingMode.HALF_UP);
    }

    /**
     * The sub-service's mark figures: marked and unmarked forecast objects, mark records, marked bill
     * entries, and the mean error of the marked objects before and after marking (their
     * beforeMarkError / afterMarkError).
     */
    private static JSONObject summary(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        List<JSONObject> marks = marks(subServiceId, null);
        Set<String> markedCodes = new HashSet<>();
        Set<String> markedEntries = new HashSet<>();
        for (JSONObject m : marks) {
            markedCodes.add(m.getString("fpredimentypeCode"));
            if (BILL.equals(m.getString("fmarktype"))) {
                markedEntries.add(m.getString("fentryid"));
            }
        }
        List<JSONObject> objects = IdsServer.where("markObjects", "subServiceId", subServiceId);
        List<JSONObject> marked = new ArrayList<>();
        for (JSONObject o : objects) {
            if (markedCodes.contains(o.getString("fpredimentypeCode"))) {
                marked.add(o);
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("markedObjCount", marked.size());
        out.put("unmarkObjCount", objects.size() - marked.size());
        out.put("markedObjRecordCount", marks.size());
        out.put("markedBillCount", markedEntries.size());
        out.put("beforeMarkError", mean(marked, "beforeMarkError"));
        out.put("afterMarkError", mean(marked, "afterMarkError"));
        return out;
    }

    /** The period of a day by time type: fmonth yyyy-MM, fweek the week's Monday, else the day. */
    private static String period(String day, String fpretimetype) {
        if ("fmonth".equals(fpretimetype)) {
            return day.substring(0, 7);
        }
        if (fpretimetype != null && fpretimetype.contains("week")) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(day));
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            } catch (ParseException e) {
                return day;
            }
        }
        return day;
    }

    /**
     * The mark analysis of a forecast object: per period (by fpretimetype) the sales quantity of its
     * bill entries, the part of it marked and the rest.
     */
    private static JSONObject analysis(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        String code = b.getString("fpredimentypeCode");
        String fpretimetype = b.getString("fpretimetype");
        List<JSONObject> marks = marks(subServiceId, code);
        Map<String, BigDecimal[]> byPeriod = new TreeMap<>();
        for (JSONObject e : entries(subServiceId, code, null, null)) {
            BigDecimal[] sums = byPeriod.computeIfAbsent(period(day(e.get("fbizdate")), fpretimetype),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal qty = number(e.get("fqty"));
            sums[0] = sums[0].add(qty);
            for (JSONObject m : marks) {
                if (covers(m, e)) {
                    sums[1] = sums[1].add(qty);
                    break;
                }
            }
        }
        JSONArray periods = new JSONArray();
        for (Map.Entry<String, BigDecimal[]> p : byPeriod.entrySet()) {
            JSONObject jo = new JSONObject(true);
            jo.put("period", p.getKey());
            jo.put("qty", p.getValue()[0]);
            jo.put("markedQty", p.getValue()[1]);
            jo.put("unmarkedQty", p.getValue()[0].subtract(p.getValue()[1]));
            periods.add(jo);
        }
        JSONObject out = new JSONObject(true);
        out.put("fpredimentypeCode", code);
        out.put("fpretimetype", fpretimetype);
        out.put("periods", periods);
        return out;
    }

    /**
     * The influence of each tag on a forecast object: per tag (marks with a remark only are grouped
     * under no tag) its marks, the quantity of the bill entries they cover and that quantity's share
     * of the object's whole quantity (percent, 2 decimals).
     */
    private static JSONObject tagInfluence(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        String code = b.getString("fpredimentypeCode");
        List<JSONObject> entries = entries(subServiceId, code, null, null);
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject e : entries) {
            total = total.add(number(e.get("fqty")));
        }
        Map<String, JSONObject> byTag = new LinkedHashMap<>();
        Map<String, Set<String>> covered = new LinkedHashMap<>();
        for (JSONObject m : marks(subServiceId, code)) {
            String tag = m.getString("ftag") == null ? "" : m.getString("ftag");
            JSONObject t = byTag.get(tag);
            if (t == null) {
                t = new JSONObject(true);
                t.put("ftag", tag);
                t.put("ftagname", tag.isEmpty() ? "未设标签" : m.getString("ftagname"));
                t.put("markCount", 0);
                byTag.put(tag, t);
                covered.put(tag, new HashSet<>());
            }
            t.put("markCount", t.getIntValue("markCount") + 1);
            for (JSONObject e : entries) {
                if (covers(m, e)) {
                    covered.get(tag).add(e.getString("fentryid"));
                }
            }
        }
        JSONArray tags = new JSONArray();
        for (Map.Entry<String, JSONObject> t : byTag.entrySet()) {
            BigDecimal qty = BigDecimal.ZERO;
            for (JSONObject e : entries) {
                if (covered.get(t.getKey()).contains(e.getString("fentryid"))) {
                    qty = qty.add(number(e.get("fqty")));
                }
            }
            t.getValue().put("markedQty", qty);
            t.getValue().put("share", IdsServer.percent(qty, total));
            tags.add(t.getValue());
        }
        JSONObject out = new JSONObject(true);
        out.put("fpredimentypeCode", code);
        out.put("totalQty", total);
        out.put("tags", tags);
        return out;
    }

    /** A page of a forecast object's marks of one type (fmarktype), oldest first. */
    private static JSONObject markList(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : IdsServer.where("marks", "subServiceId", subServiceId, "fpredimentypeCode",
                b.getString("fpredimentypeCode"), "fmarktype", b.getString("fmarktype"))) {
            rows.add((JSONObject) m.clone());
        }
        rows.sort(Comparator.comparingLong(m -> m.getLongValue("id")));
        JSONArray fields = new JSONArray();
        for (String id : new String[]{"id", "ftag", "ftagname", "ftagtype", "fcustomTag", "fstartDate", "fendDate", "fweight", "fusername"}) {
            JSONObject f = new JSONObject(true);
            f.put("id", id);
            fields.add(f);
        }
        JSONObject out = new JSONObject(true);
        out.put("fields", fields);
        out.put("result", IdsServer.page(rows, b.getLongValue("current"), b.getLongValue("size")));
        return out;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Saves marks. Bill marks (fmarktype "bill"): one per forecast object and bill entry of
     * fentryidList, replacing the entry's earlier mark; with neither tag nor remark the entry's mark
     * is removed. Item marks ("item"): a new mark per forecast object of fpredimentypeCodeList, with
     * a tag or a remark and a date range. Answers {count} of the marks written or removed.
     */
    private static JSONObject save(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        JSONArray codes = b.getJSONArray("fpredimentypeCodeList");
        if (codes == null || codes.isEmpty()) {
            throw new IdsServer.Refusal("请选择预测对象");
        }
        String fmarktype = b.getString("fmarktype");
        boolean cleared = empty(b.getString("ftag")) && empty(b.getString("fcustomTag"));
        int count = 0;
        if (BILL.equals(fmarktype)) {
            JSONArray entryIds = b.getJSONArray("fentryidList");
            if (entryIds == null || entryIds.isEmpty()) {
                throw new IdsServer.Refusal("请选择单据分录");
            }
            for (Object code : codes) {
                for (Object entryId : entryIds) {
                    if (IdsServer.one("markBillEntries", "subServiceId", subServiceId, "fpredimentypeCode", code, "fentryid", entryId) == null) {
                        throw new IdsServer.Refusal("单据分录不存在：" + entryId);
                    }
                }
            }
            for (Object code : codes) {
                for (Object entryId : entryIds) {
                    JSONObject mark = IdsServer.one("marks", "subServiceId", subServiceId, "fmarktype", BILL, "fentryid", entryId);
                    if (cleared) {
                        count += mark != null && IdsServer.table("marks").remove(mark) ? 1 : 0;
                        continue;
                    }
                    if (mark == null) {
                        mark = newMark(subServiceId, String.valueOf(code), BILL);
                        mark.put("fentryid", String.valueOf(entryId));
                    }
                    fill(mark, b);
                    count++;
                }
            }
        } else if (ITEM.equals(fmarktype)) {
            if (cleared) {
                throw new IdsServer.Refusal("标签与备注至少选择一项进行填写");
            }
            String start = day(b.get("fstartDate"));
            String end = day(b.get("fendDate"));
            if (start == null || end == null || start.compareTo(end) > 0) {
                throw new IdsServer.Refusal("影响日期范围不正确");
            }
            for (Object code : codes) {
                JSONObject mark = newMark(subServiceId, String.valueOf(code), ITEM);
                fill(mark, b);
                mark.put("fstartDate", start);
                mark.put("fendDate", end);
                mark.put("fweight", b.getBigDecimal("fweight"));
                count++;
            }
        } else {
            throw new IdsServer.Refusal("标注类型不正确：" + fmarktype);
        }
        JSONObject out = new JSONObject();
        out.put("count", count);
        return out;
    }

    private static JSONObject newMark(String subServiceId, String code, String fmarktype) {
        JSONObject mark = new JSONObject(true);
        mark.put("id", IdsServer.nextId("marks"));
        mark.put("subServiceId", subServiceId);
        mark.put("fpredimentypeCode", code);
        mark.put("fmarktype", fmarktype);
        IdsServer.table("marks").add(mark);
        return mark;
    }

    private static void fill(JSONObject mark, JSONObject b) {
        mark.put("ftag", empty(b.getString("ftag")) ? "" : b.getString("ftag"));
        mark.put("ftagtype", b.getString("ftagtype"));
        mark.put("ftagname", empty(b.getString("ftag")) ? "" : b.getString("ftagname"));
        mark.put("fcustomTag", b.getString("fcustomTag"));
        mark.put("fuserid", b.getString("fuserid"));
        mark.put("fusername", b.getString("fusername"));
        mark.put("fmarktime", IdsServer.now());
    }

    /** Removes a forecast object's marks by bill entry (fentryidList) or by mark id (idList); answers {count}. */
    private static JSONObject deleteBatch(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        JSONArray entryIds = b.getJSONArray("fentryidList");
        JSONArray ids = b.getJSONArray("idList");
        if ((entryIds == null || entryIds.isEmpty()) && (ids == null || ids.isEmpty())) {
            throw new IdsServer.Refusal("请选择要删除的标注");
        }
        Set<String> entrySet = new HashSet<>();
        for (Object o : entryIds == null ? new JSONArray() : entryIds) {
            entrySet.add(String.valueOf(o));
        }
        Set<String> idSet = new HashSet<>();
        for (Object o : ids == null ? new JSONArray() : ids) {
            idSet.add(String.valueOf(o));
        }
        String code = b.getString("fpredimentypeCode");
        List<JSONObject> gone = new ArrayList<>();
        for (JSONObject m : marks(subServiceId, code)) {
            boolean byEntry = BILL.equals(m.getString("fmarktype")) && entrySet.contains(m.getString("fentryid"));
            if (byEntry || idSet.contains(m.getString("id"))) {
                gone.add(m);
            }
        }
        if (gone.isEmpty()) {
            throw new IdsServer.Refusal("标注不存在或已删除");
        }
        IdsServer.table("marks").removeAll(gone);
        JSONObject out = new JSONObject();
        out.put("count", gone.size());
        return out;
    }

    /** The asked tag numbers that a mark of the sub-service uses. */
    private static JSONArray tagUsed(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        Set<String> used = new HashSet<>();
        for (JSONObject m : marks(subServiceId, null)) {
            used.add(m.getString("ftag"));
        }
        JSONArray out = new JSONArray();
        JSONArray asked = b.getJSONArray("tagNumbers");
        for (Object n : asked == null ? new JSONArray() : asked) {
            if (used.contains(String.valueOf(n))) {
                out.add(n);
            }
        }
        return out;
    }

    /**
     * The sales trend of a forecast object for the mark line chart: its bill entries' quantity per
     * day (dates, qty) and its marks.
     */
    private static JSONObject saleTrend(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        String code = b.getString("fpredimentypeCode");
        Map<String, BigDecimal> byDay = new TreeMap<>();
        for (JSONObject e : entries(subServiceId, code, null, null)) {
            byDay.merge(day(e.get("fbizdate")), number(e.get("fqty")), BigDecimal::add);
        }
        JSONArray marks = new JSONArray();
        for (JSONObject m : marks(subServiceId, code)) {
            JSONObject jo = (JSONObject) m.clone();
            if (BILL.equals(m.getString("fmarktype"))) {
                JSONObject entry = IdsServer.one("markBillEntries", "subServiceId", subServiceId, "fentryid", m.getString("fentryid"));
                jo.put("fbizdate", entry == null ? null : day(entry.get("fbizdate")));
            }
            marks.add(jo);
        }
        JSONObject out = new JSONObject(true);
        out.put("fpredimentypeCode", code);
        out.put("fpredimentypeCodeName", code == null ? null : codeName(subServiceId, code));
        out.put("dates", new JSONArray(new ArrayList<Object>(byDay.keySet())));
        out.put("qty", new JSONArray(new ArrayList<Object>(byDay.values())));
        out.put("marks", marks);
        return out;
    }

    /**
     * A page of bill entries (of one forecast object, or of the sub-service when no code is given)
     * dated in [fstartDate, fendDate], each with its bill mark's tag type, tag and remark; listType
     * "markentry" keeps only the entries with a bill mark.
     */
    private static JSONObject billEntry(JSONObject b) {
        String subServiceId = AnaResultRoutes.subServiceId(b);
        boolean markedOnly = "markentry".equals(b.getString("listType"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : entries(subServiceId, b.getString("fpredimentypeCode"), day(b.get("fstartDate")), day(b.get("fendDate")))) {
            JSONObject mark = billMark(subServiceId, e);
            if (markedOnly && mark == null) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("fentryid", e.getString("fentryid"));
            row.put("fpredimentypeCode", e.getString("fpredimentypeCode"));
            row.put("fpredimentypeCodeName", codeName(subServiceId, e.getString("fpredimentypeCode")));
            row.put("fbillno", e.getString("fbillno"));
            row.put("fbizdate", day(e.get("fbizdate")));
            row.put("fqty", number(e.get("fqty")));
            row.put("famount", number(e.get("famount")));
            row.put("ftagtype", mark == null ? null : mark.getString("ftagtype"));
            row.put("tag", mark == null ? null : mark.getString("ftag"));
            row.put("customtag", mark == null ? null : mark.getString("fcustomTag"));
            rows.add(row);
        }
        JSONArray fields = new JSONArray();
        String[][] names = {{"fentryid", "分录ID"}, {"fpredimentypeCode", "预测对象编码"}, {"fpredimentypeCodeName", "预测对象"},
            {"fbillno", "单据编号"}, {"fbizdate", "业务日期"}, {"fqty", "销量"}, {"famount", "销售额"},
            {"ftagtype", "标签类别"}, {"tag", "标签"}, {"customtag", "备注"}};
        for (String[] n : names) {
            JSONObject f = new JSONObject(true);
            f.put("id", n[0]);
            f.put("name", n[1]);
            fields.add(f);
        }
        JSONObject out = new JSONObject(true);
        out.put("fields", fields);
        out.put("result", IdsServer.page(rows, b.getLongValue("current"), b.getLongValue("size")));
        return out;
    }
}
