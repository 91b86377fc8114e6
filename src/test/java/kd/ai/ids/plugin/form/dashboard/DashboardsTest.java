/*
 * Exercises the dashboard analysis page, the embedded dashboard and BI pages, and the chat panel,
 * all against dashboard data that setUp seeds after resetting Host. Because the licence check
 * refuses, most tests build the analysis page through ana(), which uses Host.openBehindGate and
 * stores the page and its tree in fields that later helpers read. The analysis page embeds an
 * ids_dashboard page that Host.page finds. Custom controls such as embeddashboard and
 * embedsuperset are read through sent(), which unwraps the nested data of their state. Chat tests
 * open the panel with chat() and move answers forward by calling clientCallBack for the
 * TaskResponse polls.
 */
package kd.ai.ids.plugin.form.dashboard;

import static kd.ai.ids.plugin.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;
import standin.Screen;
import standin.Session;
import standin.Store;

/**
 * Theme dashboards and the chat assistant. The dashboard analysis is behind its licence, which the
 * IDS server always refuses: one test shows the refusal, the others build the views behind it.
 */
public class DashboardsTest {

    /**
     * Custom parameter naming the product analysis app, passed on every open of the analysis page.
     */
    private static final Map<String, Object> PVA = Collections.singletonMap("appIdentifier", "pva");
    /**
     * Dashboard fetch endpoint; its bodies carry the dashboard id and the serialized filters.
     */
    private static final String GET = "/ids/clientproxy/dashboard/get";

    /**
     * Both fields are set on each ana() call; a second call replaces them, so a test that needs
     * two tabs must keep the first references itself.
     */
    private FormView ana;
    private TreeView tree;

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/dashboards.json");
    }

    /** The dashboard analysis of the product-analysis app, built behind its licence. */
    private FormView ana() {
        // openBehindGate opens past the licence refusal that plain Host.open hits.
        ana = Host.openBehindGate("ids_dashboard_ana", PVA);
        tree = ana.getControl("treeviewap");
        Screen.take();
        return ana;
    }

    private String nodes() {
        // The tree prints as node text followed by children in brackets, the same form used in the
        // expected strings.
        return Screen.text(tree.getNodes());
    }

    /** What a custom control was last sent: the data of its BaseResult. */
    private static JSONObject sent(FormView view, String key) {
        // The state data map holds a JSON string under data; it is parsed and its inner data
        // object returned, so callers read fields such as dashboardUuid, path or token directly.
        Map<?, ?> data = (Map<?, ?>) view.getControl(key).state("data");
        return JSON.parseObject(String.valueOf(data.get("data"))).getJSONObject("data");
    }

    private FormView dashboard() {
        // Host.page finds the dashboard page by form id; after a refresh it returns a page with a
        // new page id.
        return Host.page("ids_dashboard");
    }

    @Test
    public void openingIsRefusedWithoutLicence() {
        // Plain open returns null, shows the licence confirm and makes exactly one authority
        // request.
        assertNull(Host.open("ids_dashboard_ana", PVA));
        assertTrue(Screen.has("[main] confirm: 仪表盘未授权，请联系管理员"));
        assertEquals(1, IdsServer.requests("/ids/clientproxy/authority/client/get").size());
        // behind the gate the chat licence is refused too: the chat button stays hidden
        assertFalse(ana().isVisible("btndataanalysis"));
    }

    @Test
    public void browseDashboards() {
        ana();
        // Groups hold their dashboards, and on opening the first dashboard is focused and its name
        // shown.
        assertEquals("[全部[销售分析[商品销售概览, 区域销售排行], 库存分析[库存周转]]]", nodes());
        assertEquals("dashboardid_1", tree.getTreeState().getFocusNodeId());
        assertEquals("商品销售概览", text(ana, "labelapname"));
        // The group list is requested for sub service S2.
        assertEquals("S2", IdsServer.requests("/ids/clientproxy/dashboard/group/list").get(0).getString("subServiceId"));
        // The dashboard opens inside flexcontainer and is fetched with the focused id, 1.
        assertEquals("flexcontainer", dashboard().getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(1L, IdsServer.lastRequest(GET).getLongValue("id"));
    }

    @Test
    public void searchDashboards() {
        ana();
        ((Search) ana.getControl("searchap")).enter("库存");
        // Searching keeps only matching groups and dashboards and focuses the first match,
        // dashboard 3, which is then fetched.
        assertEquals("[全部[库存分析[库存周转]]]", nodes());
        assertEquals("库存周转", text(ana, "labelapname"));
        assertEquals(3L, IdsServer.lastRequest(GET).getLongValue("id"));
    }

    @Test
    public void viewDashboard() {
        ana();
        // Clicking another dashboard loads uuid-12 into the same embedded page, so only one
        // ids_dashboard view exists in the session.
        tree.clickNode("dashboardid_2");
        assertEquals("区域销售排行", text(ana, "labelapname"));
        assertEquals("uuid-12", sent(dashboard(), "embeddashboard").getString("dashboardUuid"));
        assertEquals(1, Session.views().stream().filter(v -> "ids_dashboard".equals(v.getEntityId())).count());
        // With a group node focused, rename and delete are both disabled.
        tree.clickNode("groupid_1");
        assertFalse(ana.isEnabled("vectoraprename") || ana.isEnabled("vectorapdelete"));
    }

    @Test
    public void renameDashboard() {
        ana();
        tree.clickNode("dashboardid_2");
        ana.getControl("vectoraprename").click();
        // Rename opens a modal dialog prefilled with the current name.
        FormView dlg = Host.page("ids_dashboard_edit_dlg");
        assertEquals("Modal", dlg.getFormShowParameter().getOpenStyle().getShowType().name());
        assertEquals("区域销售排行", dlg.getModel().getValue("fname"));
        dlg.getModel().setValue("fname", "区域销售TOP10");
        // OK closes the dialog, and the new name reaches the tree node, the label and the server
        // record.
        dlg.getControl("btnok").click();
        assertTrue(dlg.isClosed());
        assertTrue(Screen.has("[ids_dashboard_ana] success: 操作成功"));
        assertEquals("区域销售TOP10", tree.find("dashboardid_2").getText());
        assertEquals("区域销售TOP10", text(ana, "labelapname"));
        assertEquals("区域销售TOP10", IdsServer.one("dashboards", "id", 2).getString("fname"));
    }

    @Test
    public void deleteDashboard() {
        ana();
        tree.clickNode("dashboardid_3");
        ana.getControl("vectorapdelete").click();
        // Delete first asks for confirmation, naming the dashboard.
        assertTrue(Screen.has("确定要删除【库存周转】吗？"));
        ana.answer(MessageBoxResult.Yes);
        assertTrue(Screen.has("success: 删除成功"));
        // After deletion the inventory group stays in the tree with no children.
        assertEquals("[全部[销售分析[商品销售概览, 区域销售排行], 库存分析]]", nodes());
        assertNull(IdsServer.one("dashboards", "id", 3));
    }

    @Test
    public void deleteInOneOfTwoTabsDeletesItsOwnDashboard() {
        // ana() runs twice, so the first page and tree are saved before the fields are replaced;
        // deleting in the first tab removes its own dashboard 3, not dashboard 2 focused in the
        // second tab.
        FormView first = ana();
        TreeView firstTree = tree;
        ana();
        firstTree.clickNode("dashboardid_3");
        tree.clickNode("dashboardid_2");
        first.getControl("vectorapdelete").click();
        assertTrue(Screen.has("确定要删除【库存周转】吗？"));
        first.answer(MessageBoxResult.Yes);
        assertNull(IdsServer.one("dashboards", "id", 3));
        assertNotNull(IdsServer.one("dashboards", "id", 2));
    }

    @Test
    public void presetDashboardsAreNeitherRenamedNorDeleted() {
        // With no click, the focus is dashboard 1, which is preset, so rename and delete only show
        // tips and send nothing.
        ana();
        ana.getControl("vectoraprename").click();
        assertTrue(Screen.has("tip: 预置数据不支持编辑"));
        ana.getControl("vectorapdelete").click();
        assertTrue(Screen.has("tip: 预置数据不支持删除"));
        assertNull(Host.page("ids_dashboard_edit_dlg"));
        assertTrue(IdsServer.requests("/ids/clientproxy/dashboard/delete").isEmpty());
    }

    @Test
    public void renameNeedsThePermissionItem() {
        // With the perm_record rows deleted, the permission item is missing and rename opens no
        // dialog.
        Store.delete("perm_record", null);
        ana();
        tree.clickNode("dashboardid_2");
        ana.getControl("vectoraprename").click();
        assertNull(Host.page("ids_dashboard_edit_dlg"));
    }

    @Test
    public void refreshDashboard() {
        ana();
        String before = dashboard().getPageId();
        ana.invokeOperation("refreshdashboard");
        // Refresh replaces the dashboard page, seen as a new page id, and fetches it a second
        // time.
        assertNotEquals(before, dashboard().getPageId());
        assertEquals(2, IdsServer.requests(GET).size());
    }

    @Test
    public void editDashboardInBiPage() {
        ana();
        // editdashboard opens the BI page in a new main tab, with the dashboard path passed to
        // embedsuperset.
        ana.invokeOperation("editdashboard");
        FormView bi = Host.page("ids_embed_superset");
        assertEquals("仪表盘编辑", bi.getFormShowParameter().getCaption());
        assertEquals("MainNewTabPage", bi.getFormShowParameter().getOpenStyle().getShowType().name());
        assertEquals("/superset/dashboard/11/?show_filters=0&show_nav=false", sent(bi, "embedsuperset").getString("path"));
    }

    @Test
    public void dashboardWithFilterDefaults() {
        ana();
        FormView dash = dashboard();
        DynamicObjectCollection orgs = (DynamicObjectCollection) dash.getModel().getValue("mulbd_forgid");
        // The organisation filter defaults to number 100000, and the channel combo defaults to
        // online.
        assertEquals("100000", orgs.get(0).getDynamicObject(1).getString("number"));
        assertEquals("online", dash.getModel().getValue("combo_channel"));
        assertEquals("[online=线上, offline=线下]", Screen.text(dash.getControl("combo_channel").state("items")));
        // Only filters configured for this dashboard are visible: the organisation filter is shown
        // and the customer filter hidden.
        assertTrue(dash.isVisible("mulbd_forgid") && !dash.isVisible("mulbd_fcustid"));
        // Filters are sent in order as controlType, value and fieldId; a multi-value edit sends an
        // array of numbers, a combo sends its plain value.
        assertEquals("[{\"controlType\":\"MulBasedataEdit\",\"value\":[\"100000\"],\"fieldId\":\"f_org\"},"
                + "{\"controlType\":\"ComboEdit\",\"value\":\"online\",\"fieldId\":\"f_channel\"}]",
                IdsServer.lastRequest(GET).getJSONArray("filters").toJSONString());
        JSONObject embedded = sent(dash, "embeddashboard");
        assertEquals("uuid-11", embedded.getString("dashboardUuid"));
        assertEquals("http://bi.example.com:8088", embedded.getString("domain"));
        // The embedded token is the guest token the server issued for dashboard 1.
        assertEquals(IdsServer.one("guestTokens", "dashboardId", 1).getString("token"), embedded.getString("token"));
    }

    @Test
    public void applyFilters() {
        ana();
        FormView dash = dashboard();
        dash.getModel().setValue("combo_channel", "offline");
        // Material id 2 is sent as its number, M002.
        dash.getModel().setValue("bd_fmaterialid", 2L);
        dash.getControl("btnrefresh").click();
        String filters = IdsServer.lastRequest(GET).getJSONArray("filters").toJSONString();
        assertTrue(filters, filters.contains("{\"controlType\":\"BasedataEdit\",\"value\":\"M002\",\"fieldId\":\"f_material\"}"));
        assertTrue(filters, filters.contains("\"value\":\"offline\""));
        List<JSONObject> tokens = IdsServer.where("guestTokens");
        // After a refresh, the page embeds the most recently issued guest token.
        assertEquals(tokens.get(tokens.size() - 1).getString("token"), sent(dash, "embeddashboard").getString("token"));
    }

    @Test
    public void resetFilters() {
        ana();
        FormView dash = dashboard();
        dash.getModel().setValue("combo_channel", "offline");
        dash.getModel().setValue("bd_fmaterialid", 2L);
        dash.getControl("btnreset").click();
        assertEquals("online", dash.getModel().getValue("combo_channel"));
        assertNull(dash.getModel().getValue("bd_fmaterialid"));
        // Reset restores the defaults, so the filters sent match those in the very first fetch.
        assertEquals(IdsServer.requests(GET).get(0).getJSONArray("filters"), IdsServer.lastRequest(GET).getJSONArray("filters"));
    }

    @Test
    public void brandFilters() {
        ana();
        tree.clickNode("dashboardid_2");
        FormView dash = dashboard();
        // Dashboard 2 uses a multi-select first-level brand filter marked required; dashboard 3
        // uses a single second-level brand filter that is optional.
        assertTrue(dash.isVisible("mulbd_fbrand1level") && !dash.isVisible("bd_fbrand1level"));
        assertEquals("{mustInput=true, caption={zh_CN=一级品牌}}", Screen.text(dash.getControl("mulbd_fbrand1level").getState()));
        // Ids 1 and 2 are sent as numbers B01 and B02, in that order.
        dash.getModel().setValue("mulbd_fbrand1level", new Object[] {1L, 2L});
        dash.getControl("btnrefresh").click();
        assertEquals("[{\"controlType\":\"MulBasedataEdit\",\"value\":[\"B01\",\"B02\"],\"fieldId\":\"f_brand1\"}]",
                IdsServer.lastRequest(GET).getJSONArray("filters").toJSONString());
        tree.clickNode("dashboardid_3");
        dash = dashboard();
        assertEquals("{mustInput=false, caption={zh_CN=二级品牌}}", Screen.text(dash.getControl("bd_fbrand2level").getState()));
        dash.getModel().setValue("bd_fbrand2level", 3L);
        dash.getControl("btnrefresh").click();
        assertEquals("[{\"controlType\":\"BasedataEdit\",\"value\":\"B0101\",\"fieldId\":\"f_brand2\"}]",
                IdsServer.lastRequest(GET).getJSONArray("filters").toJSONString());
    }

    @Test
    public void embeddedBiPage() {
        // The BI page is opened with a path; its session URL is the login page with the domain
        // plus that path URL-encoded as next.
        FormView bi = Host.openBehindGate("ids_embed_superset", Collections.singletonMap("path", "/explore/?slice_id=202&show_nav=false"));
        JSONObject session = sent(bi, "embedsuperset");
        assertEquals("http://bi.example.com:8088", session.getString("supersetDomain"));
        assertEquals("http://bi.example.com:8088/login/?next=http%3A%2F%2Fbi.example.com%3A8088%2Fexplore%2F%3Fslice_id%3D202%26show_nav%3Dfalse",
                session.getString("url"));
        // The session string is the one the server stored for tenant T1.
        assertEquals(IdsServer.one("supersetSessions", "tenantId", "T1").getString("session"), session.getString("session"));
        assertEquals("example.com", session.getString("topDomain"));
    }

    // ---- the chat panel, opened from the dashboard analysis behind the licence ----

    private FormView chat() {
        // The chat panel needs the analysis page; showgpt shows flexgptmodal and opens ids_gpt.
        ana();
        ana.invokeOperation("showgpt");
        assertTrue(ana.isVisible("flexgptmodal"));
        return Host.page("ids_gpt");
    }

    /** Asks through the input control; the client then polls for the answer twice. */
    private static void ask(FormView chat, String question) {
        ((CustomControl) chat.getControl("gptinput")).sendEvent("submitValue", "{'value':'" + question + "'}");
        // The first poll leaves the answer in progress, with status 201 as chatAskForData shows,
        // and the second brings the final answer.
        chat.clientCallBack("TaskResponse");
        chat.clientCallBack("TaskResponse");
    }

    private static Object row(FormView chat, String field, int row) {
        return chat.getModel().getValue(field, row);
    }

    /**
     * Clicking a card row focuses it, so later row operations such as feedback, insight or
     * tableview act on that row.
     */
    private static void focus(FormView chat, String entry, int row) {
        ((CardEntry) chat.getControl(entry)).clickRow(row);
    }

    @Test
    public void chatAskForData() {
        FormView chat = chat();
        ((CustomControl) chat.getControl("gptinput")).sendEvent("submitValue", "{'value':'各区域销量是多少'}");
        // The message request carries the embedded dashboard's id, 11, as a string in
        // serviceParam.
        assertEquals("11", IdsServer.requests("/ids/clientproxy/gpt/message").get(0).getJSONObject("serviceParam").getString("dashboard_id"));
        chat.clientCallBack("TaskResponse");
        assertEquals(201, row(chat, "msgstatus", 1));
        chat.clientCallBack("TaskResponse");
        // Questions and answers take alternate rows, the question first with type q and its answer
        // next with type a.
        assertEquals("q", row(chat, "type", 0));
        assertEquals("各区域销量是多少", row(chat, "question", 0));
        assertEquals("a", row(chat, "type", 1));
        assertEquals("各区域销量", row(chat, "msgtitle", 1));
        assertEquals("chartview", row(chat, "viewtype", 1));
        assertTrue(String.valueOf(row(chat, "inlinedata", 1)).contains("\"华东\""));
        // Chart and table answers each embed their own slice path in standalone mode.
        assertEquals("/explore/?slice_id=202&standalone=1", sent(chat, "embedsuperset_chart").getString("path"));
        assertEquals("/explore/?slice_id=201&standalone=1", sent(chat, "embedsuperset_table").getString("path"));
    }

    @Test
    public void chatTextAndSqlErrorWithFeedbackAndEdit() {
        FormView chat = chat();
        ask(chat, "你好");
        assertEquals("你好，我是智能问数助手，可以帮你查询销售和库存数据。", row(chat, "answer", 1));
        ask(chat, "库存还有多少");
        // The second question and its answer take rows 2 and 3.
        assertEquals("SELECT stock FROM inv WHERE", row(chat, "sql", 3));
        assertEquals("语法错误：WHERE 后缺少条件", row(chat, "sqlerror", 3));
        focus(chat, "entryentity", 3);
        // Feedback on row 3 copies its SQL error into the msg field.
        chat.invokeOperation("feedback");
        assertEquals("语法错误：WHERE 后缺少条件", chat.getModel().getValue("msg"));
        focus(chat, "entryentity", 0);
        // editmsg on question row 0 puts its text back into the input control.
        chat.invokeOperation("editmsg");
        assertEquals("你好", sent(chat, "gptinput").getString("value"));
    }

    @Test
    public void chatStopAndRetry() {
        FormView chat = chat();
        ((CustomControl) chat.getControl("gptinput")).sendEvent("submitValue", "{'value':'你好'}");
        chat.clientCallBack("TaskResponse");
        // Stopping after the first poll makes the next poll show the stop message without calling
        // the server, so only one task response request is made.
        chat.invokeOperation("stopgenerate");
        chat.clientCallBack("TaskResponse");
        assertEquals("生成已停止，你可以继续提问", row(chat, "answer", 1));
        assertEquals(1, IdsServer.requests("/ids/clientproxy/gpt/task/response").size());
        // Retry sends the question again as a new pair in rows 2 and 3.
        chat.invokeOperation("retrysendmsg");
        chat.clientCallBack("TaskResponse");
        chat.clientCallBack("TaskResponse");
        assertEquals(2, IdsServer.requests("/ids/clientproxy/gpt/message").size());
        assertEquals("你好，我是智能问数助手，可以帮你查询销售和库存数据。", row(chat, "answer", 3));
    }

    @Test
    public void chatRefusesTheSameQuestionTwice() {
        FormView chat = chat();
        ask(chat, "你好");
        // Sending the same text again is refused with a tip, and no second message request is
        // made.
        chat.getModel().setValue("msg", "你好");
        chat.invokeOperation("sendmsg");
        assertTrue(Screen.has("tip: 重复消息，请修改后再发送"));
        assertEquals(1, IdsServer.requests("/ids/clientproxy/gpt/message").size());
    }

    @Test
    public void chatNewChat() {
        FormView chat = chat();
        ask(chat, "你好");
        // newchat empties the entries, and the next question goes out under a different session
        // id.
        chat.invokeOperation("newchat");
        assertEquals(0, chat.getModel().getEntryEntity("entryentity").size());
        ask(chat, "各区域销量");
        List<JSONObject> messages = IdsServer.requests("/ids/clientproxy/gpt/message");
        assertNotEquals(messages.get(0).getString("sessionId"), messages.get(1).getString("sessionId"));
    }

    @Test
    public void chatSwitchRefreshAndEditChart() {
        FormView chat = chat();
        ask(chat, "各区域销量");
        focus(chat, "entryentity", 1);
        // Each view operation changes only the viewtype of the focused row.
        chat.invokeOperation("tableview");
        assertEquals("tableview", row(chat, "viewtype", 1));
        chat.invokeOperation("inlineview");
        assertEquals("inlineview", row(chat, "viewtype", 1));
        chat.invokeOperation("chartview");
        // refreshchart sets random to 0 and schedules the client callback refreshchart->1 after
        // 400 ms; running that callback sets random to 1.
        chat.invokeOperation("refreshchart");
        assertEquals("0", row(chat, "random", 1));
        assertTrue(Screen.has("client callback refreshchart->1 in 400 ms"));
        chat.clientCallBack("refreshchart->1");
        assertEquals("1", row(chat, "random", 1));
        // editchart opens the BI page with the chart's slice path and show_nav=false.
        chat.invokeOperation("editchart");
        FormView bi = Host.page("ids_embed_superset");
        assertEquals("图表编辑", bi.getFormShowParameter().getCaption());
        assertEquals("/explore/?slice_id=202&show_nav=false", sent(bi, "embedsuperset").getString("path"));
    }

    @Test
    public void chatInsight() {
        FormView chat = chat();
        ask(chat, "各区域销量");
        focus(chat, "entryentity", 1);
        chat.invokeOperation("insight");
        // Insight needs two callbacks: the first writes a progress text, the second the summary,
        // and insightstatus becomes 0.
        chat.clientCallBack("GptInsightData");
        assertEquals("正在为你洞察数据...", row(chat, "insight", 1));
        chat.clientCallBack("GptInsightData");
        assertEquals("共3条数据，销量合计1200，最高为华东（600）。", row(chat, "insight", 1));
        assertEquals("0", row(chat, "insightstatus", 1));
    }

    /** Enters the selection of answers for a dashboard or PPT, picks the first, names it and generates. */
    private static void generate(FormView chat, String op, String title) {
        // The operation enters selection mode; focusing row 0 selects the first answer, and the
        // count label shows 1.
        chat.invokeOperation(op);
        focus(chat, "entryentityselect", 0);
        assertEquals("1", chat.getControl("labelapselectcount").state("text"));
        chat.getModel().setValue("title", title);
        chat.getControl("btngenerate").click();
    }

    @Test
    public void chatCreateDashboard() {
        FormView chat = chat();
        chat.invokeOperation("createdashboard");
        // With no answers yet, createdashboard only shows a tip.
        assertTrue(Screen.has("tip: 暂无可用的数据，请先向我提问"));
        ask(chat, "各区域销量");
        generate(chat, "createdashboard", "区域销量看板");
        assertTrue(Screen.has("[ids_gpt] success: 创建成功"));
        JSONObject made = IdsServer.one("dashboards", "fname", "区域销量看板");
        // The created dashboard has ftype 1 and its id is stored on the analysis page; the hidegpt
        // callback then reloads the tree, which lists it under the chat group.
        assertEquals(1, made.getIntValue("ftype"));
        assertEquals(String.valueOf(made.get("id")), ana.getModel().getValue("lastCreateDashboardId"));
        assertTrue(Screen.has("[ids_dashboard_ana] client callback hidegpt"));
        ana.clientCallBack("hidegpt");
        assertTrue(nodes(), nodes().contains("智能问答[区域销量看板]"));
    }

    @Test
    public void chatCreatePpt() {
        FormView chat = chat();
        ask(chat, "各区域销量");
        generate(chat, "createppt", "区域销量汇报");
        // PPT creation shows a loading message and schedules CreatePPT; running it sends the
        // create request, and the download URL is built from the ids.server.url property, the file
        // path and the request id.
        assertTrue(Screen.has("loading: 生成中..."));
        assertTrue(Screen.has("client callback CreatePPT"));
        chat.clientCallBack("CreatePPT");
        String id = IdsServer.requests("/ids/clientproxy/gpt/ppt/create").get(0).getString("downloadRequestId");
        assertTrue(Screen.has("download " + System.getProperty("ids.server.url") + "/ids/clientproxy/gpt/ppt/file/" + id + ".pptx"));
    }

    @Test
    public void chatPptOfUnsupportedData() {
        FormView chat = chat();
        ask(chat, "门店分布");
        generate(chat, "createppt", "门店汇报");
        // The store distribution data is refused with the PPT error.
        assertTrue(Screen.has("error: PPT生成失败，可能是由于某些数据类型不支持"));
    }

    @Test
    public void chatClosePanel() {
        FormView chat = chat();
        // hidegpt hides the modal on the analysis page and queues a hidegpt callback there.
        chat.invokeOperation("hidegpt");
        assertFalse(ana.isVisible("flexgptmodal"));
        assertTrue(Screen.has("[ids_dashboard_ana] client callback hidegpt"));
    }
}
