/* Stand-in for the remote IDS server: an HTTP server on 127.0.0.1 that keeps JSON records (seeded from the "ids" part of the seed file) and answers each path the core posts from them. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public final class IdsServer {

    /** Answers one path: returns the data of a successful answer, or throws Refusal. */
    public interface Route {
        Object handle(JSONObject body);
    }

    /** A refusal: the answer carries this errcode and description. */
    public static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int errcode;
        /** Data some answers carry besides their errcode (a task still in progress), or null. */
        final Object data;

        public Refusal(int errcode, String descriptionCn) {
            this(errcode, descriptionCn, null);
        }

        public Refusal(int errcode, String descriptionCn, Object data) {
            super(descriptionCn);
            this.errcode = errcode;
            this.data = data;
        }

        public Refusal(String descriptionCn) {
            this(-1, descriptionCn);
        }
    }

    /** One condition of a filter: field, operator, value (quoted, or the rest of the condition from a character no operator has). */
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(\\w+)\\s*(>=|<=|!=|<>|=|>|<|\\s(?i:in|like)\\s)\\s*('([^']*)'|[^\\s'<>=!].*?)\\s*");

    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static final List<JSONObject> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Set<String> GRANTED = new HashSet<>();
    private static final Set<String> ACTIVATED = new HashSet<>();
    private static JSONObject db = new JSONObject();
    private static HttpServer http;

    private IdsServer() {
    }

    /** Starts the server once and points the core's setting ids.server.url at it. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        standin.ids.AnaResultRoutes.register();
        standin.ids.AnalysisRoutes.register();
        standin.ids.AppRoutes.register();
        standin.ids.DashboardRoutes.register();
        standin.ids.DataMarkRoutes.register();
        standin.ids.DiagnosticRoutes.register();
        standin.ids.ModelResultRoutes.register();
        standin.ids.NewProductRoutes.register();
        standin.ids.PredictObjRoutes.register();
        standin.ids.RequirePlanRoutes.register();
        standin.ids.TaskRoutes.register();
        standin.ids.TenantRoutes.register();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject body;
            try (InputStream in = exchange.getRequestBody()) {
                String s = Meta.text(in);
                body = s.isEmpty() ? new JSONObject() : JSON.parseObject(s);
            }
            byte[] out = answer(path, body).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        System.setProperty("ids.server.url", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    static JSONObject answer(String path, JSONObject body) {
        JSONObject request = new JSONObject();
        request.put("path", path);
        request.put("body", body);
        REQUESTS.add(request);
        Screen.log(null, "ids server: " + path + " " + Screen.text(body.toJSONString()));
        JSONObject res = new JSONObject();
        Route route = ROUTES.get(path);
        try {
            if (route == null) {
                throw new Refusal(404, "未知的服务路径: " + path);
            }
            Object data;
            synchronized (IdsServer.class) {
                data = route.handle(body);
            }
            res.put("errcode", 0);
            res.put("description", "success");
            res.put("descriptionCn", "成功");
            res.put("data", data);
        } catch (Refusal r) {
            res.put("errcode", r.errcode);
            res.put("description", "fail");
            res.put("descriptionCn", r.getMessage());
            if (r.data != null) {
                res.put("data", r.data);
            }
        }
        return res;
    }

    public static void route(String path, Route route) {
        ROUTES.put(path, route);
    }

    /** Adds a copy of the seed's "ids" part to the records: tables' records are appended, other keys replaced. */
    public static synchronized void seed(JSONObject ids) {
        JSONObject copy = ids == null ? new JSONObject() : JSON.parseObject(ids.toJSONString());
        for (String key : copy.keySet()) {
            Object v = copy.get(key);
            if (v instanceof JSONArray) {
                table(key).addAll((JSONArray) v);
            } else {
                db.put(key, v);
            }
        }
    }

    /** Forgets all records, requests and grants. */
    public static synchronized void clear() {
        db = new JSONObject();
        REQUESTS.clear();
        GRANTED.clear();
        ACTIVATED.clear();
    }

    /** The records of a table (created empty when missing). */
    public static synchronized JSONArray table(String name) {
        JSONArray t = db.getJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            db.put(name, t);
        }
        return t;
    }

    /** The records of a table whose fields equal the given pairs (key, value, key, value…). */
    public static synchronized List<JSONObject> where(String table, Object... pairs) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : table(table)) {
            JSONObject r = (JSONObject) o;
            boolean ok = true;
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                Object v = r.get((String) pairs[i]);
                ok = ok && pairs[i + 1] != null && v != null && v.toString().equals(pairs[i + 1].toString());
            }
            if (ok) {
                out.add(r);
            }
        }
        return out;
    }

    /** The first record matching, or null. */
    public static JSONObject one(String table, Object... pairs) {
        List<JSONObject> rows = where(table, pairs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A new unique id. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** The next numeric id of a table: one more than the highest "id" of its records (1 for none). */
    public static long nextId(String table) {
        long max = 0;
        for (JSONObject r : where(table)) {
            max = Math.max(max, r.getLongValue("id"));
        }
        return max + 1;
    }

    /** The time now as yyyy-MM-dd HH:mm:ss, as records carry it. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** One page of a list: page current (below 1: the first) of size rows (0 or less: all of them). */
    public static <T> List<T> slice(List<T> list, long current, long size) {
        long page = Math.max(current, 1L);
        long rows = size <= 0 ? Math.max(list.size(), 1) : size;
        int from = (int) Math.min((page - 1) * rows, list.size());
        int to = (int) Math.min(from + rows, list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    /** A page of a list as answered: {records (the slice), total, current (from 1), size (0 or less: all, then the count)}. */
    public static JSONObject page(List<?> rows, long current, long size) {
        long page = Math.max(current, 1L);
        long pageSize = size <= 0 ? Math.max(rows.size(), 1) : size;
        JSONObject out = new JSONObject(true);
        out.put("records", new JSONArray(new ArrayList<Object>(slice(rows, page, pageSize))));
        out.put("total", rows.size());
        out.put("current", page);
        out.put("size", pageSize);
        return out;
    }

    /** A value's share of a total in percent, 2 decimals (half up); 0 when the total is 0. */
    public static BigDecimal percent(BigDecimal value, BigDecimal total) {
        return total.signum() == 0 ? BigDecimal.ZERO
                : value.multiply(BigDecimal.valueOf(100)).divide(total, 2, RoundingMode.HALF_UP);
    }

    /** Numbers (and texts that read as numbers) compare as numbers, other values as texts; null comes first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    /** The order of rows by "field asc|desc, …" (a field matched in any case, values by compare); without one, the given order. */
    public static Comparator<JSONObject> order(String expr, Comparator<JSONObject> otherwise) {
        Comparator<JSONObject> cmp = null;
        for (String term : expr == null ? new String[0] : expr.split(",")) {
            String[] w = term.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                Comparator<JSONObject> c = (x, y) -> compare(field(x, w[0]), field(y, w[0]));
                c = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        return cmp != null ? cmp : otherwise;
    }

    private static Object field(JSONObject row, String key) {
        if (row.containsKey(key)) {
            return row.get(key);
        }
        for (String k : row.keySet()) {
            if (k.equalsIgnoreCase(key)) {
                return row.get(k);
            }
        }
        return null;
    }

    /**
     * The conditions {field, op, value} of a filter "field op value [and field op value…]": op one of
     * = != &lt;&gt; &gt; &gt;= &lt; &lt;= in like (any case), a value quoted or not, "in" with a list [a, b]
     * or (a, b). A condition it cannot read is refused, or left out when lenient.
     */
    public static List<String[]> conditions(String filter, boolean lenient) {
        List<String[]> out = new ArrayList<>();
        for (String part : filter == null || filter.trim().isEmpty() ? new String[0] : filter.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part);
            if (m.matches()) {
                out.add(new String[]{m.group(1), m.group(2).trim().toLowerCase(), m.group(4) != null ? m.group(4) : m.group(3)});
            } else if (!lenient) {
                throw new Refusal("过滤条件无法识别：" + part);
            }
        }
        return out;
    }

    /** Whether a value meets a condition {field, op, value} of conditions: null meets only != and &lt;&gt;; "like" is "contains the text between the %". */
    public static boolean meets(Object actual, String[] condition) {
        String op = condition[1];
        String value = condition[2];
        if (actual == null) {
            return "!=".equals(op) || "<>".equals(op);
        }
        if ("in".equals(op)) {
            for (String x : value.replaceAll("^[\\[(]|[\\])]$", "").split(",")) {
                if (x.trim().replace("'", "").equals(actual.toString())) {
                    return true;
                }
            }
            return false;
        }
        if ("like".equals(op)) {
            return actual.toString().contains(value.replace("%", "").replace("'", ""));
        }
        int cmp = compare(actual, value);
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

    /** The requests received on one path. */
    public static List<JSONObject> requests(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : REQUESTS) {
            if (path.equals(r.getString("path"))) {
                out.add(r.getJSONObject("body"));
            }
        }
        return out;
    }

    /** The last request received on one path. */
    public static JSONObject lastRequest(String path) {
        List<JSONObject> bodies = requests(path);
        return bodies.get(bodies.size() - 1);
    }

    /** Gate: the vendor grants a tenant the IDS permission. Only a test's own call does this. */
    public static synchronized void grantPermission(String tenantId) {
        GRANTED.add(tenantId);
    }

    public static synchronized boolean permitted(String tenantId) {
        return GRANTED.contains(tenantId);
    }

    /** Gate: the vendor activates a tenant's app subscription. Only a test's own call does this. */
    public static synchronized void activate(String tenantId, String appId) {
        ACTIVATED.add(tenantId + "/" + appId);
    }

    public static synchronized boolean activated(String tenantId, String appId) {
        return ACTIVATED.contains(tenantId + "/" + appId);
    }
}
