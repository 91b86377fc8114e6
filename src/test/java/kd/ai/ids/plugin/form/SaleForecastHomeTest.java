/*
 * Covers the app configuration wizard, the sales forecast home page, the app home menu and the
 * overview page, all opened through Host over the base, forecast and tasks data that setUp seeds
 * after a reset. The wizard tests move through its steps with btnnext, btnprev and btnok, and read
 * tree nodes, list rows, labels and the data score that the assessment step passes to a custom
 * control. The menu tests depend on two IdsServer switches, grantPermission and activate: until
 * the app is activated, function pages refuse to open and a prompt is shown. OVERVIEW_MENU ties
 * the navigation node to the page id the overview receives.
 */
package kd.ai.ids.plugin.form;

import static kd.ai.ids.plugin.Screens.chartData;
import static kd.ai.ids.plugin.Screens.rows;
import static kd.ai.ids.plugin.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.DataScoreCheckItem;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.Services;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;
import standin.Screen;

/**
 * The app configuration wizard, the sales-forecast home and the overview.
 */
public class SaleForecastHomeTest {

    /**
     * Navigation node id of the overview; the overview opened from the home menu gets this id with
     * root appended as its page id.
     */
    private static final String OVERVIEW_MENU = "1900000000000000101";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
        Host.seed("stubs/data/tasks.json");
    }

    @Test
    public void dataSourceStep() {
        FormView view = Host.open("ids_application_config", Collections.emptyMap());
        TreeView tree = view.getControl("treeviewapmodel");
        // Nodes print as their text followed by their children in brackets, so sales order sits
        // under sales management with its payment plan beneath it, and material sits under base
        // data.
        assertEquals("[全部[供应链云[销售管理[销售订单[收款计划]], 基础资料[物料]]]]", String.valueOf(tree.state("nodes")));
        assertEquals("单据：销售订单(1001)", text(view, "labelapentitybaseinfo"));
        // Field rows of the entity selected on opening, the sales order; only the fifth row is
        // checked.
        List<Map<String, Object>> rows = rows(view.getControl("billlistapenityfield"));
        assertEquals(5, rows.size());
        // fieldkey holds the column, fieldname the key; the increment field is flagged
        assertEquals("{fieldtype=date, fieldkey=fbizdate, fieldname=bizdate, fieldcomment=业务日期, incrementfield=1}",
                rows.get(4).toString());
        // Clicking the material node switches the info label to the table name and loads that
        // table's two fields.
        tree.clickNode("bd_material");
        assertEquals("表名：t_bd_material", text(view, "labelaptablebaseinfo"));
        assertEquals(2, rows(view.getControl("billlistapenityfield")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dataAssessmentStep() {
        FormView view = Host.open("ids_application_config", Collections.emptyMap());
        // A single btnnext moves from the data source step to the assessment step.
        view.getControl("btnnext").click();
        assertEquals("测试数据中心", text(view, "labelapdatacenter"));
        // Counts of organisations, material groups, materials, customers and orders, joined with
        // spaces.
        assertEquals("2 2 3 1 5", text(view, "labelapbizorgcount") + " " + text(view, "labelapmaterialgroupcount") + " "
                + text(view, "labelapmaterialcount") + " " + text(view, "labelapcustomercount") + " " + text(view, "labelapordercount"));
        assertEquals("智能销售预测", text(view, "labelapappname"));
        assertEquals("供应链", text(view, "labelapbizmodule"));
        assertEquals("按组织、物料预测未来销量", view.getControl("htmlapappdescribe").state("content"));
        assertEquals("销售订单、物料", view.getControl("htmlapbizobj").state("content"));
        // 5 orders with 7 fields: one amount missing, the 500 pieces and the cheap order's amount outside the
        // quartile fences, one customer only; 5 of the 100 records of a full score
        Map<String, Object> score = (Map<String, Object>) view.getControl("customcontrolap").state("data");
        // Each item score is followed by a space in list order, which is why the expected string
        // ends with a space.
        StringBuilder items = new StringBuilder();
        for (DataScoreCheckItem item : (List<DataScoreCheckItem>) score.get("checkList")) {
            items.append(item.getScore()).append(' ');
        }
        assertEquals("85.7 77.8 97.1 5.0 ", items.toString());
        // 66.4 is the mean of the four item scores: (85.7 + 77.8 + 97.1 + 5.0) / 4 = 265.6 / 4.
        assertEquals(66.4, (Double) score.get("Score"), 0.001);
    }

    @Test
    public void nextPreviousAndFinish() {
        FormView view = Host.open("ids_application_config", Collections.emptyMap());
        // On the first step, previous is disabled.
        assertFalse(view.isEnabled("btnprev"));
        view.getControl("btnnext").click();
        // Two clicks on next reach the last step, where next is hidden and btnok shown; one click
        // on previous brings next back and hides btnok.
        view.getControl("btnnext").click();
        assertFalse(view.isVisible("btnnext"));
        assertTrue(view.isVisible("btnok"));
        view.getControl("btnprev").click();
        assertTrue(view.isVisible("btnnext") && !view.isVisible("btnok"));
        view.getControl("btnnext").click();
        // btnok finishes the wizard and replaces flexconfig with the result panel; btnreconfig
        // returns to the first tab with previous disabled again.
        view.getControl("btnok").click();
        assertTrue(view.isVisible("flexconfigresult") && !view.isVisible("flexconfig"));
        view.getControl("btnreconfig").click();
        assertTrue(view.isVisible("flexconfig") && !view.isEnabled("btnprev"));
        assertEquals("tabpageap1", ((Tab) view.getControl("guidecontent")).getCurrentTab());
        // Across the whole walk, only one dataapp get request carried an appId.
        assertEquals(1, IdsServer.requests("/ids/clientproxy/dataapp/get").stream().filter(b -> b.containsKey("appId")).count());
    }

    @Test
    public void schemeList() {
        FormView view = Host.open("ids_application_config", Collections.emptyMap());
        // the app is not online: every scheme, flagged not online
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row 1 is the weekly forecast scheme; appisonline is 0 because the app has not been
        // activated.
        assertEquals("周销量预测", view.getModel().getValue("fmodeltypeidfname", 1));
        assertEquals(0, view.getModel().getValue("appisonline", 1));
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).clickRow(1);
        Screen.take();
        // Clicking config on a scheme of an app that is not online leaves the predict object page
        // unopened.
        view.getControl("vectorapconfig").click();
        // the predict-object page refuses to open while the app is not online
        assertTrue(Screen.has("form ids_predict_obj_config did not open"));
        assertNull(Host.page("ids_predict_obj_config"));
    }

    @Test
    public void salesForecastHome() {
        FormView home = Host.open("ids_sale_forecast_home", Collections.emptyMap());
        JSONObject data = chartData(home, "saleforecasthomepage");
        // The home chart data carries three steps and an online scheme count of 1.
        assertEquals(3, data.getJSONObject("data").getJSONArray("steps").size());
        assertEquals(1, data.getJSONObject("data").getIntValue("onlineSchemeCount"));
    }

    /**
     * Sends menuClick to the home page's custom control with the form id in a JSON body;
     * ids_sale_forecast_home must already be open, because Host.page looks it up.
     */
    private static void menuClick(String formId) {
        CustomControl control = Host.page("ids_sale_forecast_home").getControl("saleforecasthomepage");
        control.sendEvent("menuClick", "{\"formId\": \"" + formId + "\"}");
    }

    @Test
    public void homeMenuRefusedWhileNotOnlinePromptsOnce() {
        // Permission is granted, but the app is not activated, so it is not online yet.
        IdsServer.grantPermission("T1");
        Host.open("ids_apphome", Collections.emptyMap());
        Screen.take();
        menuClick("ids_home_overview");
        assertTrue(Screen.has("应用未上线，请等待上线后再查看！"));
        assertNull(Host.page("ids_home_overview"));
        // once online (and the subscription the core keeps for 60 seconds read again), the function opens
        // without the prompt
        IdsServer.activate("T1", "app_ssf");
        // The subservice cache is cleared for the same org, tenant and app keys; otherwise the
        // refusal read earlier would still be used.
        Services.get(IDataappService.class).removeSubserviceCache(100000L, "tenant01", "app_ssf");
        Screen.take();
        menuClick("ids_home_overview");
        assertFalse(Screen.has("应用未上线"));
        // The overview page id is the menu node id with root appended.
        assertEquals(OVERVIEW_MENU + "root", Host.page("ids_home_overview").getPageId());
    }

    @Test
    public void homeMenuOpensFunction() {
        IdsServer.grantPermission("T1");
        IdsServer.activate("T1", "app_ssf");
        Host.open("ids_apphome", Collections.emptyMap());
        menuClick("ids_home_overview");
        FormView overview = Host.page("ids_home_overview");
        assertEquals(OVERVIEW_MENU + "root", overview.getPageId());
        // The function opens in the sub main tab.
        assertEquals("_submaintab_", overview.getFormShowParameter().getOpenStyle().getTargetKey());
        Screen.take();
        // A second click on a function that is already open shows activated and no prompt.
        menuClick("ids_home_overview");
        assertTrue(Screen.has("activated"));
        assertFalse(Screen.has("应用未上线"));
    }

    @Test
    public void overviewRefusedWhileNotOnline() {
        IdsServer.grantPermission("T1");
        FormView appHome = Host.open("ids_apphome", Collections.emptyMap());
        Screen.take();
        ((TreeMenu) appHome.getControl("navigationbar")).clickNode(OVERVIEW_MENU);
        // Clicking the navigation node gives the same refusal as the menu: the form does not open
        // and the prompt is shown.
        assertTrue(Screen.has("form ids_home_overview did not open"));
        assertTrue(Screen.has("应用未上线，请等待上线后再查看！"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void overview() {
        // Only activate is called here; the overview is opened directly, not through the menu.
        IdsServer.activate("T1", "app_ssf");
        FormView view = Host.open("ids_home_overview", Collections.emptyMap());
        // one card per online scheme
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("月度销量预测", view.getModel().getValue("fmodeltypeidfname", 0));
        // Error and counts are stored as display strings, while dimcount and the level count are
        // integers.
        assertEquals("15.40%", view.getModel().getValue("avgpredicterror", 0));
        assertEquals("1200", view.getModel().getValue("currentcount", 0));
        assertEquals("1500", view.getModel().getValue("totalcount", 0));
        assertEquals(3, view.getModel().getValue("dimcount", 0));
        // The _2 suffix selects the second prediction level's name and count.
        assertEquals("预测仓库", view.getModel().getValue("predimlevelname_2", 0));
        assertEquals(3, view.getModel().getValue("predimlevelcount_2", 0));
        Map<String, Object> chart = (Map<String, Object>) view.getControl("custompredicterror").state("data");
        assertEquals("predict_error_trend", chart.get("chartType"));
        // The chart data is written to JSON and parsed back, so the first series' predictErrors
        // can be read as a JSON array whatever Java type it has.
        assertEquals(3, JSON.parseArray(JSON.toJSONString(chart.get("data"))).getJSONObject(0).getJSONArray("predictErrors").size());
        Control config = view.getControl("vectorapconfig");
        config.click();
        // The config button passes the card's model type, sf_month, as the custom param
        // fmodeltypeid.
        assertEquals("sf_month", Host.page("ids_predict_obj_config").getFormShowParameter().getCustomParam("fmodeltypeid"));
    }
}
