/*
 * Drives the sales plan screens through scripted commands given to run, then checks the returned
 * screen text, the current view and the rows held in Store. Before each test, Host is reset and
 * seeded with a business scheme and sales plan data, and some tests add rows of their own through
 * seed. The tests cover the period list (opening its plans, regenerating and deleting periods),
 * the plan list (columns, scheme warning, status changes, push down) and the plan bill (headers,
 * fill quantity and amount, batch fill, refusal after push down). The helpers turn requirement
 * plan and indicator rows into short strings, so a whole run of periods is compared in one
 * assertion.
 */
package kd.ai.ids.plugin.form.salesplan;

import static kd.ai.ids.plugin.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/**
 * Sales plans: periods, the sales plan list, push down to a requirement plan, and the sales plan bill.
 */
public class SalesPlanTest {

    /** A requirement plan of period 2001 (June 2024). */
    private static final String JUNE_REQUIRE_PLAN = "{\"ids_requireplan\": [{\"id\": 4001, \"billtitle\": \"2024年6月需求计划单\", \"periodid\": 2001}]}";
    /** Period 2001 pushed down to requirement plan 4001. */
    private static final String PERIOD_PUSHED_DOWN = "{\"ids_salesplan_push_his\": [{\"periodid\": 2001, \"requireplanid\": 4001}]}";

    /**
     * Runs before each test so that no test sees rows or views left by another; reset must come
     * first, or it would wipe the two seed files just loaded.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/bizscheme.json");
        Host.seed("stubs/data/salesplan.json");
    }

    /**
     * Wraps a fragment of table-name-to-rows JSON under a "store" key and loads it on top of the
     * seeded data, e.g. PERIOD_PUSHED_DOWN adds one push history row while plan 3003 is still
     * there.
     */
    private static void seed(String storeJson) {
        Host.seedJson(JSON.parseObject("{\"store\": " + storeJson + "}"));
    }

    /** The values of a row's first n periods, e.g. "100 120 110". */
    private static String values(DynamicObject row, int n) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            BigDecimal v = row.getBigDecimal("value" + i, true);
            // A missing value shows as "-", and trailing zeros are dropped, so a stored 2.50
            // prints as 2.5 and 250.00 as 250, whatever the scale.
            out.add(v == null ? "-" : v.stripTrailingZeros().toPlainString());
        }
        return String.join(" ", out);
    }

    /** A requirement plan's entries: "customer/material" to {indicator: values}. */
    private static Map<String, Map<String, String>> requirePlan(String title) {
        // Asserts that the title picks out exactly one plan, so the entries read below belong to
        // it alone.
        List<DynamicObject> plans = Store.query("ids_requireplan", new QFilter("billtitle", "=", title).toArray());
        assertEquals(1, plans.size());
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        // Each entry of that plan becomes one map key, and LinkedHashMap keeps the order Store
        // returns, which the key-list assertions compare against.
        for (DynamicObject entry : Store.query("ids_requireplan_entry", new QFilter("requireplanid", "=", plans.get(0).getPkValue()).toArray())) {
            Map<String, String> indicators = new LinkedHashMap<>();
            for (DynamicObject row : entry.getDynamicObjectCollection("ids_req_indicator_entry")) {
                // Only the first three periods are read, matching the three-period June plan.
                indicators.put(row.getString("indicator"), values(row, 3));
            }
            // Keys are the customer number, a slash and the material number, e.g. "C001/M001".
            out.put(entry.getDynamicObject("custid").getString("number") + "/" + entry.getDynamicObject("materialid").getString("number"), indicators);
        }
        return out;
    }

    /**
     * Finds the indicator row under the given entry row by indicator name, not by position, and
     * fails the test with an AssertionError if that entry has no such indicator.
     */
    private static DynamicObject indicatorRow(IDataModel model, int entryRow, String indicator) {
        for (DynamicObject row : model.getEntryEntity("ids_salesplan_entry").get(entryRow).getDynamicObjectCollection("ids_salesplan_indicator")) {
            if (indicator.equals(row.getString("indicator"))) {
                return row;
            }
        }
        throw new AssertionError("no indicator " + indicator);
    }

    @Test
    public void periodNumberLinkOpensItsPlans() {
        // Following the number link in the period list's first row must open the sales plan list,
        // filtered to that period's id 2001.
        run("list ids_salesplan_period");
        run("link number 0");
        ListView list = (ListView) Host.current();
        assertEquals("ids_salesplan", list.getBillFormId());
        assertEquals("[2001]", String.valueOf(list.getControlFilters().getFilter("periodid.id")));
        // a line per indicator row of each plan's materials
        assertEquals(10, list.getRows().size());
    }

    @Test
    public void regeneratePlansFromTheEnabledScheme() {
        run("list ids_salesplan_period");
        // Regenerate first asks for confirmation, naming the period it will create; nothing is
        // generated until the answer.
        assertTrue(run("op regenerate").contains("将生成【2024年7月销售计划单】的销售计划周期"));
        String screen = run("answer yes");
        assertTrue(screen.contains("重新生成已触发"));
        // The screen after the answer lists the new period, with a number starting SPP-.
        assertTrue(screen.contains("1: {number=SPP-"));
        // The new period is looked up by its name and must own two freshly generated plans.
        Object periodId = Store.query("ids_salesplan_period", new QFilter("name", "=", "2024年7月销售计划单").toArray()).get(0).getPkValue();
        assertEquals(2, Store.query("ids_salesplan", new QFilter("periodid", "=", periodId).toArray()).size());
        // A second regenerate is refused because a period of that name now exists; it must be
        // deleted first.
        assertTrue(run("op regenerate").contains("已存在名称为【2024年7月销售计划单】的销售计划周期，请先删除再生成"));
    }

    @Test
    public void deletePeriodsWithTheirPlans() {
        // A requirement plan of period 2001 blocks deleting that period, even with no push history
        // row.
        seed(JUNE_REQUIRE_PLAN);
        run("list ids_salesplan_period");
        // Both periods are selected, so the refusal and the later confirmation apply to the pair.
        run("select 0 1");
        assertTrue(run("op deleteperiod").contains("【2024年6月销售计划单】已存在需求计划单下推记录，不允许删除"));
        // Removing the requirement plan lifts the block, and the same selection is then asked to
        // confirm deleting every plan of the two periods.
        Store.delete("ids_requireplan", null);
        assertTrue(run("op deleteperiod").contains("所选2个周期内所有销售计划单将被删除"));
        assertTrue(run("answer yes").contains("操作成功"));
        // Deleting the periods removes their plans as well, leaving both tables empty.
        assertTrue(Store.query("ids_salesplan_period", null).isEmpty());
        assertTrue(Store.query("ids_salesplan", null).isEmpty());
    }

    @Test
    public void planListColumnsFollowPeriodsAndScheme() {
        // opened without a period: the newest plan's period
        run("list ids_salesplan");
        ListView list = (ListView) Host.current();
        // Maps each list field key to its caption; value1 carries the first month, 2024-06, and
        // value3 the third, with no fourth period column.
        Map<String, String> captions = new LinkedHashMap<>();
        for (IListColumn c : list.getBillList().getColumns()) {
            captions.put(c.getListFieldKey(), String.valueOf(c.getCaption()));
        }
        assertEquals("2024-06", captions.get("value1"));
        assertEquals("2024-08", captions.get("value3"));
        assertFalse(captions.containsKey("value4"));
        // The customer column takes its caption from the scheme, and the user column is left out.
        assertEquals("门店", captions.get("custid.name"));
        assertFalse(captions.containsKey("bosuserid.name"));
        assertTrue(captions.containsKey("materialid.name"));
        // The list's fast filters are the bill number and the customer name.
        assertEquals("[billno(单据编号), custid.name(门店)]", String.valueOf(list.getBillList().state("fastFilters")));
    }

    @Test
    public void planListWarnsWithoutAnEnabledScheme() {
        // Setting scheme 1001's status to "0" leaves no enabled scheme, so opening the list shows
        // a warning.
        Store.find("ids_biz_associate_scheme", 1001).set("status", "0");
        assertTrue(run("list ids_salesplan").contains("【销售计划单】暂未配置可用的业务关联方案，功能可能无法正常使用"));
    }

    @Test
    public void statusChangesRefusedForPushedPlans() {
        // Push history on plan 3001 alone: the first row is that plan, so unaudit is refused by
        // bill number and its status stays C.
        seed("{\"ids_salesplan_push_his\": [{\"salesplanid\": 3001, \"requireplanid\": 4001}]}");
        run("list ids_salesplan");
        run("select 0");
        assertTrue(run("op unaudit").contains("SP-202406-001已存在需求计划单下推记录，不允许操作"));
        assertEquals("C", Store.find("ids_salesplan", 3001).getString("billstatus"));
        // Push history for the whole period 2001 covers each plan of it, so the unaudited plan
        // 3003 in row 6 may not be submitted and stays A.
        seed(PERIOD_PUSHED_DOWN);
        run("select 6");
        assertTrue(run("op submit").contains("选中单据均已存在需求计划单下推记录，不允许操作"));
        assertEquals("A", Store.find("ids_salesplan", 3003).getString("billstatus"));
        // no period chosen in the list filter
        run("filter periodid.number");
        run("select 0");
        assertTrue(run("op unaudit").contains("请先选择单据名称"));
        assertEquals("C", Store.find("ids_salesplan", 3001).getString("billstatus"));
    }

    @Test
    public void pushDownSelectedPlans() {
        run("list ids_salesplan");
        // Rows 0 and 4 are the first lines of plans 3001 and 3002; the list has a line per
        // indicator row, so a plan's lines are not adjacent to the next plan's first line.
        run("select 0 4");
        run("op pushdownselected");
        // Push down opens a dialog; for a selection, the period field is hidden and the title
        // comes from the plans' period.
        FormView dialog = Host.current();
        assertEquals("ids_salesplan_push_dlg", dialog.getEntityId());
        assertFalse(dialog.isVisible("period"));
        assertEquals("2024年6月需求计划单", dialog.getModel().getValue("billtitle"));
        // Choosing ffillqty makes the fill quantity the adopted one: in C001/M001, fadoptqty
        // equals ffillqty 100 120 110, and famount is that times the 2.5 average price, 250 300
        // 275.
        run("set adoptqtyindicator ffillqty");
        assertTrue(run("click btnok").contains("下推已成功触发，请稍后前往【需求计划单】中查看"));
        Map<String, Map<String, String>> plan = requirePlan("2024年6月需求计划单");
        assertEquals("[C001/M001, C001/M002, C002/M001]", plan.keySet().toString());
        assertEquals("{fpreqty=98 118 112, fadoptqty=100 120 110, ffillqty=100 120 110, favgprice=2.5 2.5 2.5, famount=250 300 275}",
                plan.get("C001/M001").toString());
        // One push history row per pushed plan, here [3001, 3002].
        List<Object> pushed = new ArrayList<>();
        for (DynamicObject his : Store.query("ids_salesplan_push_his", null)) {
            pushed.add(his.get("salesplanid"));
        }
        assertEquals("[3001, 3002]", pushed.toString());
    }

    @Test
    public void pushDownWholePeriod() {
        // Auditing plan 3003 leaves no unaudited plan in the period, which a whole-period push
        // down needs.
        Store.find("ids_salesplan", 3003).set("billstatus", "C");
        run("list ids_salesplan");
        run("op pushdown");
        // With fpreqty chosen, fadoptqty copies the forecast quantity.
        run("set adoptqtyindicator fpreqty");
        run("click btnok");
        // Merging C002/M001 from two plans: the summed fill quantities 70 80 75 at price 2.5 give
        // amounts 175 200 187.5.
        Map<String, Map<String, String>> plan = requirePlan("2024年6月需求计划单");
        // Pushing the whole period gives four customer/material entries, one more than the
        // selection in pushDownSelectedPlans.
        assertEquals(4, plan.size());
        // C002/M001 is in two plans: their quantities and amounts add up
        assertEquals("{fpreqty=61 69 66, fadoptqty=61 69 66, ffillqty=70 80 75, favgprice=2.5 2.5 2.5, famount=175 200 187.5}",
                plan.get("C002/M001").toString());
        // A whole-period push is recorded against period 2001, not against single plans.
        assertEquals(2001L, Store.query("ids_salesplan_push_his", null).get(0).getLong("periodid"));
    }

    @Test
    public void pushDownChecks() {
        run("list ids_salesplan");
        // Rows 0 and 6 pick plan 3001 and the unaudited 3003, so a push down of the selection is
        // refused with a count of one unaudited bill.
        run("select 0 6");
        assertTrue(run("op pushdownselected").contains("选中记录中存在1张单据未审核，请先审核再下推"));
        run("op pushdown");
        // The dialog checks its own field first: OK without an adopted quantity indicator is
        // refused.
        assertTrue(run("click btnok").contains("请选择最终采纳数量默认填充指标"));
        run("set adoptqtyindicator ffillqty");
        // Next comes the period check, and plan 3003 is still unaudited.
        assertTrue(run("click btnok").contains("销售计划周期存在1张单据未审核，请先审核再下推"));
        Store.find("ids_salesplan", 3003).set("billstatus", "C");
        // Once all plans are audited, an existing requirement plan with the target title blocks
        // the push, and the dialog stays open.
        seed(JUNE_REQUIRE_PLAN);
        assertTrue(run("click btnok").contains("已存在名称【2024年6月需求计划单】的需求计划单，请先删除再下推"));
        assertEquals("ids_salesplan_push_dlg", Host.current().getEntityId());
    }

    @Test
    public void salesPlanBillShowsPeriodsAndScheme() {
        run("bill ids_salesplan 3003");
        FormView bill = Host.current();
        // Headers join each period's month with its offset, T+1 for the first and T+3 for the
        // third; the fourth period group is hidden because the plan has three periods.
        assertEquals("2024-06(T+1)", String.valueOf(bill.getControl("ids_salesplan_entry").state("periodgroupap1.header")));
        assertEquals("2024-08(T+3)", String.valueOf(bill.getControl("ids_salesplan_indicator").state("value3.header")));
        assertFalse(bill.isVisible("periodgroupap4"));
        // The supplier field is hidden, and the customer field takes its caption from the scheme.
        assertFalse(bill.isVisible("supplier"));
        assertEquals("{zh_CN=门店}", String.valueOf(bill.getControl("custid").state("caption")));
        assertEquals("[sf_month=月度销售预测, sf_week=周度销售预测]", String.valueOf(bill.getControl("modeltypeid").state("items")));
        // Row 0's ffillamount3 is 150: the stored fill quantity 50 times the row's price of 3.
        assertEquals(new BigDecimal("150"), bill.getModel().getValue("ffillamount3", 0));
    }

    @Test
    public void fillQuantityAndAmountKeptInStep() {
        run("bill ids_salesplan 3003");
        IDataModel model = Host.current().getModel();
        // Raising row 0's first fill quantity from 20 to 30 recomputes its amount at price 3,
        // giving 90; the indicator rows mirror both, with periods 2 and 3 left at 40/50 and
        // 120/150.
        run("set ffillqty1 30 0");
        assertEquals("90", ((BigDecimal) model.getValue("ffillamount1", 0)).stripTrailingZeros().toPlainString());
        assertEquals("30 40 50", values(indicatorRow(model, 0, "ffillqty"), 3));
        assertEquals("90 120 150", values(indicatorRow(model, 0, "ffillamount"), 3));
        // Row 1 is made current before it is edited; setting an amount works the other way round,
        // 50 divided by price 2.5 giving quantity 20.
        run("row ids_salesplan_entry 1");
        run("set ffillamount2 50 1");
        assertEquals("20", ((BigDecimal) model.getValue("ffillqty2", 1)).stripTrailingZeros().toPlainString());
        assertEquals("10 20 10", values(indicatorRow(model, 1, "ffillqty"), 3));
    }

    @Test
    public void batchFillAPeriodDownwards() {
        run("bill ids_salesplan 3003");
        IDataModel model = Host.current().getModel();
        // Focusing the period-3 cell chooses the column that the batch fill copies downwards.
        run("cell ids_salesplan_entry ffillqty3 0");
        run("set ffillqty3 44 0");
        // Row 0's period-3 quantity 44 is copied into the same period of the row below, other
        // periods are untouched, and the amount follows: 44 times 2.5 is 110.
        run("item advcontoolbarap batchfillentry");
        assertEquals("20 40 44", values(indicatorRow(model, 0, "ffillqty"), 3));
        assertEquals("10 10 44", values(indicatorRow(model, 1, "ffillqty"), 3));
        assertEquals("25 25 110", values(indicatorRow(model, 1, "ffillamount"), 3));
        // Saving writes the filled values to Store, so the stored indicator row matches the form.
        run("op save");
        assertEquals("10 10 44", values(Store.find("ids_salesplan", 3003).getDynamicObjectCollection("ids_salesplan_entry").get(1)
                .getDynamicObjectCollection("ids_salesplan_indicator").get(0), 3));
    }

    @Test
    public void batchFillWithoutAValueKeepsTheStoredOnes() {
        run("bill ids_salesplan 3003");
        IDataModel model = Host.current().getModel();
        // no quantity entered yet
        run("cell ids_salesplan_entry ffillqty3 0");
        // Nothing is copied: row 1 keeps 10 10 10, even though row 0 has a stored period-3
        // quantity of 50.
        run("item advcontoolbarap batchfillentry");
        assertEquals("10 10 10", values(indicatorRow(model, 1, "ffillqty"), 3));
        // a cleared quantity
        run("cell ids_salesplan_entry ffillqty1 0");
        // A quantity cleared to null is not copied either; row 1 keeps its values and is not
        // blanked.
        run("set ffillqty1 null 0");
        run("item advcontoolbarap batchfillentry");
        assertEquals("10 10 10", values(indicatorRow(model, 1, "ffillqty"), 3));
    }

    @Test
    public void fillAndBatchFillAPeriodAboveNine() {
        // Plan 3000 has twelve periods, so field names such as ffillqty11 carry two-digit period
        // numbers that must not be read as period 1.
        run("bill ids_salesplan 3000");
        IDataModel model = Host.current().getModel();
        // Only period 11 changes: quantity 50 at price 4 gives amount 200, while the other periods
        // stay at 10 and 40.
        run("set ffillqty11 50 0");
        assertEquals("10 10 10 10 10 10 10 10 10 10 50 10", values(indicatorRow(model, 0, "ffillqty"), 12));
        assertEquals("40 40 40 40 40 40 40 40 40 40 200 40", values(indicatorRow(model, 0, "ffillamount"), 12));
        run("cell ids_salesplan_entry ffillqty12 0");
        run("set ffillqty12 99 0");
        // Batch filling period 12 puts 99 into row 1, whose amount becomes 495, that is 99 times
        // the row's price of 5, while periods 1 to 11 keep 100.
        run("item advcontoolbarap batchfillentry");
        assertEquals("100 100 100 100 100 100 100 100 100 100 100 495", values(indicatorRow(model, 1, "ffillamount"), 12));
    }

    @Test
    public void billEditsRefusedOncePushedDown() {
        // Because period 2001 is pushed down, the edit reaches the form but the save is refused,
        // and the stored row keeps 20 40 50.
        seed(PERIOD_PUSHED_DOWN);
        run("bill ids_salesplan 3003");
        run("set ffillqty1 30 0");
        String screen = run("op save");
        assertTrue(screen.contains("该单据已存在需求计划单下推记录，不允许操作"));
        assertFalse(screen.contains("saved"));
        assertEquals("20 40 50", values(Store.find("ids_salesplan", 3003).getDynamicObjectCollection("ids_salesplan_entry").get(0)
                .getDynamicObjectCollection("ids_salesplan_indicator").get(0), 3));
    }
}
