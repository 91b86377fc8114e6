/*
 * Drives the requirement plan list, the plan page and the detail page with text commands, and
 * checks pages, stored records and the mark requests sent to the server. setUp resets the host,
 * loads the plan seed and opens the plan list before every test. List row 0 is plan 1001, row 1 is
 * the submitted plan 1002 and row 2 is plan 1003, as the tests that select those rows show. On the
 * plan page, value1, value2 and so on are plan periods chosen through feature_select, while
 * value_1, value_2 and so on are history periods chosen through his_select.
 */
package kd.ai.ids.plugin.bill;

import static kd.ai.ids.plugin.Screens.chartData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Session;
import standin.IdsServer;
import standin.Store;

/**
 * Requirement plans: the list, the plan page (dimension tree, metric rows, chart, edits, save and workflow) and the detail table.
 * Plan 1001 (暂存) has four rows: 华东公司/上海仓/联华超市 with 矿泉水 (2001) and 橙汁 (2002), 华东公司/上海仓/大润发 with 矿泉水
 * (2003), 华南公司/广州仓/大润发 with 绿茶 (2004); metric rows 0..4 are fqty, fpreqty, fadoptqty, favgprice, famount.
 * Plan 1003 (暂存) lists 需求量 and APE between those metrics; its one row (2006) is 华南公司/广州仓/大润发 with 绿茶.
 */
public class RequirePlanTest {

    /**
     * The server path of the mark requests; clickTreeNodeShowsMaterialOrSums reads the first one
     * sent.
     */
    private static final String MARK_PATH = "/ids/clientproxy/requireplan/mark/ana";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("stubs/data/requireplan.json");
        Host.run("list ids_requireplan");
    }

    /** Opens plan 1001 from the list's bill number. */
    private static FormView openPlan() {
        Host.run("link billno 0");
        return Host.current();
    }

    /** A grid cell's number as plain text, or null when blank. */
    private static String value(FormView view, String field, int row) {
        Object v = view.getModel().getValue(field, row);
        // stripTrailingZeros alone would turn 300.00 into 3E+2, and toPlainString brings it back
        // to 300, so the assertions compare plain texts.
        return v == null ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    /** The row of a grid whose field shows this text. */
    private static int rowOf(FormView view, String entry, String field, String text) {
        for (int i = 0; i < view.getModel().getEntryRowCount(entry); i++) {
            if (text.equals(view.getModel().getValue(field, i))) {
                return i;
            }
        }
        // The result is -1 when no row shows the text.
        return -1;
    }

    /** Picks entry 2001 (联华超市's 矿泉水) in the tree and sets its amount (metric row 4) in the first plan period to 300. */
    private static void editAmountOfMaterial2001() {
        // Picking the material node first puts that entry's own values on the grid, so the edit
        // lands on entry 2001 rather than on a sum.
        Host.run("tree dim_tree material_2001");
        Host.run("cell ids_req_indicator_entry value1 4");
        Host.run("set value1 300 4");
    }

    private static String tree(FormView view) {
        return String.valueOf(((TreeView) view.getControl("dim_tree")).state("nodes"));
    }

    private static String storedValue(long entryId, String metric, String field) {
        // The result is null when the stored entry has no row for the metric.
        for (DynamicObject row : Store.find("ids_requireplan_entry", entryId).getDynamicObjectCollection("ids_req_indicator_entry")) {
            if (metric.equals(row.getString("indicator"))) {
                return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
            }
        }
        return null;
    }

    @Test
    public void listOpensPlanAndDetail() {
        FormView plan = openPlan();
        assertEquals("ids_requireplan_entry", plan.getEntityId());
        assertEquals("需求计划单-2024年7月需求计划单", plan.getFormShowParameter().getCaption());
        // The plan page receives the plan's id as the custom parameter id.
        assertEquals((Object) 1001L, plan.getFormShowParameter().getCustomParam("id"));
        // This switches back to the list page, so select and view act on the list and open the
        // detail page.
        Host.run("page ids_requireplan");
        Host.run("select 0");
        Host.run("op view");
        FormView detail = Host.current();
        assertEquals("ids_requireplan_detail", detail.getEntityId());
        assertEquals("需求计划单明细-2024年7月需求计划单", detail.getFormShowParameter().getCaption());
    }

    @Test
    public void deleteRemovesPlansWithRowsAndPushHistory() {
        Host.run("select 0 1");
        List<String> screen = Host.run("op delete");
        // The refusal of plan 1002 does not stop plan 1001 from being deleted together with its
        // entries and push history.
        assertTrue(screen.toString(), screen.toString().contains("RP-2024-002 的状态不允许删除"));
        assertNull(Store.find("ids_requireplan", 1001));
        assertEquals(0, Store.query("ids_requireplan_entry", new QFilter("requireplanid", "=", 1001L).toArray()).size());
        assertEquals(0, Store.query("ids_salesplan_push_his", new QFilter("requireplanid", "=", 1001L).toArray()).size());
        // the submitted plan keeps its rows and push history
        assertEquals("B", Store.find("ids_requireplan", 1002).getString("billstatus"));
        assertEquals(1, Store.query("ids_requireplan_entry", new QFilter("requireplanid", "=", 1002L).toArray()).size());
        assertEquals(1, Store.query("ids_salesplan_push_his", new QFilter("requireplanid", "=", 1002L).toArray()).size());
    }

    @Test
    public void openPlanShowsTreeRowsAndChart() {
        FormView plan = openPlan();
        assertEquals("[维度[华东公司[上海仓[联华超市[矿泉水550ml, 橙汁1L], 大润发[矿泉水550ml]]], 华南公司[广州仓[大润发[绿茶500ml]]]]]", tree(plan));
        assertEquals("RP-2024-001", plan.getModel().getValue("billno"));
        assertEquals(5, plan.getModel().getEntryRowCount("ids_req_indicator_entry"));
        assertEquals("famount", plan.getModel().getValue("indicator", 4));
        assertEquals("2024-06-01~2024-06-30", String.valueOf(plan.getControl("ids_req_indicator_entry").state("value_1.header")));
        // the first org is shown: the sums of its three materials; the average price is not summed
        assertEquals("255", value(plan, "value_1", 0));
        assertEquals("268", value(plan, "value1", 2));
        assertNull(value(plan, "value1", 3));
        JSONObject sale = chartData(plan, "ai_ids_req_value_ana").getJSONObject("sale_ana_data");
        assertEquals(6, sale.getJSONArray("periodList").size());
        assertTrue(sale.toJSONString(), sale.getJSONArray("dataList").toJSONString().contains("[230,250,255,0,0,0]"));
    }

    @Test
    public void clickTreeNodeShowsMaterialOrSums() {
        FormView plan = openPlan();
        Host.run("tree dim_tree material_2001");
        // Picking material node 2001 loads that entry's own values: material 201, its base unit
        // and an adopted quantity of 120.
        assertEquals((Object) 201L, ((DynamicObject) plan.getModel().getValue("materialid")).getPkValue());
        assertEquals("基本单位：瓶", plan.getControl("label_baseunit").state("text"));
        assertEquals("120", value(plan, "value1", 2));
        JSONObject asked = IdsServer.requests(MARK_PATH).get(0);
        assertEquals("ORG01_WH01_C001_MAT001", asked.getString("fpredimentypeCode"));
        assertEquals("2024-04-01", asked.getString("startDate"));
        assertEquals("2024-09-01", asked.getString("endDate"));
        // only the mark inside the plan's periods
        JSONObject marks = chartData(plan, "ai_ids_req_value_ana").getJSONObject("mark_data");
        assertEquals(1, marks.getJSONArray("values").size());
        assertEquals("华东公司/上海仓/联华超市/矿泉水550ml", marks.getString("fpredimentypeCodeName"));
        // Moving up to the customer node above material 2001 turns the grid back into sums.
        Host.run("tree dim_tree customer_100000_301_401");
        assertEquals("165", value(plan, "value_1", 0));
        assertEquals("495", value(plan, "value_1", 4));
    }

    @Test
    public void changeMetricsPeriodsAndDimensions() {
        FormView plan = openPlan();
        // Adding ffillqty appends it as row 5, after the five default metrics.
        Host.run("set metric_select ,fqty,fpreqty,fadoptqty,favgprice,famount,ffillqty,");
        assertEquals(6, plan.getModel().getEntryRowCount("ids_req_indicator_entry"));
        assertEquals("ffillqty", plan.getModel().getValue("indicator", 5));
        assertEquals("283", value(plan, "value1", 5));
        Host.run("set feature_select value1");
        // Only the periods listed in feature_select or his_select stay visible; the unlisted ones
        // are hidden.
        assertTrue(plan.isVisible("value1"));
        assertFalse(plan.isVisible("value2"));
        Host.run("set his_select value_2");
        assertTrue(plan.isVisible("value_2"));
        assertFalse(plan.isVisible("value_3"));
        // With only org and material as dimensions, the warehouse and customer levels disappear
        // and 矿泉水550ml appears twice, once for each of entries 2001 and 2003.
        Host.run("set dim_select ,finvorgid,fmaterialid,");
        assertEquals("[维度[华东公司[矿泉水550ml, 橙汁1L, 矿泉水550ml], 华南公司[绿茶500ml]]]", tree(plan));
    }

    @Test
    public void editLinkedCellsRecomputes() {
        FormView plan = openPlan();
        editAmountOfMaterial2001();
        // Entry 2001 starts with amount 240 and adopted quantity 120, a price of 2, as
        // saveWithoutPermission and clickTreeNodeShowsMaterialOrSums show. An amount of 300
        // therefore gives 300 / 2 = 150, and the edited cell turns to font colour #5582F3.
        assertEquals("150", value(plan, "value1", 2));
        assertTrue(String.valueOf(plan.getControl("ids_req_indicator_entry").state("cellStyles")).contains("value1#2 fc #5582F3"));
        // Editing the adopted quantity in period 2 recomputes that period's amount the other way:
        // 100 x 2 = 200.
        Host.run("cell ids_req_indicator_entry value2 2");
        Host.run("set value2 100 2");
        assertEquals("200", value(plan, "value2", 4));
        Host.run("cell ids_req_indicator_entry value3 3");
        Host.run("set value3 4 3");
        assertEquals("520", value(plan, "value3", 4));
    }

    @Test
    public void nodeClickAfterAveragePriceEditShowsSums() {
        FormView plan = openPlan();
        Host.run("tree dim_tree material_2001");
        Host.run("cell ids_req_indicator_entry value1 3");
        Host.run("set value1 4 3");
        Host.run("tree dim_tree customer_100000_301_401");
        // as without the edit: the amounts summed, the average price not
        assertEquals("540", value(plan, "value1", 4));
        assertNull(value(plan, "value1", 3));
    }

    @Test
    public void saveWithPermission() {
        openPlan();
        editAmountOfMaterial2001();
        // Saving as user 1 stores the edited amount, the recomputed adopted quantity and user 1 as
        // modifier.
        List<String> screen = Host.run("item tbmain bar_save");
        assertTrue(screen.toString(), screen.toString().contains("success: 保存成功"));
        assertEquals("300", storedValue(2001, "famount", "value1"));
        assertEquals("150", storedValue(2001, "fadoptqty", "value1"));
        assertEquals((Object) 1L, Store.find("ids_requireplan", 1001).getDynamicObject("modifier").getPkValue());
    }

    @Test
    public void saveWithoutPermission() {
        openPlan();
        // This is the same flow as saveWithPermission but as user 2: the store keeps amount 240
        // and no modifier, so the save writes nothing.
        RequestContext.get().setCurrUserId(2L);
        editAmountOfMaterial2001();
        Host.run("item tbmain bar_save");
        assertEquals("240", storedValue(2001, "famount", "value1"));
        assertNull(Store.find("ids_requireplan", 1001).get("modifier"));
    }

    @Test
    public void workflowMovesStatus() {
        FormView plan = openPlan();
        Host.run("item tbmain bar_submit");
        assertEquals("B", Store.find("ids_requireplan", 1001).getString("billstatus"));
        assertFalse(plan.isEnabled("bar_save"));
        // A second submit is refused with the draft-status message while the bill is in status B.
        assertTrue(Host.run("item tbmain bar_submit").toString().contains("单据状态必须为暂存才能提交。"));
        Host.run("item tbmain bar_unsubmit");
        assertEquals("A", Store.find("ids_requireplan", 1001).getString("billstatus"));
        Host.run("item tbmain bar_submit");
        // Audit needs a submitted bill, so the bill is submitted again first.
        Host.run("item tbmain bar_audit");
        assertEquals("C", Store.find("ids_requireplan", 1001).getString("billstatus"));
        assertEquals((Object) 1L, Store.find("ids_requireplan", 1001).getDynamicObject("auditor").getPkValue());
        assertTrue(plan.isEnabled("bar_unaudit"));
        // Unaudit takes the bill straight back to A, both in the page model and in the store.
        Host.run("item tbmain bar_unaudit");
        assertEquals("A", plan.getModel().getValue("billstatus"));
        assertEquals("A", Store.find("ids_requireplan", 1001).getString("billstatus"));
    }

    @Test
    public void chartToggleSearchAndExpand() {
        FormView plan = openPlan();
        // Choosing famount in the list box switches the chart's value type to amounts.
        Host.run("listbox listboxap famount");
        JSONObject sale = chartData(plan, "ai_ids_req_value_ana").getJSONObject("sale_ana_data");
        assertEquals("famount", sale.getString("fprevaluetype"));
        // 华东公司's adopted amounts: quantities times each material's price
        assertTrue(sale.toJSONString(), sale.getJSONArray("dataList").toJSONString().contains("[610,680,675,716,742,769]"));
        // The tree search matches the material code and focuses node material_2002; bar_expand
        // opens the org, warehouse and customer nodes above it, and bar_collapse closes them
        // again.
        Host.run("search dim_tree_search mat002");
        TreeView tree = plan.getControl("dim_tree");
        assertEquals("material_2002", tree.getTreeState().getFocusNodeId());
        Host.run("click bar_expand");
        assertTrue(tree.getTreeState().getExpandedNodes().containsAll(
                java.util.Arrays.asList("invorg_100000", "warehouse_100000_301", "customer_100000_301_401")));
        Host.run("click bar_collapse");
        assertFalse(tree.getTreeState().getExpandedNodes().contains("warehouse_100000_301"));
        // The chart's showTip event puts its descriptionCn text on the screen as a tip.
        assertTrue(Host.run("custom ai_ids_req_value_ana showTip {'descriptionCn':'促销'}").toString().contains("tip: 促销"));
    }

    @Test
    public void detailRowsRegroupAndMetrics() {
        Host.run("select 0");
        Host.run("op view");
        FormView detail = Host.current();
        // The detail page starts with one row per plan entry, four for plan 1001, and shows both
        // the material and the customer columns.
        assertEquals(4, detail.getModel().getEntryRowCount("ids_req_indicator_detail"));
        assertTrue(detail.isVisible("material_name") && detail.isVisible("customer"));
        // the first metric is shown at first
        assertTrue(detail.isVisible("his_fqty_1"));
        assertFalse(detail.isVisible("his_fadoptqty_1"));
        assertFalse(detail.isVisible("his_fqty_4"));
        // Grouping by org alone merges the rows into two and hides the material column; 华东公司's
        // history quantity is the same 255 that the plan page sums.
        Host.run("set dim_select ,finvorgid,");
        assertEquals(2, detail.getModel().getEntryRowCount("ids_req_indicator_detail"));
        assertFalse(detail.isVisible("material_name"));
        int east = rowOf(detail, "ids_req_indicator_detail", "org", "华东公司");
        assertEquals("255", value(detail, "his_fqty_1", east));
        // Adding fadoptqty shows its columns, and 268 matches the plan page's adopted sum for the
        // first org.
        Host.run("set metric_select ,fqty,fadoptqty,");
        assertTrue(detail.isVisible("his_fadoptqty_1"));
        assertEquals("268", value(detail, "fea_fadoptqty_1", east));
    }

    @Test
    public void twoPlansOpenAtOnceKeepTheirOwnTrees() {
        Host.run("select 0");
        Host.run("op view");
        FormView detail = Host.current();
        Host.run("set dim_select ,finvorgid,");
        FormView plan = openPlanAt(0);
        // the other plan has 华南公司 alone
        Host.run("page ids_requireplan");
        // Row 2 is plan 1003, whose detail and plan pages open on top of plan 1001's detail and
        // plan pages.
        Host.run("select 2");
        Host.run("op view");
        openPlanAt(2);
        // Changing the metrics of the first detail page keeps its own org grouping of two rows,
        // untouched by the pages opened since.
        detail.getModel().setValue("metric_select", ",fqty,fadoptqty,", -1);
        assertEquals(2, detail.getModel().getEntryRowCount("ids_req_indicator_detail"));
        // Back on the first plan page, the customer node still sums to 165, as in
        // clickTreeNodeShowsMaterialOrSums.
        Session.activate(plan);
        Host.run("tree dim_tree customer_100000_301_401");
        assertEquals("165", value(plan, "value_1", 0));
    }

    private static FormView openPlanAt(int row) {
        Host.run("page ids_requireplan");
        Host.run("link billno " + row);
        return Host.current();
    }

    @Test
    public void hidingTwoMetricsRebuildsRows() {
        Host.run("link billno 2");
        FormView plan = Host.current();
        // Adding ffillqty and fape gives seven rows; removing them again rebuilds the grid with
        // the five defaults in their usual order.
        Host.run("set metric_select ,fqty,fpreqty,fadoptqty,favgprice,famount,ffillqty,fape,");
        assertEquals(7, plan.getModel().getEntryRowCount("ids_req_indicator_entry"));
        Host.run("set metric_select ,fqty,fpreqty,fadoptqty,favgprice,famount,");
        Host.run("tree dim_tree material_2006");
        assertEquals(5, plan.getModel().getEntryRowCount("ids_req_indicator_entry"));
        assertEquals("fadoptqty", plan.getModel().getValue("indicator", 2));
        assertEquals("65", value(plan, "value1", 2));
        // the amount (row 4) recomputes the adopted quantity
        Host.run("cell ids_req_indicator_entry value1 4");
        Host.run("set value1 300 4");
        assertEquals("75", value(plan, "value1", 2));
    }

    @Test
    public void defaultMetricsCannotBeDropped() {
        FormView plan = openPlan();
        Host.run("set metric_select ,fqty,ffillqty,");
        // Dropping default metrics restores all five defaults, and the requested ffillqty is not
        // kept either.
        assertEquals(",fqty,fpreqty,fadoptqty,favgprice,famount,", plan.getModel().getValue("metric_select"));
        assertEquals(5, plan.getModel().getEntryRowCount("ids_req_indicator_entry"));
    }
}
