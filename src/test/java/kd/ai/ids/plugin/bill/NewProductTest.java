/*
 * Drives the new-product pages through text commands on a test host: each command acts on the
 * current page, and the assertions read pages, stored records and the requests sent to the
 * prediction server. setUp resets the host and loads the same seed before every test, so records
 * 6001-6003, schemes 8001-8003 and the three seeded prediction schemes hold in each test. entry
 * and startPredict are shared steps that fill the prediction entry; startPredict returns the
 * screen text so that refusals can be checked.
 */
package kd.ai.ids.plugin.bill;

import static kd.ai.ids.plugin.Screens.chartData;
import static kd.ai.ids.plugin.Screens.rows;
import static kd.ai.ids.plugin.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.IdsServer;
import standin.Store;

/**
 * New products: the new-product list and bill, the prediction entry, its result page, the list of
 * prediction schemes and the comparison of schemes.
 */
public class NewProductTest {

    /**
     * The server path of prediction submissions; an empty request list for it shows that nothing
     * was submitted.
     */
    private static final String SUBMIT = "/ids/clientproxy/newproduct/predict/submit";

    @Before
    public void setUp() {
        // Reset runs before the seed, so each test loads the seed into a fresh host.
        Host.reset();
        Host.seed("src/test/resources/seed/newproduct.json");
    }

    /** Opens the prediction entry and chooses org, warehouse and material. */
    private static FormView entry(String material) {
        // Every test that uses this helper names its scheme 方案D, and that name is how the scheme
        // is found in the store afterwards.
        Host.run("bill ids_ns_predict");
        Host.run("set name 方案D");
        Host.run("set orgid ORG01");
        Host.run("set warehouseid WH01");
        Host.run("set materialid " + material);
        return Host.current();
    }

    @Test
    public void newProductList() {
        Host.run("list ids_new_product");
        List<Map<String, Object>> rows = rows(((ListView) Host.current()).getBillList());
        assertEquals(2, rows.size());
        assertEquals("优先", rows.get(0).get("aipriority"));
        assertEquals("正常", rows.get(0).get("status"));
        // NP002 has a temporary-exit record: its row and its record turn to exit
        assertEquals("普通", rows.get(1).get("aipriority"));
        assertEquals("停产", rows.get(1).get("status"));
        // Loading the list writes the exit status back to NP002's stored record (id 6002), not
        // only to the displayed row.
        assertEquals("exit", Store.find("ids_new_product", 6002L).getString("status"));
        assertEquals("U", Store.find("ids_new_product", 6001L).getString("aipriority"));
        // an exited product whose exit record is gone is back to normal, on the page as in the store
        Store.delete("ids_new_product_exit", new QFilter("newproductcode", "=", "NP003").toArray());
        // The filter command reloads the list before row 1 and the stored record of NP003 (id
        // 6003) are checked.
        Host.run("filter status exit");
        rows = rows(((ListView) Host.current()).getBillList());
        assertEquals("正常", rows.get(1).get("status"));
        assertEquals("normal", Store.find("ids_new_product", 6003L).getString("status"));
    }

    @Test
    public void newProductBill() {
        // A new bill with a billno, a code and an org is saved, then taken through submit, audit
        // and unaudit, checking which bar buttons are enabled at each step.
        Host.run("bill ids_new_product");
        FormView bill = Host.current();
        Host.run("set billno XP-0004");
        Host.run("set newproductcode NP004");
        Host.run("set orgid ORG01");
        Host.run("op save");
        // After save, save and submit are on and audit is off; after submit it is the reverse;
        // after audit, audit and save are both off.
        assertTrue(bill.isEnabled("bar_save") && bill.isEnabled("bar_submit"));
        assertFalse(bill.isEnabled("bar_audit"));
        Host.run("op submit");
        assertFalse(bill.isEnabled("bar_save") || bill.isEnabled("bar_submit"));
        assertTrue(bill.isEnabled("bar_audit"));
        Host.run("op audit");
        assertFalse(bill.isEnabled("bar_audit") || bill.isEnabled("bar_save"));
        Object pk = bill.getModel().getDataEntity().getPkValue();
        // Audit stores user 1 as auditor together with a date, and the page shows that user by
        // name; unaudit clears both stored fields.
        assertEquals(1L, Store.find("ids_new_product", pk).getLong("auditor"));
        assertNotNull(Store.find("ids_new_product", pk).getDate("auditdate"));
        assertEquals("administrator", ((DynamicObject) bill.getModel().getValue("auditor")).getString("name"));
        Host.run("op unaudit");
        assertNull(Store.find("ids_new_product", pk).get("auditor"));
        assertNull(Store.find("ids_new_product", pk).get("auditdate"));
        assertTrue(bill.isEnabled("bar_save"));
    }

    @Test
    public void auditRestoresTemporarilyExitedProduct() {
        // Record 6003 is NP003, which has an exit record in the seed. Auditing it from the bill
        // sets status C, puts the product back to normal and deletes that exit record.
        Host.run("bill ids_new_product 6003");
        assertTrue(Host.current().isEnabled("bar_audit"));
        Host.run("op audit");
        DynamicObject np = Store.find("ids_new_product", 6003L);
        assertEquals("C", np.getString("billstatus"));
        assertEquals("normal", np.getString("status"));
        assertEquals(1L, np.getLong("auditor"));
        assertTrue(Store.query("ids_new_product_exit", new QFilter("newproductcode", "=", "NP003").toArray()).isEmpty());
        // One exit record remains, so the deletion is limited to the audited product's code.
        assertEquals(1, Store.query("ids_new_product_exit", null).size());
    }

    @Test
    public void predictionEntry() throws Exception {
        FormView entry = entry("NP001");
        // These values are filled in from the seed once the material is chosen; the test does not
        // type them.
        assertEquals("2024-03-04", new SimpleDateFormat("yyyy-MM-dd").format(entry.getModel().getValue("firstdistributiondate")));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) entry.getModel().getValue("firstweekdistributionqty")));
        assertEquals(0, new BigDecimal("59").compareTo((BigDecimal) entry.getModel().getValue("price")));
        assertEquals("middle", entry.getModel().getValue("priceposition"));

        // Starting the prediction sends one submit request, saves a processing scheme with a
        // request id, closes the entry and opens the result page.
        Host.run("item tbmain bar_start_predict");
        JSONObject sent = IdsServer.requests(SUBMIT).get(0);
        assertEquals("NP001", sent.getString("materialNumber"));
        assertEquals("2024-03-04", sent.getString("firstDistributionDate"));
        assertEquals("0", sent.getString("seasonalProductFlag"));
        List<DynamicObject> schemes = Store.query("ids_ns_predict_scheme", new QFilter("name", "=", "方案D").toArray());
        assertEquals(1, schemes.size());
        assertEquals("processing", schemes.get(0).getString("predictstatus"));
        // With three schemes already seeded, the new scheme is numbered NP001-004.
        assertEquals("NP001-004", schemes.get(0).getString("number"));
        assertNotNull(schemes.get(0).getString("requestid"));
        assertTrue(entry.isClosed());
        assertEquals("ids_ns_predict_result", Host.current().getEntityId());
    }

    @Test
    public void pricePositionOfPriceBelowOne() {
        // NP005 first sold at 0.95; its group sells at 0.4, 0.7 and 1.9
        FormView entry = entry("NP005");
        // Only the price changes between the two checks, from the seeded 0.95 to 0.8, and the
        // position falls from middle to low.
        assertEquals("middle", entry.getModel().getValue("priceposition"));
        Host.run("set price 0.8");
        assertEquals("low", entry.getModel().getValue("priceposition"));
    }

    @Test
    public void predictionResult() {
        entry("NP001");
        Host.run("item tbmain bar_start_predict");
        FormView result = Host.page("ids_ns_predict_result");
        // Right after submitting, the result page shows the processing status and keeps the data
        // chart hidden.
        assertEquals("预测中", text(result, "status"));
        assertFalse(result.isVisible("ai_ids_ns_predict_data"));
        assertEquals("保温杯-", text(result, "baselevel_material"));

        // One countdown tick fetches the result, saves it to the scheme and shows the chart; the
        // stored tag holds twelve values in the first row of its ndarray.
        Host.run("countdown countdownap");
        assertEquals("预测成功", text(result, "status"));
        assertTrue(result.isVisible("ai_ids_ns_predict_data"));
        DynamicObject scheme = Store.query("ids_ns_predict_scheme", new QFilter("name", "=", "方案D").toArray()).get(0);
        assertEquals("success", scheme.getString("predictstatus"));
        JSONObject tag = JSON.parseObject(scheme.getString("predictdata_tag"));
        assertEquals(12, tag.getJSONObject("data").getJSONArray("ndarray").getJSONArray(0).size());
        // Two get requests in total, and a stopped countdown control, pin down that polling ends
        // once the scheme has succeeded.
        assertEquals(2, IdsServer.requests("/ids/clientproxy/newproduct/predict/get").size());
        // no more polling once done
        assertEquals(Boolean.FALSE, result.getControl("countdownap").state("running"));
    }

    @Test
    public void successfulResultShowsTotalAndMarketCharts() {
        Host.run("list ids_ns_predict_scheme");
        // Row 0 of the scheme list is 方案A, which has already succeeded, so its result page opens
        // directly in the success state.
        Host.run("link number 0");
        FormView result = Host.current();
        assertEquals("ids_ns_predict_result", result.getEntityId());
        assertEquals("新品实时预测结果-方案A", result.getFormShowParameter().getCaption());
        assertEquals("预测成功", text(result, "status"));
        assertEquals("1,348", text(result, "predict_data_total"));
        JSONObject data = chartData(result, "ai_ids_ns_mats_sales_ana");
        // the new product with its estimated amount (59.00 x 1348) joins the group's materials
        assertEquals(5, data.getJSONArray("fdata").size());
        // 59.00 x 1348 = 79532.00, the new product's estimated amount; compareTo ignores the
        // difference in scale that equals would see.
        assertEquals(0, new BigDecimal("79532.00").compareTo(data.getBigDecimal("fpreamount")));
        assertEquals("M102", data.getJSONArray("fdata").getJSONObject(0).getString("id"));
    }

    @Test
    public void predictionListAndComparison() {
        Host.run("list ids_ns_predict_scheme");
        // 方案C was still processing: the server's result is saved before the list loads
        assertEquals("success", Store.find("ids_ns_predict_scheme", 8003L).getString("predictstatus"));
        assertEquals(3, rows(((ListView) Host.current()).getBillList()).size());

        // Rows 0-2 are schemes 8001-8003 in that order, as the idList custom parameter then shows.
        Host.run("select 0 1 2");
        Host.run("op multischemecomparison");
        FormView ana = Host.current();
        assertEquals("ids_ns_multi_scheme_ana", ana.getEntityId());
        assertEquals("[8001,8002,8003]", ana.getFormShowParameter().getCustomParam("idList"));
        assertEquals(3, ana.getModel().getEntryRowCount("entryentity"));
        // Row 0's summed prediction, 1348, is the same figure as 方案A's total on its result page.
        assertEquals(1348L, ana.getModel().getValue("prevaluesum", 0));
        assertEquals("华东仓储中心>上海一号仓>新款保温杯 500ml", text(ana, "labelpredictobj"));
        // The price cell of the comparison grid carries the background colour #FFF1D4.
        assertEquals("#FFF1D4", ana.getControl("entryentity").state("price.bc"));
        assertEquals(3, chartData(ana, "ai_ids_ns_composition_ana").getJSONArray("dataList").size());
    }

    @Test
    public void comparisonNeedsSchemesOfOneNewProduct() throws Exception {
        // Giving scheme 8002 another first distribution date is enough to make schemes 8001 and
        // 8002 count as different new products.
        Store.find("ids_ns_predict_scheme", 8002L).set("firstdistributiondate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-11"));
        Host.run("list ids_ns_predict_scheme");
        // With nothing selected, the operation stops at the selection message.
        assertTrue(Host.run("op multischemecomparison").toString().contains("请选择要操作的数据"));
        Host.run("select 0 1");
        assertTrue(Host.run("op multischemecomparison").toString().contains("仅支持选择同一个新品"));
        // Neither refusal opens the comparison page.
        assertNull(Host.page("ids_ns_multi_scheme_ana"));
    }

    /** Fills the prediction entry for a material with this first distribution date and starts the prediction. */
    private static String startPredict(String material, String firstDistributionDate) {
        entry(material);
        Host.run("set firstdistributiondate " + firstDistributionDate);
        Host.run("set price 45");
        Host.run("set firstweekdistributionqty 100");
        return Host.run("item tbmain bar_start_predict").toString();
    }

    @Test
    public void startPredictRefusesNonNewProduct() {
        // A far-future date keeps the date rule out of the way, so only the not-a-new-product
        // check can refuse M101. No request is sent, and the scheme count stays at the seeded
        // three.
        assertTrue(startPredict("M101", "2099-01-04").contains("录入物料不是新品"));
        assertTrue(IdsServer.requests(SUBMIT).isEmpty());
        assertEquals(3, Store.query("ids_ns_predict_scheme", null).size());
    }

    @Test
    public void productWithoutSalesNeedsFutureFirstDate() {
        // NP002 with a past first distribution date is refused before anything is submitted.
        assertTrue(startPredict("NP002", "2024-01-01").contains("首次铺货日期必须大于等于当前日期"));
        assertTrue(IdsServer.requests(SUBMIT).isEmpty());
    }

    @Test
    public void predictionWithoutGroupSalesFails() {
        // Emptying the server's npSales table makes the polled result fail, yet the chart still
        // lists the new product itself first.
        IdsServer.table("npSales").clear();
        entry("NP001");
        Host.run("item tbmain bar_start_predict");
        Host.run("countdown countdownap");
        FormView result = Host.page("ids_ns_predict_result");
        assertEquals("预测失败", text(result, "status"));
        assertEquals("fail", Store.query("ids_ns_predict_scheme", new QFilter("name", "=", "方案D").toArray()).get(0).getString("predictstatus"));
        assertEquals("NP001", chartData(result, "ai_ids_ns_mats_sales_ana").getJSONArray("fdata").getJSONObject(0).getString("id"));
    }
}
