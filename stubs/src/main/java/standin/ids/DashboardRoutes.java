/* Stand-in for the remote IDS server: theme dashboards and their groups, the BI server's session and guest tokens, the chat model's tasks, insights, dashboards and PPTs, and the dashboard and chat licence (the authority client). */
package standin.ids;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Records: "dashboardGroups" {id, subServiceId, fname}; "dashboards" {id, subServiceId, fgroupId,
 * fname, ftype (0 preset, 1 made by chat), fstatus, fdashboardInfo, ffilters, createTime};
 * "presetDashboards" {appId, groupName, fname, ftype, fdashboardInfo, ffilters} copied to a new
 * subscription; "superset" {supersetDomain, topDomain} the BI server; "guestTokens" and
 * "supersetSessions" issued by it; "gptAnswers" {keyword, dataType, sql, text} what the chat
 * model answers a question containing the keyword; "gptTasks", "supersetDashboards" and "ppts"
 * made by the chat. A chat task and a PPT are still in progress at their first poll.
 */
public final class DashboardRoutes {

    private static final String DASH = "/ids/clientproxy/dashboard/";
    private static final String GPT = "/ids/clientproxy/gpt/";
    private static final int PRESET = 0;
    private static final int IN_PROGRESS = 201;
    private static final int ERROR = 500;

    private DashboardRoutes() {
    }

    public static void register() {
        // The licence: dashboards and chat are not enabled, whatever is asked.
        IdsServer.route("/ids/clientproxy/authority/client/get", b -> {
            JSONObject out = new JSONObject(true);
            out.put("enableGpt", 0);
            out.put("enableSuperset", 0);
            return out;
        });
        IdsServer.route(DASH + "sub/init", DashboardRoutes::subInit);
        IdsServer.route(DASH + "group/list", DashboardRoutes::groupList);
        IdsServer.route(DASH + "get", DashboardRoutes::get);
        IdsServer.route(DASH + "save", DashboardRoutes::save);
        IdsServer.route(DASH + "delete", b -> {
            JSONObject d = dashboard(b.getString("dashboardId"), b.getString("subServiceId"));
            if (d.getIntValue("ftype") == PRESET) {
                throw new IdsServer.Refusal("预置仪表盘不支持删除");
            }
            IdsServer.table("dashboards").remove(d);
            return d;
        });
        IdsServer.route("/ids/clientproxy/superset/session", DashboardRoutes::session);
        IdsServer.route(GPT + "message", DashboardRoutes::message);
        IdsServer.route(GPT + "task/response", b -> {
            JSONObject task = task(b);
            task.put("polls", task.getIntValue("polls") + 1);
            if (task.getIntValue("polls") == 1) {
                throw new IdsServer.Refusal(IN_PROGRESS, "消息处理中", new JSONObject());
            }
            return task.getJSONObject("answer");
        });
        IdsServer.route(GPT + "insight", DashboardRoutes::insight);
        IdsServer.route(GPT + "content/list", b -> {
            JSONArray list = new JSONArray();
            for (JSONObject task : IdsServer.where("gptTasks", "sessionId", b.getString("sessionId"))) {
                if (task.getIntValue("polls") > 1 && hasData(task)) {
                    JSONObject c = new JSONObject(true);
                    c.put("index", task.getString("requestId"));
                    c.put("title", title(task));
                    c.put("hasData", true);
                    c.put("hasInsight", task.getBooleanValue("insightDone"));
                    list.add(c);
                }
            }
            JSONObject out = new JSONObject(true);
            out.put("contentList", list);
            return out;
        });
        IdsServer.route(GPT + "dashboard/create", b -> {
            List<JSONObject> tasks = chosen(b);
            JSONObject sd = new JSONObject(true);
            sd.put("id", IdsServer.table("supersetDashboards").size() + 101);
            sd.put("uuid", IdsServer.newId());
            sd.put("title", b.getString("title"));
            JSONArray slices = new JSONArray();
            for (JSONObject t : tasks) {
                JSONObject sql = t.getJSONObject("answer").getJSONObject("sql");
                JSONObject slice = sql.getJSONObject("chart") != null ? sql.getJSONObject("chart") : sql.getJSONObject("table");
                slices.add(slice.getString("id"));
            }
            sd.put("slices", slices);
            IdsServer.table("supersetDashboards").add(sd);
            JSONObject out = new JSONObject(true);
            out.put("dashboardId", sd.getString("id"));
            out.put("dashboardUUID", sd.getString("uuid"));
            return out;
        });
        IdsServer.route(GPT + "ppt/create", b -> {
            List<JSONObject> tasks = chosen(b);
            JSONObject ppt = new JSONObject(true);
            ppt.put("downloadRequestId", b.getString("downloadRequestId"));
            ppt.put("title", b.getString("title"));
            boolean supported = true;
            for (JSONObject t : tasks) {
                String type = t.getJSONObject("answer").getJSONObject("sql").getString("dataType");
                supported = supported && ("table".equals(type) || "chart".equals(type));
            }
            ppt.put("supported", supported);
            ppt.put("polls", 0);
            IdsServer.table("ppts").add(ppt);
            return ppt;
        });
        IdsServer.route(GPT + "ppt/status", b -> {
            JSONObject ppt = ppt(b.getString("downloadRequestId"));
            ppt.put("polls", ppt.getIntValue("polls") + 1);
            JSONObject out = new JSONObject(true);
            out.put("executeStatus", !ppt.getBooleanValue("supported") ? 2 : ppt.getIntValue("polls") > 1 ? 1 : 0);
            return out;
        });
        IdsServer.route(GPT + "ppt/url", b -> {
            JSONObject ppt = ppt(b.getString("downloadRequestId"));
            if (!ppt.getBooleanValue("supported") || ppt.getIntValue("polls") < 2) {
                throw new IdsServer.Refusal("PPT尚未生成");
            }
            JSONObject out = new JSONObject(true);
            out.put("url", System.getProperty("ids.server.url") + GPT + "ppt/file/" + ppt.getString("downloadRequestId") + ".pptx");
            return out;
        });
    }

    /** Copies the app's preset dashboards to a new subscription, once. */
    private static Object subInit(JSONObject b) {
        String sub = b.getString("subServiceId");
        JSONObject out = new JSONObject(true);
        if (sub == null || !IdsServer.where("dashboards", "subServiceId", sub).isEmpty()) {
            out.put("count", 0);
            return out;
        }
        int count = 0;
        for (JSONObject preset : IdsServer.where("presetDashboards", "appId", b.getString("appId"))) {
            JSONObject d = new JSONObject(true);
            d.put("id", IdsServer.nextId("dashboards"));
            d.put("subServiceId", sub);
            d.put("fgroupId", group(sub, preset.getString("groupName")).getLong("id"));
            d.put("fname", preset.getString("fname"));
            d.put("ftype", preset.getIntValue("ftype"));
            d.put("fstatus", 1);
            d.put("fdashboardInfo", preset.getString("fdashboardInfo"));
            d.put("ffilters", preset.getString("ffilters"));
            d.put("createTime", IdsServer.now());
            IdsServer.table("dashboards").add(d);
            count++;
        }
        out.put("count", count);
        return out;
    }

    /** The sub-service's groups with their dashboards, by id; a search keeps the dashboards whose name contains it. */
    private static Object groupList(JSONObject b) {
        String sub = b.getString("subServiceId");
        String search = b.getString("searchKey");
        JSONArray out = new JSONArray();
        for (JSONObject g : sorted(IdsServer.where("dashboardGroups", "subServiceId", sub))) {
            JSONArray children = new JSONArray();
            for (JSONObject d : sorted(IdsServer.where("dashboards", "subServiceId", sub, "fgroupId", g.get("id")))) {
                if (search == null || search.isEmpty() || d.getString("fname").contains(search)) {
                    children.add(d);
                }
            }
            if (!children.isEmpty() || search == null || search.isEmpty()) {
                JSONObject group = (JSONObject) g.clone();
                group.put("children", children);
                out.add(group);
            }
        }
        return out;
    }

    /** A dashboard; with a guest token, the BI server's address and a token issued for these filters. */
    private static Object get(JSONObject b) {
        JSONObject out = (JSONObject) dashboard(b.getString("id"), b.getString("subServiceId")).clone();
        if (b.getBooleanValue("needGuestToken")) {
            JSONObject token = new JSONObject(true);
            token.put("token", "gt-" + IdsServer.newId());
            token.put("dashboardId", out.get("id"));
            token.put("tenantId", b.getString("tenantId"));
            token.put("filters", b.getJSONArray("filters") == null ? new JSONArray() : b.getJSONArray("filters"));
            IdsServer.table("guestTokens").add(token);
            out.put("supersetDomain", superset().getString("supersetDomain"));
            out.put("guestToken", token.getString("token"));
        }
        return out;
    }

    /** Adds a dashboard (one made by chat goes to the sub-service's chat group) or renames one. */
    private static Object save(JSONObject b) {
        String name = b.getString("fname");
        if (name == null || name.trim().isEmpty()) {
            throw new IdsServer.Refusal("仪表盘名称不能为空");
        }
        if (b.get("id") == null) {
            JSONObject d = new JSONObject(true);
            d.put("id", IdsServer.nextId("dashboards"));
            d.put("subServiceId", b.getString("subServiceId"));
            d.put("fgroupId", b.get("fgroupId") != null ? b.getLong("fgroupId") : group(b.getString("subServiceId"), "智能问答").getLong("id"));
            d.put("fname", name);
            d.put("ftype", b.getIntValue("ftype"));
            d.put("fstatus", b.getIntValue("fstatus"));
            d.put("fdashboardInfo", b.getString("fdashboardInfo"));
            d.put("ffilters", b.getString("ffilters") == null ? "[]" : b.getString("ffilters"));
            d.put("createTime", IdsServer.now());
            IdsServer.table("dashboards").add(d);
            return d;
        }
        JSONObject d = dashboard(b.getString("id"), b.getString("subServiceId"));
        if (d.getIntValue("ftype") == PRESET) {
            throw new IdsServer.Refusal("预置仪表盘不支持编辑");
        }
        d.put("fname", name);
        return d;
    }

    /** The tenant's session on the BI server, made at the first ask. */
    private static Object session(JSONObject b) {
        JSONObject conf = superset();
        JSONObject s = IdsServer.one("supersetSessions", "tenantId", b.getString("tenantId"));
        if (s == null) {
            s = new JSONObject(true);
            s.put("tenantId", b.getString("tenantId"));
            s.put("session", "sess-" + IdsServer.newId());
            IdsServer.table("supersetSessions").add(s);
        }
        JSONObject out = new JSONObject(true);
        out.put("supersetDomain", conf.getString("supersetDomain"));
        out.put("topDomain", conf.getString("topDomain"));
        out.put("session", s.getString("session"));
        return out;
    }

    /** A question: a task answered by the first answer record whose keyword the question contains. */
    private static Object message(JSONObject b) {
        String requestId = b.getString("requestId");
        JSONObject old = IdsServer.one("gptTasks", "requestId", requestId);
        if (old != null) {
            throw new IdsServer.Refusal(IN_PROGRESS, "重复消息", old);
        }
        String payload = b.getString("payload");
        JSONObject answer = null;
        for (JSONObject a : IdsServer.where("gptAnswers")) {
            if (answer == null && payload != null && payload.contains(a.getString("keyword"))) {
                answer = (JSONObject) a.clone();
                answer.remove("keyword");
            }
        }
        if (answer == null) {
            answer = new JSONObject(true);
            answer.put("dataType", "text");
            JSONObject text = new JSONObject();
            text.put("message", "没有找到与“" + payload + "”相关的数据，请换个问法试试。");
            answer.put("text", text);
        }
        JSONObject task = new JSONObject(true);
        task.put("requestId", requestId);
        task.put("sessionId", b.getString("sessionId"));
        task.put("tenantId", b.getString("tenantId"));
        task.put("userId", b.getString("userId"));
        task.put("payload", payload);
        task.put("polls", 0);
        task.put("answer", answer);
        IdsServer.table("gptTasks").add(task);
        JSONObject out = new JSONObject(true);
        out.put("requestId", requestId);
        return out;
    }

    /** An insight on an answer's rows: their count, the first figure's total and the row where it is highest. */
    private static Object insight(JSONObject b) {
        JSONObject task = task(b);
        JSONObject sql = task.getJSONObject("answer").getJSONObject("sql");
        JSONArray rows = sql == null ? null : sql.getJSONArray("inlineData");
        if (rows == null || rows.isEmpty()) {
            throw new IdsServer.Refusal(ERROR, "该回答没有可洞察的数据");
        }
        task.put("insightPolls", task.getIntValue("insightPolls") + 1);
        if (task.getIntValue("insightPolls") == 1) {
            throw new IdsServer.Refusal(IN_PROGRESS, "洞察中");
        }
        String figure = null;
        String label = null;
        for (String key : rows.getJSONObject(0).keySet()) {
            Object v = rows.getJSONObject(0).get(key);
            if (figure == null && v instanceof Number) {
                figure = key;
            } else if (label == null && !(v instanceof Number)) {
                label = key;
            }
        }
        StringBuilder message = new StringBuilder("共" + rows.size() + "条数据");
        if (figure != null) {
            BigDecimal total = BigDecimal.ZERO;
            JSONObject top = rows.getJSONObject(0);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                total = total.add(row.getBigDecimal(figure));
                if (row.getBigDecimal(figure).compareTo(top.getBigDecimal(figure)) > 0) {
                    top = row;
                }
            }
            message.append("，").append(figure).append("合计").append(total.stripTrailingZeros().toPlainString());
            if (label != null) {
                message.append("，最高为").append(top.getString(label)).append("（")
                        .append(top.getBigDecimal(figure).stripTrailingZeros().toPlainString()).append("）");
            }
        }
        message.append("。");
        task.put("insightDone", true);
        JSONObject text = new JSONObject();
        text.put("message", message.toString());
        JSONObject out = new JSONObject(true);
        out.put("dataType", "text");
        out.put("text", text);
        return out;
    }

    private static JSONObject task(JSONObject b) {
        JSONObject task = IdsServer.one("gptTasks", "requestId", b.getString("requestId"), "sessionId", b.getString("sessionId"));
        if (task == null) {
            throw new IdsServer.Refusal(ERROR, "消息不存在");
        }
        return task;
    }

    /** An answered query with a table or a chart. */
    private static boolean hasData(JSONObject task) {
        JSONObject sql = task.getJSONObject("answer").getJSONObject("sql");
        return sql != null && "success".equals(sql.getString("executeStatus"))
                && (sql.getJSONObject("table") != null || sql.getJSONObject("chart") != null);
    }

    private static String title(JSONObject task) {
        JSONObject sql = task.getJSONObject("answer").getJSONObject("sql");
        JSONObject t = sql.getJSONObject("table") != null ? sql.getJSONObject("table") : sql.getJSONObject("chart");
        return t.getString("title");
    }

    /** The session's answers a dashboard or PPT is made from; each must have data, and a title is needed. */
    private static List<JSONObject> chosen(JSONObject b) {
        String title = b.getString("title");
        if (title == null || title.trim().isEmpty()) {
            throw new IdsServer.Refusal("请输入名称");
        }
        JSONArray contents = b.getJSONArray("contentList");
        if (contents == null || contents.isEmpty()) {
            throw new IdsServer.Refusal("请先选择数据");
        }
        List<JSONObject> tasks = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            JSONObject task = IdsServer.one("gptTasks", "requestId", contents.getJSONObject(i).getString("index"), "sessionId", b.getString("sessionId"));
            if (task == null || !hasData(task)) {
                throw new IdsServer.Refusal("所选内容没有数据");
            }
            tasks.add(task);
        }
        return tasks;
    }

    private static JSONObject ppt(String downloadRequestId) {
        JSONObject ppt = IdsServer.one("ppts", "downloadRequestId", downloadRequestId);
        if (ppt == null) {
            throw new IdsServer.Refusal("PPT不存在");
        }
        return ppt;
    }

    private static JSONObject dashboard(String id, String subServiceId) {
        JSONObject d = IdsServer.one("dashboards", "id", id);
        if (d == null || (subServiceId != null && !subServiceId.equals(d.getString("subServiceId")))) {
            throw new IdsServer.Refusal("仪表盘不存在");
        }
        return d;
    }

    /** The sub-service's group of this name, made when missing. */
    private static JSONObject group(String subServiceId, String name) {
        JSONObject g = IdsServer.one("dashboardGroups", "subServiceId", subServiceId, "fname", name);
        if (g == null) {
            g = new JSONObject(true);
            g.put("id", IdsServer.nextId("dashboardGroups"));
            g.put("subServiceId", subServiceId);
            g.put("fname", name);
            IdsServer.table("dashboardGroups").add(g);
        }
        return g;
    }

    private static JSONObject superset() {
        JSONObject conf = IdsServer.table("superset").isEmpty() ? null : IdsServer.table("superset").getJSONObject(0);
        if (conf == null) {
            throw new IdsServer.Refusal("未配置BI服务");
        }
        return conf;
    }

    private static List<JSONObject> sorted(List<JSONObject> rows) {
        rows.sort(Comparator.comparingLong(r -> r.getLongValue("id")));
        return rows;
    }
}
