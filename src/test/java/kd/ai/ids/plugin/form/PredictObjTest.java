/*
 * Exercises the predict-object scope page, the data analysis report form and the data model
 * lineage form through Host commands, then checks the controls, grid rows and requests recorded by
 * IdsServer. Every test starts from the base, forecast and predictobj seeds, so counts such as
 * four listed objects and one configured object come from that data. The scope page is opened
 * through openOnline; when it is opened through plain Host.open it is refused before any detail
 * request goes out. The fmodeltypeid parameter picks the scheme, and the scheme decides which
 * dimension filters, columns and rows the page shows.
 */
package kd.ai.ids.plugin.form;

import static kd.ai.ids.plugin.Screens.openOnline;
import static kd.ai.ids.plugin.Screens.rows;
import static kd.ai.ids.plugin.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;
import standin.Screen;
import standin.ids.AnaResultRoutes;

/**
 * The predict-object scope page (behind the app's online gate), the data analysis reports and
 * the data model's lineage.
 */
public class PredictObjTest {

    /**
     * Scope page form id and the id of its object list control.
     */
    private static final String PAGE = "ids_predict_obj_config";
    private static final String LIST = "billlistappredictobj";
    /**
     * Server endpoint that lists objects; its recorded requests show which filters the page sent.
     */
    private static final String DETAIL = "/ids/clientproxy/predictobj/detail/list";

    /**
     * Resets first so each test sees only the seeded schemes and configs, since the tests change
     * the server tables.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
        Host.seed("stubs/data/predictobj.json");
    }

    /**
     * Rows of the configured-object grid on the config tab.
     */
    private static DynamicObjectCollection grid(FormView view) {
        return view.getModel().getEntryEntity("configentryentity");
    }

    @Test
    public void refusesToOpenWhileTheAppIsNotOnline() {
        // Without the app online the page does not open, and no detail request is sent.
        assertNull(Host.open(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month")));
        assertTrue(Screen.has("form ids_predict_obj_config did not open"));
        assertTrue(IdsServer.requests(DETAIL).isEmpty());
    }

    @Test
    public void predictObjScopeForAScheme() {
        // With no fmodeltypeid given, sf_month, the first online scheme, is selected and both
        // schemes are offered.
        FormView view = openOnline(PAGE, Collections.emptyMap());
        // no scheme asked for: the first online one
        assertEquals("sf_month", view.getModel().getValue("combomodschemeselect"));
        assertEquals("[sf_month=月度销量预测, sf_cust_month=客户月度销量预测]",
                String.valueOf(view.getControl("combomodschemeselect").state("items")));
        // The warehouse level shows its label and a count of 3, the page total is 1200, and the
        // fourth level panel is hidden.
        assertEquals("预测仓库：", text(view, "predimlevelname_2"));
        assertEquals("3", text(view, "predimlevelcount_2"));
        assertEquals("1200", text(view, "currentcount"));
        assertFalse(view.isVisible("flexdimlevel_4"));
        // The dynamic filters and list columns follow the sf_month scheme's dimensions.
        assertEquals("[fwarehouseid, fsupplier]", String.valueOf(view.getControl("flexdynamicfilter").state("items")));
        assertEquals("[fseq, fpredimentypecode, finvorgid, fwarehouseid, fmaterialid, fhistoryperiods, flastqty]",
                String.valueOf(view.getControl("billlistappredictobj").state("columns")));
        assertEquals(4, rows(view.getControl(LIST)).size());
        assertEquals("上海仓", rows(view.getControl(LIST)).get(0).get("fwarehouseid"));
        // Sorted by last quantity descending, page 2 of 3 rows holds only the fourth and smallest,
        // 95.5.
        Host.run("sort billlistappredictobj flastqty desc");
        Host.run("pager billlistappredictobj 2 3");
        assertEquals(1, rows(view.getControl(LIST)).size());
        assertEquals("95.5", rows(view.getControl(LIST)).get(0).get("flastqty"));
    }

    @Test
    public void switchScheme() {
        FormView view = openOnline(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month"));
        // Changing the scheme closes this page and opens a new one with the new fmodeltypeid,
        // whose filter and rows use the customer dimension.
        Host.run("set combomodschemeselect sf_cust_month");
        assertTrue(view.isClosed());
        FormView other = Host.current();
        assertEquals(PAGE, other.getEntityId());
        assertEquals("sf_cust_month", other.getFormShowParameter().getCustomParam("fmodeltypeid"));
        assertEquals("[fcustid]", String.valueOf(other.getControl("flexdynamicfilter").state("items")));
        assertEquals("华南商贸", rows(other.getControl(LIST)).get(0).get("fcustid"));
    }

    @Test
    public void queryCurrentPredictObjects() {
        FormView view = openOnline(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month"));
        // Each filter value is set, then refresh sends them all at once.
        Host.run("set forgid ORG01");
        Host.run("set fwarehouseid WH02");
        Host.run("set fsupplier SUP01");
        Host.run("set fmaterialid M001,M002");
        Host.run("click btnrefresh");
        assertEquals(1, rows(view.getControl(LIST)).size());
        assertEquals("ORG01->WH02->M002", rows(view.getControl(LIST)).get(0).get("fpredimentypecode"));
        // The filters go out in the order they were set, forgid under the label finvorgid, and
        // several materials as one comma-joined value.
        assertEquals("[{\"labelId\":\"finvorgid\",\"values\":\"ORG01\"},{\"labelId\":\"fwarehouseid\",\"values\":\"WH02\"},"
                + "{\"labelId\":\"fsupplier\",\"values\":\"SUP01\"},{\"labelId\":\"fmaterialid\",\"values\":\"M001,M002\"}]",
                IdsServer.lastRequest(DETAIL).getString("filterItemValuesDTOList"));
        // Reset clears the filters and reloads all four objects.
        Host.run("click btnreset");
        assertNull(view.getModel().getValue("forgid"));
        assertEquals(4, rows(view.getControl(LIST)).size());
    }

    @Test
    public void configuredTabListsTheObjectsAddedToPrediction() {
        FormView view = openOnline(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month"));
        // The config tab hides the current-object panel and lists the one seeded configured
        // object, flagged 1 as predicted.
        Host.run("tab tabap tabpage_config");
        assertFalse(view.isVisible("flexcurepredictobj"));
        assertEquals(1, grid(view).size());
        DynamicObject row = grid(view).get(0);
        assertEquals("ORG01->WH01->M001", row.getString("config_fpredimtypecode"));
        assertEquals(1, row.getInt("config_fispredict"));
        assertEquals("华东销售公司/上海仓/智能手机/M001/手机", row.getString("config_forgid") + "/" + row.getString("config_fwarehouseid")
                + "/" + row.getString("config_fmaterialid") + "/" + row.getString("config_fmaterialnumber") + "/"
                + row.getString("config_fbrand3level"));
        // The customer column is hidden for sf_month.
        assertFalse(view.isVisible("config_fcustid"));
    }

    @Test
    public void buildCandidatesAndAddOrCancelPrediction() {
        FormView view = openOnline(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month"));
        Host.run("tab tabap tabpage_config");
        Host.run("set forgid ORG01");
        // Building candidates needs a warehouse and materials as well as the org; the tip names
        // the missing ones.
        assertTrue(Host.run("click btnrefresh").contains("[ids_predict_obj_config] tip: 请选择仓库,物料"));
        Host.run("set fwarehouseid WH02");
        Host.run("set fmaterialid M001,M002");
        // ORG01 with WH02 and two materials gives two candidates, M001 first; the second is not
        // yet predicted.
        Host.run("click btnrefresh");
        assertEquals(2, grid(view).size());
        assertEquals("ORG01->WH02->M001", grid(view).get(0).getString("config_fpredimtypecode"));
        assertEquals(0, grid(view).get(1).getInt("config_fispredict"));
        // Adding both saves them, so predictObjConfigs grows from the one seeded config to 3.
        Host.run("rows configentryentity 0 1");
        assertTrue(Host.run("item toolbarapconfig baritemaddpredict").contains("[ids_predict_obj_config] success: 保存成功"));
        assertEquals(1, grid(view).get(1).getInt("config_fispredict"));
        assertEquals(3, IdsServer.table("predictObjConfigs").size());
        // the configured list now holds them
        Host.run("click btnreset");
        // After reset the grid lists the three configured objects; cancelling row 0 leaves two,
        // with ORG01->WH02->M001 first.
        assertEquals(3, grid(view).size());
        Host.run("rows configentryentity 0");
        Host.run("item toolbarapconfig baritemcancelpredict");
        assertEquals(2, grid(view).size());
        assertEquals("ORG01->WH02->M001", grid(view).get(0).getString("config_fpredimtypecode"));
    }

    @Test
    public void addingObjectsAlreadyPredictedIsRefused() {
        FormView view = openOnline(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month"));
        Host.run("tab tabap tabpage_config");
        ((EntryGrid) view.getControl("configentryentity")).checkRows(0);
        // Row 0 is already predicted, so adding it again is refused before any config request is
        // sent.
        assertTrue(Host.run("item toolbarapconfig baritemaddpredict").contains("[ids_predict_obj_config] tip: 已加入预测的对象无需重复加入"));
        assertTrue(IdsServer.requests("/ids/clientproxy/predictobj/config").isEmpty());
    }

    @Test
    public void serverRefusalIsShownAndLogged() {
        FormView view = openOnline(PAGE, Collections.singletonMap("fmodeltypeid", "sf_month"));
        Host.run("tab tabap tabpage_config");
        // Removing the sf_month scheme from the server makes the cancel fail; the error is shown
        // and the config table keeps its single row.
        IdsServer.table("schemes").remove(AnaResultRoutes.scheme("S1", "sf_month"));
        ((EntryGrid) view.getControl("configentryentity")).checkRows(0);
        List<String> screen = Host.run("item toolbarapconfig baritemcancelpredict");
        assertTrue(screen.toString(), screen.contains("[ids_predict_obj_config] error: 预测方案不存在"));
        assertEquals(1, IdsServer.table("predictObjConfigs").size());
    }

    @Test
    public void dataAnalysisReport() {
        // Opens with app_ssf selected, showing the March 2024 report.
        FormView view = Host.open("ids_data_analysis", Collections.emptyMap());
        assertEquals("app_ssf", view.getModel().getValue("dataappselect"));
        assertTrue(String.valueOf(view.getControl("customcontrolap").state("data")).contains("2024年3月销售数据分析"));
        // Choosing report 102 loads the February report.
        Host.run("set dataanalysisreportselect 102");
        assertTrue(String.valueOf(view.getControl("customcontrolap").state("data")).contains("2024年2月销售数据分析"));
        // Switching to app_pva sends the second report-list request under S2; with no report, the
        // no-result panel replaces the report panel.
        Host.run("set dataappselect app_pva");
        assertEquals("S2", IdsServer.requests("/ids/clientproxy/dataanalysis/report/list").get(1).getString("subServiceId"));
        assertEquals("暂无结果", text(view, "labelapnoresult"));
        assertTrue(view.isVisible("flexapnoreport"));
        assertFalse(view.isVisible("flexpanelapreport"));
    }

    @Test
    public void dataModelLineageAndTables() {
        // Opened for appIdentifier ssf, the tree has one lineage root with four groups: ods, dwd,
        // dws and other.
        FormView view = Host.open("ids_data_model", Collections.singletonMap("appIdentifier", "ssf"));
        TreeView tree = view.getControl("tabletree");
        assertEquals("[血缘关系[贴源层（ods）[ods_sales_order], 明细层（dwd）[dwd_sales_detail], 汇总层（dws）[dws_material_month], "
                + "其他[dim_material]]]", String.valueOf(tree.getNodes()));
        // The table info panel stays hidden until a table is chosen.
        assertFalse(view.isVisible("table_info"));
        // Table node ids are the table name prefixed with TABLE_; choosing one fills the info
        // labels, the three column rows and the graph's selected table.
        Host.run("tree tabletree TABLE_dwd_sales_detail");
        assertEquals("业务表-dwd", text(view, "base_info"));
        assertEquals("销售明细", text(view, "table_desc"));
        assertEquals(3, view.getModel().getEntryEntity("table_grid").size());
        assertEquals("fmaterialid", view.getModel().getValue("field_name", 1));
        assertTrue(String.valueOf(view.getControl("ai_ids_lineage_graph").state("data")).contains("\"selectedTable\":\"dwd_sales_detail\""));
        // a table without columns: its labels, and no rows of the previous table
        Host.run("tree tabletree TABLE_dim_material");
        assertEquals("物料维度", text(view, "table_desc"));
        assertEquals(0, view.getModel().getEntryEntity("table_grid").size());
        // The graph's showTblInfo event shows another table by name, hiddenTblInfo hides the
        // panel, and the image button shows it again.
        Host.run("custom ai_ids_lineage_graph showTblInfo {'tblName':'ods_sales_order'}");
        assertEquals("源表", text(view, "base_info"));
        Host.run("custom ai_ids_lineage_graph hiddenTblInfo");
        assertFalse(view.isVisible("table_info"));
        Host.run("click imageap");
        assertTrue(view.isVisible("table_info"));
    }

    @Test
    public void dataModelFromTheAppMenu() {
        // Permission is granted before the app home opens; the menu id then opens the data model
        // form.
        IdsServer.grantPermission("T1");
        Host.open("ids_apphome", Collections.emptyMap());
        Host.run("menu 1900000000000000108");
        // the menu hands the sales-forecast app's identifier to the form: the app's lineage
        assertEquals("S1", IdsServer.lastRequest("/ids/clientproxy/datamodel/lineage/graph").getString("subServiceId"));
        // Host.page finds the open form by its id; the full tree has four groups.
        TreeView tree = Host.page("ids_data_model").getControl("tabletree");
        assertEquals(4, tree.getNodes().get(0).getChildren().size());
    }

    @Test
    public void dataModelSearch() {
        FormView view = Host.open("ids_data_model", Collections.singletonMap("appIdentifier", "ssf"));
        // Searching for sales keeps only the ods and dwd groups, which hold matching tables, and
        // expands the dwd directory, whose node id is DIR_dwd.
        Host.run("search tree_search sales");
        TreeView tree = view.getControl("tabletree");
        TreeNode root = tree.getNodes().get(0);
        assertEquals("[贴源层（ods）[ods_sales_order], 明细层（dwd）[dwd_sales_detail]]", String.valueOf(root.getChildren()));
        assertTrue(tree.getTreeState().getExpandedNodes().contains("DIR_dwd"));
        // A search with no text restores all four groups.
        Host.run("search tree_search");
        assertEquals(4, tree.getNodes().get(0).getChildren().size());
    }
}
