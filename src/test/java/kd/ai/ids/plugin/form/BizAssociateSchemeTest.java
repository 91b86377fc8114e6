/*
 * Exercises the ids_biz_associate_scheme bill and list through Screens.run commands (bill, list,
 * set, click, op, select); run returns the screen output, and results are also read from the
 * current view, Store and IdsServer requests. The bill tests walk the dependent pickers from app
 * to model type, result type and business object, the field-mapping rows built from the business
 * object's fields, and save validation. The list tests select rows by index and run enable,
 * disable and execute, where execute writes a period and sales plans into Store from model results
 * fetched from the server. Each test starts from the bizscheme seed only.
 */
package kd.ai.ids.plugin.form;

import static kd.ai.ids.plugin.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.IdsServer;
import standin.Store;

/**
 * Business association schemes: defining one, reopening one whose business object gained fields,
 * the queue panels, and the list's enable, disable and execute.
 */
public class BizAssociateSchemeTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/bizscheme.json");
    }

    /**
     * Flattens mapping rows into bizobjfield=quotefield strings; a row with no quote field comes
     * out as "field=null" through string concatenation.
     */
    private static List<String> mappedFields(DynamicObject scheme) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("field_mapping_entry")) {
            fields.add(row.getString("bizobjfield") + "=" + row.getString("quotefield"));
        }
        return fields;
    }

    @Test
    public void defineScheme() {
        run("bill ids_biz_associate_scheme");
        FormView view = Host.current();
        IDataModel model = view.getModel();
        // app_pva is offered but marked hidden.
        assertEquals("[app_ssf=智能销售预测, app_pva=主题分析 (hidden)]", String.valueOf(view.getControl("appid").state("items")));
        run("set appid app_ssf");
        // The model types offered depend on the chosen app, and the result types on the chosen
        // model type: sf_week offers only weekplan, so sf_month is chosen again before salesplan.
        assertEquals("[sf_month=月度销售预测, sf_week=周度销售预测]", String.valueOf(view.getControl("modeltypeid").state("items")));
        run("set modeltypeid sf_week");
        assertEquals("[weekplan=周计划结果]", String.valueOf(view.getControl("resulttype").state("items")));
        run("set modeltypeid sf_month");
        run("set resulttype salesplan");
        // Choosing the result type fills in its name.
        assertEquals("销售计划结果", model.getValue("resulttypename"));
        run("set bizobj ids_salesplan");
        // one mapping row per field of the business object, its entries and sub-entries
        DynamicObjectCollection rows = model.getEntryEntity("field_mapping_entry");
        // Row indexes follow the business object's field order in the seed: row 6 is orgid and the
        // last row is value12 of the indicator sub-entry.
        assertEquals("orgid", rows.get(6).getString("bizobjfield"));
        assertEquals("ids_salesplan_indicator.value12", rows.get(rows.size() - 1).getString("bizobjfield"));
        // The trailing number is the mapping row the value goes to.
        run("set quotefield forgid 6");
        run("set quotefield fcustid 8");
        // Putting orgid on row 7 as well is refused as a duplicate, and row 7 keeps warehouseid.
        assertTrue(run("set bizobjfield orgid 7").contains("业务对象字段不能重复"));
        assertEquals("warehouseid", rows.get(7).getString("bizobjfield"));
        // Each insert appends the chosen filter field to the condition, separated by a space,
        // which gives "fvalue1 fprice".
        run("set filterfield fvalue1");
        run("click insertfieldbtn");
        run("set filterfield fprice");
        run("click insertfieldbtn");
        assertEquals("fvalue1 fprice", model.getValue("filtercondition"));
        assertTrue(run("op savescheme").contains("saved"));
        // The saved scheme is found again by the number held in the model.
        DynamicObject saved = Store.query("ids_biz_associate_scheme", new QFilter("number", "=", model.getValue("number")).toArray()).get(0);
        assertEquals("ids_salesplan", saved.getDynamicObject("bizobj").getPkValue());
        assertTrue(mappedFields(saved).contains("orgid=forgid"));
        assertTrue(mappedFields(saved).contains("custid=fcustid"));
    }

    @Test
    public void saveChecksTheScheme() {
        run("bill ids_biz_associate_scheme");
        // A new bill with no quote field filled in is refused.
        assertTrue(run("op savescheme").contains("请至少配置一个引用数据字段"));
        run("bill ids_biz_associate_scheme 1003");
        // A JSON array such as [1] is refused as custom parameters.
        run("set customparams [1]");
        assertTrue(run("op savescheme").contains("自定义参数必须为JSON字符串"));
        // Scheme 1001 is enabled in the seed, so its save is refused and no saved line appears.
        run("bill ids_biz_associate_scheme 1001");
        String screen = run("op savescheme");
        assertTrue(screen.contains("不支持编辑已启用的方案"));
        assertFalse(screen.contains("saved"));
    }

    @Test
    public void reopenSchemeAddsNewFields() {
        // SCHEME-WEEK was saved when its business object had five of today's fields
        run("bill ids_biz_associate_scheme 1003");
        List<String> fields = mappedFields(Store.find("ids_biz_associate_scheme", 1003));
        assertEquals("[orgid=forgid, warehouseid=fwarehouseid, custid=fcustid, ids_salesplan_entry.materialid=fmaterialid, "
                + "ids_salesplan_entry.price=fprice]", fields.subList(0, 5).toString());
        // Fields the business object gained come after the first five with no quote field, and the
        // stored scheme already holds them right after the bill is opened.
        assertTrue(fields.contains("ids_salesplan_entry.supplier=null"));
        assertTrue(fields.contains("ids_salesplan_indicator.value1=null"));
        assertEquals(fields.size(), Host.current().getModel().getEntryEntity("field_mapping_entry").size());
        // A second open must add no rows again, so the stored count stays the same.
        run("bill ids_biz_associate_scheme 1003");
        assertEquals(fields.size(), mappedFields(Store.find("ids_biz_associate_scheme", 1003)).size());
    }

    @Test
    public void panelsFollowTheMqSettingAndNotice() {
        run("bill ids_biz_associate_scheme");
        // With no mqconfig parameter the queue panel is hidden; the notice panel starts visible
        // and is hidden once receivenotice is set back to false.
        assertFalse(Host.current().isVisible("advconapqueue"));
        assertTrue(Host.current().isVisible("flexreceivenotice"));
        run("set receivenotice true");
        run("set receivenotice false");
        assertFalse(Host.current().isVisible("flexreceivenotice"));
        // An ids_parameter row for org 100000 with mqconfig true makes a newly opened bill show
        // the queue panel.
        Host.seedJson(JSON.parseObject("{\"store\": {\"ids_parameter\": [{\"org\": 100000, \"mqconfig\": true}]}}"));
        run("bill ids_biz_associate_scheme");
        assertTrue(Host.current().isVisible("advconapqueue"));
    }

    @Test
    public void enableAndDisableSchemes() {
        run("list ids_biz_associate_scheme");
        // Running enable with no row selected only asks for a selection.
        assertTrue(run("op enable").contains("请选择要操作的数据"));
        // Row index 2 of the list is scheme 1003 (SCHEME-WEEK); enabling it sets its status to 1,
        // and the screen shows the refreshed row.
        run("select 2");
        String screen = run("op enable");
        assertTrue(screen.contains("操作成功"));
        assertTrue(screen.contains("number=SCHEME-WEEK, name=周度销售计划, appname=智能销售预测, modeltypename=周度销售预测, "
                + "resulttypename=周计划结果, bizobj.name=销售计划单, status=可用"));
        assertEquals(1, Store.find("ids_biz_associate_scheme", 1003).getInt("status"));
        // Rows 0 and 2 are schemes 1001 and 1003, and disable sets both to 0.
        run("select 0 2");
        run("op disable");
        assertEquals(0, Store.find("ids_biz_associate_scheme", 1001).getInt("status"));
        assertEquals(0, Store.find("ids_biz_associate_scheme", 1003).getInt("status"));
    }

    @Test
    public void executeSchemeWritesResultsIntoSalesPlans() {
        run("list ids_biz_associate_scheme");
        run("select 0");
        // The list is refreshed after execute, and the model results are fetched with the scheme's
        // filter "fvalue1 > 0".
        assertTrue(run("op execute").contains("operation refresh"));
        assertEquals("fvalue1 > 0", IdsServer.requests("/ids/clientproxy/modelresult/list").get(0).getString("filter"));
        // Exactly one period is created for the July 2024 plan, and its config_tag lists three
        // preceding periods.
        List<DynamicObject> periods = Store.query("ids_salesplan_period", new QFilter("name", "=", "2024年7月销售计划单").toArray());
        assertEquals(1, periods.size());
        assertTrue(periods.get(0).getString("config_tag").contains("\"fpreperiods\":[\"2024-07\",\"2024-08\",\"2024-09\"]"));
        List<DynamicObject> plans = Store.query("ids_salesplan", new QFilter("periodid", "=", periods.get(0).getPkValue()).toArray());
        // one plan per customer; the second customer's M002 has nothing in T+1 and is filtered out
        assertEquals(2, plans.size());
        // New plans are stored with bill status A and the scheme's model type.
        assertEquals("A", plans.get(0).getString("billstatus"));
        assertEquals("sf_month", plans.get(0).getString("modeltypeid"));
        DynamicObjectCollection entries = plans.get(0).getDynamicObjectCollection("ids_salesplan_entry");
        assertEquals(2, entries.size());
        assertEquals("M002", entries.get(1).getDynamicObject("materialid").getString("number"));
        // The first indicator row of the first entry holds ffillqty with 100, 120 and 110 in
        // value1 to value3.
        DynamicObject qty = entries.get(0).getDynamicObjectCollection("ids_salesplan_indicator").get(0);
        assertEquals("ffillqty 100 120 110", qty.getString("indicator") + " " + qty.getBigDecimal("value1").toPlainString() + " "
                + qty.getBigDecimal("value2").toPlainString() + " " + qty.getBigDecimal("value3").toPlainString());
        assertEquals(1, plans.get(1).getDynamicObjectCollection("ids_salesplan_entry").size());
    }
}
