/* Stand-in for the remote IDS server: new-product prediction (price position, season flag, prediction requests and their results) and the analyses of a new product's material group. */
package standin.ids;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Records: "npMaterials" {masterId, number, name, group} (the materials synced to the server, group =
 * lowest material group number), "npSales" {orgNumber, warehouseNumber, masterId, price, weeks: [qty
 * of week 1, 2, …]} (weekly sales since each material's first distribution), "npSeasons" {group,
 * months: [1..12]} and "npRequests" (the prediction requests, written by submit). A request is
 * answered as processing the first time it is asked for; later its result is computed from the sales
 * of the other materials of its group in the same org and warehouse (and kept on the request).
 */
public final class NewProductRoutes {

    private static final String PREFIX = "/ids/clientproxy/newproduct/";
    private static final int WEEKS = 12;
    private static final String[] BANDS = {"low", "middle", "high"};
    private static final String[] BAND_NAMES = {"低", "中", "高"};

    private NewProductRoutes() {
    }

    public static void register() {
        IdsServer.route(PREFIX + "price/position", b -> {
            AnaResultRoutes.subServiceId(b);
            JSONObject out = new JSONObject();
            List<JSONObject> peers = peers(b);
            if (!peers.isEmpty() && b.getBigDecimal("price") != null) {
                out.put("fpriceposition", BANDS[band(b.getBigDecimal("price"), peers)]);
            }
            return out;
        });
        IdsServer.route(PREFIX + "season/flag", b -> {
            AnaResultRoutes.subServiceId(b);
            JSONObject out = new JSONObject();
            out.put("seasonalProductFlag", seasonal(group(b.getLong("materialMasterId")), b.getString("firstDistributionDate")) ? "1" : "0");
            return out;
        });
        IdsServer.route(PREFIX + "predict/submit", b -> {
            AnaResultRoutes.subServiceId(b);
            if (group(b.getLong("materialMasterId")) == null) {
                throw new IdsServer.Refusal("物料未同步到 IDS: " + b.getString("materialNumber"));
            }
            if (b.getBigDecimal("firstWeekDistributionQty") == null || b.getBigDecimal("price") == null) {
                throw new IdsServer.Refusal("首周铺货量和价格不能为空");
            }
            JSONObject request = new JSONObject(true);
            request.putAll(b);
            request.put("requestId", IdsServer.newId());
            request.put("predictStatus", "processing");
            request.put("asks", 0);
            IdsServer.table("npRequests").add(request);
            JSONObject out = new JSONObject();
            out.put("requestId", request.getString("requestId"));
            return out;
        });
        IdsServer.route(PREFIX + "predict/get", b -> {
            AnaResultRoutes.subServiceId(b);
            JSONObject request = IdsServer.one("npRequests", "requestId", b.getString("requestId"));
            if (request == null) {
                throw new IdsServer.Refusal("预测请求不存在: " + b.getString("requestId"));
            }
            return answer(request, true);
        });
        IdsServer.route(PREFIX + "predict/batch", b -> {
            AnaResultRoutes.subServiceId(b);
            JSONArray list = new JSONArray();
            JSONArray ids = b.getJSONArray("requestIdList");
            for (Object id : ids == null ? new JSONArray() : ids) {
                JSONObject request = IdsServer.one("npRequests", "requestId", id);
                if (request != null) {
                    list.add(answer(request, b.getBooleanValue("needData")));
                }
            }
            JSONObject out = new JSONObject();
            out.put("list", list);
            return out;
        });
        IdsServer.route(PREFIX + "ana/price/sku", b -> bandAnalysis(b, false));
        IdsServer.route(PREFIX + "ana/price/qty", b -> bandAnalysis(b, true));
        IdsServer.route(PREFIX + "ana/material/sales", NewProductRoutes::materialSales);
    }

    /** A request's status (and data): processing when first asked, then its computed result. */
    private static JSONObject answer(JSONObject request, boolean needData) {
        if ("processing".equals(request.getString("predictStatus")) && request.getIntValue("asks") > 0) {
            compute(request);
        }
        request.put("asks", request.getIntValue("asks") + 1);
        JSONObject out = new JSONObject(true);
        out.put("requestId", request.getString("requestId"));
        out.put("predictStatus", request.getString("predictStatus"));
        if (needData && request.containsKey("predictData")) {
            out.put("predictData", request.get("predictData"));
        }
        return out;
    }

    /**
     * Week k of the forecast: first-week quantity x the group's mean ratio of week k to week 1 x the
     * price factor (the group's mean price / the price, kept within 0.5..1.5). No group sales: fail.
     */
    private static void compute(JSONObject request) {
        List<JSONObject> peers = peers(request);
        BigDecimal[] ratio = new BigDecimal[WEEKS];
        int[] count = new int[WEEKS];
        BigDecimal priceSum = BigDecimal.ZERO;
        for (JSONObject p : peers) {
            JSONArray weeks = p.getJSONArray("weeks");
            priceSum = priceSum.add(p.getBigDecimal("price"));
            if (weeks == null || weeks.isEmpty() || weeks.getBigDecimal(0).signum() <= 0) {
                continue;
            }
            for (int k = 0; k < WEEKS && k < weeks.size(); k++) {
                BigDecimal r = weeks.getBigDecimal(k).divide(weeks.getBigDecimal(0), 6, RoundingMode.HALF_UP);
                ratio[k] = ratio[k] == null ? r : ratio[k].add(r);
                count[k]++;
            }
        }
        if (count[0] == 0) {
            request.put("predictStatus", "fail");
            request.put("reason", "同组物料没有销售记录");
            return;
        }
        BigDecimal price = request.getBigDecimal("price");
        BigDecimal factor = priceSum.divide(BigDecimal.valueOf(peers.size()), 6, RoundingMode.HALF_UP)
                .divide(price, 6, RoundingMode.HALF_UP).max(new BigDecimal("0.5")).min(new BigDecimal("1.5"));
        BigDecimal qty = request.getBigDecimal("firstWeekDistributionQty");
        JSONArray row = new JSONArray();
        for (int k = 0; k < WEEKS && count[k] > 0; k++) {
            BigDecimal mean = ratio[k].divide(BigDecimal.valueOf(count[k]), 6, RoundingMode.HALF_UP);
            row.add(qty.multiply(mean).multiply(k == 0 ? BigDecimal.ONE : factor).setScale(1, RoundingMode.HALF_UP));
        }
        JSONArray ndarray = new JSONArray();
        ndarray.add(row);
        JSONObject data = new JSONObject(true);
        data.put("ndarray", ndarray);
        JSONObject predictData = new JSONObject(true);
        predictData.put("data", data);
        request.put("predictStatus", "success");
        request.put("predictData", predictData);
    }

    /** The group number of a synced material, or null. */
    private static String group(Long masterId) {
        JSONObject m = masterId == null ? null : IdsServer.one("npMaterials", "masterId", masterId);
        return m == null ? null : m.getString("group");
    }

    private static boolean seasonal(String group, String date) {
        JSONObject season = group == null ? null : IdsServer.one("npSeasons", "group", group);
        if (season == null || date == null || date.length() < 7) {
            return false;
        }
        return season.getJSONArray("months").contains(Integer.parseInt(date.substring(5, 7)));
    }

    /** The sales of the other materials of the material's group in the org and warehouse. */
    private static List<JSONObject> peers(JSONObject b) {
        List<JSONObject> out = new ArrayList<>();
        String group = group(b.getLong("materialMasterId"));
        if (group == null) {
            return out;
        }
        for (JSONObject s : IdsServer.where("npSales", "orgNumber", b.getString("orgNumber"), "warehouseNumber", b.getString("warehouseNumber"))) {
            if (!s.getString("masterId").equals(b.getString("materialMasterId")) && group.equals(group(s.getLong("masterId")))) {
                out.add(s);
            }
        }
        return out;
    }

    /** The price band of a price among the group's prices: thirds of the range from the lowest to the highest. */
    private static int band(BigDecimal price, List<JSONObject> peers) {
        BigDecimal lo = null;
        BigDecimal hi = null;
        for (JSONObject p : peers) {
            BigDecimal v = p.getBigDecimal("price");
            lo = lo == null ? v : lo.min(v);
            hi = hi == null ? v : hi.max(v);
        }
        BigDecimal third = hi.subtract(lo).divide(BigDecimal.valueOf(3), 6, RoundingMode.HALF_UP);
        if (third.signum() == 0) {
            return price.compareTo(lo) < 0 ? 0 : price.compareTo(hi) > 0 ? 2 : 1;
        }
        return price.compareTo(lo.add(third)) < 0 ? 0 : price.compareTo(lo.add(third).add(third)) <= 0 ? 1 : 2;
    }

    private static BigDecimal total(JSONObject sales) {
        BigDecimal sum = BigDecimal.ZERO;
        JSONArray weeks = sales.getJSONArray("weeks");
        for (int k = 0; weeks != null && k < weeks.size(); k++) {
            sum = sum.add(weeks.getBigDecimal(k));
        }
        return sum;
    }

    /** Per price band of the group: the number of materials (SKUs), or their sold quantity. */
    private static Object bandAnalysis(JSONObject b, boolean qty) {
        AnaResultRoutes.subServiceId(b);
        List<JSONObject> peers = peers(b);
        JSONArray list = new JSONArray();
        for (int i = 0; i < BANDS.length; i++) {
            BigDecimal value = BigDecimal.ZERO;
            for (JSONObject p : peers) {
                if (band(p.getBigDecimal("price"), peers) == i) {
                    value = value.add(qty ? total(p) : BigDecimal.ONE);
                }
            }
            JSONObject item = new JSONObject(true);
            item.put("priceposition", BANDS[i]);
            item.put("name", BAND_NAMES[i]);
            item.put(qty ? "qty" : "count", value);
            list.add(item);
        }
        JSONObject out = new JSONObject();
        out.put("list", list);
        return out;
    }

    /** The group's materials by sales amount (price x sold quantity), largest first, with their share. */
    private static Object materialSales(JSONObject b) {
        AnaResultRoutes.subServiceId(b);
        List<JSONObject> rows = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject p : peers(b)) {
            JSONObject m = IdsServer.one("npMaterials", "masterId", p.getString("masterId"));
            JSONObject row = new JSONObject(true);
            row.put("id", m.getString("number"));
            row.put("name", m.getString("name"));
            row.put("famount", p.getBigDecimal("price").multiply(total(p)).setScale(2, RoundingMode.HALF_UP));
            sum = sum.add(row.getBigDecimal("famount"));
            rows.add(row);
        }
        rows.sort((x, y) -> y.getBigDecimal("famount").compareTo(x.getBigDecimal("famount")));
        JSONArray fdata = new JSONArray();
        for (JSONObject row : rows) {
            row.put("famountpercent", IdsServer.percent(row.getBigDecimal("famount"), sum));
            fdata.add(row);
        }
        JSONObject out = new JSONObject();
        out.put("fdata", fdata);
        return out;
    }
}
