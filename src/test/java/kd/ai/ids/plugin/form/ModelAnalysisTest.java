/*
 * Exercises the sales-forecast analysis page, its model explanation, the prediction detail list
 * and the dimension picker by driving them with text commands through Host.run and then checking
 * three things: the controls' state, the rows of the form model and the request that IdsServer
 * last recorded for an endpoint. Before each test, setUp resets the host and reloads the same seed
 * data, so no test depends on another. Most tests open their page through openOnline. The private
 * helpers turn request bodies and list styles into short strings, so a whole filter or highlight
 * can be compared with one assertEquals.
 */
package kd.ai.ids.plugin.form;

import static kd.ai.ids.plugin.Screens.chartData;
import static kd.ai.ids.plugin.Screens.openOnline;
import static kd.ai.ids.plugin.Screens.rows;
import static kd.ai.ids.plugin.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.cache.AppCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;
import standin.Screen;
import standin.Store;

/**
 * The sales-forecast analysis: analysing a scheme, its model explanation, the prediction
 * details with their export, and the dimension filter. The pages open only while the app is online:
 * the tests behind that gate begin with the vendor's activation.
 */
public class ModelAnalysisTest {

    /**
     * Common path prefix of the analysis endpoints. Tests append trend/year, trend/last,
     * detail/list, detail/export or filteritem/value/level to look up the last request sent to
     * each.
     */
    private static final String ANA = "/ids/clientproxy/anaresult/";

    @Before
    public void setUp() {
        // Clears the state the previous test left behind, so the three seed files below build the
        // same starting data every time.
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
        Host.seed("stubs/data/analysis.json");
    }

    /** The dimension filter of a request as "label=values,…". */
    private static String filters(JSONObject body) {
        // Keeps the order of the request's filterItemValuesDTOList, so expected strings list the
        // dimensions in panel order. A dimension left unpicked shows as -1, e.g.
        // "finvorgid=ORG02,fwarehouseid=-1,fmaterialid=-1". Several values stay in one
        // comma-joined string, e.g. "finvorgid=ORG01,ORG02".
        List<String> out = new ArrayList<>();
        for (Object o : body.getJSONArray("filterItemValuesDTOList")) {
            JSONObject f = (JSONObject) o;
            out.add(f.getString("labelId") + "=" + f.getString("values"));
        }
        return String.join(",", out);
    }

    @SuppressWarnings("unchecked")
    private static List<CellStyle> highlighted(BillList list) {
        // Keeps only the cell styles that set a background colour, so the outlier highlights can
        // be checked apart from any other styling the list carries.
        List<CellStyle> out = new ArrayList<>();
        for (CellStyle cs : (List<CellStyle>) list.state("cellStyles")) {
            if (cs.getBackColor() != null) {
                out.add(cs);
            }
        }
        return out;
    }

    private static BigDecimal cell(FormView view, int row, String field) {
        // Reads one cell of the recent-trend grid, where each entry row is an indicator and
        // value1, value2, … are the months in chart order.
        DynamicObject r = view.getModel().getEntryEntity("lasttrendentryentity").get(row);
        return (BigDecimal) r.get(field);
    }

    @Test
    public void refusedWhileTheAppIsNotOnline() {
        // The user holds the permission but the app has not been activated, so the menu entry must
        // refuse the page with the "app not online" message and create no page.
        IdsServer.grantPermission("T1");
        Host.open("ids_apphome", Collections.<String, Object>emptyMap());
        List<String> screen = Host.run("menu 1900000000000000103");
        assertTrue(screen.toString(), screen.contains("form ids_model_analysis did not open"));
        assertTrue(screen.toString().contains("应用未上线，请等待上线后再查看！"));
        assertNull(Host.page("ids_model_analysis"));
    }

    @Test
    public void analyseAScheme() {
        FormView view = openOnline("ids_model_analysis");
        // With no scheme chosen, the page starts on the monthly scheme sf_month, whose dimensions
        // are inventory org, warehouse and material, in that panel order.
        assertEquals("sf_month", view.getModel().getValue("combomodschemeselect"));
        assertEquals("库存组织", text(view, "labelorgdim"));
        assertEquals("T+3", text(view, "labelpredictlength"));
        assertEquals("[predimenttype_finvorgid_panel, predimenttype_fwarehouseid_panel, predimenttype_fmaterialid_panel]",
                String.valueOf(view.getControl("flexpanelap3").state("items")));
        // yearly trend: actual and predicted sums per month, the algorithms' lines dashed
        List<LineSeries> series = view.<PointLineChart>getControl("pointlinechartyeartrend").getSeries();
        // Actual sales stop after March, so the last two months are null, while the predicted and
        // per-algorithm lines run on into the forecast months.
        assertEquals("[实际销量[460.0, 500.0, 590.0, null, null], 预测销量[443.0, 509.0, 540.0, 583.0, 600.0], "
                + "ARIMA[405.0, 485.0, 527.0, 568.0, 587.0], LightGBM[457.0, 505.0, 558.0, 582.0, 600.0]]", series.toString());
        // Series 0 is the actual line and keeps a solid style; series 2, ARIMA, is one of the
        // algorithm lines drawn dashed.
        assertEquals("{normal={type=solid}}", String.valueOf(series.get(0).getPropValue("lineStyle")));
        assertEquals("{normal={type=dashed}}", String.valueOf(series.get(2).getPropValue("lineStyle")));
        // recent trend chart and its grid (actual, predicted, deviation per month)
        JSONObject lastTrend = chartData(view, "lasttrendgraph1");
        assertEquals("[\"24.01\",\"24.02\",\"24.03\",\"24.04\",\"24.05\"]", lastTrend.getString("ftimeList"));
        assertEquals("偏差率(%)", view.getModel().getEntryEntity("lasttrendentryentity").get(2).get("statindicators"));
        // Row 0 holds actual sales, so value3 is March's actual of 590, as on the yearly chart.
        assertEquals(0, new BigDecimal("590").compareTo(cell(view, 0, "value3")));
        // Row 2 is the deviation rate: (590 − 540) / 540 × 100 = 9.26 for March, measured against
        // the prediction of 540 rather than the actual.
        assertEquals(0, new BigDecimal("9.26").compareTo(cell(view, 2, "value3")));
        // The recent trend has five months, so the screen is expected to hide the sixth value
        // column of the grid.
        assertTrue(Screen.take().toString().contains("lasttrendentryentity.value6.vi = false"));
    }

    @Test
    public void filterAndRefresh() {
        openOnline("ids_model_analysis");
        // Lookup followed by pick sets the org field through the type-ahead list. Switching the
        // value type to amount makes the refresh ask for sums of sales value instead of quantity.
        Host.run("lookup predimenttype_finvorgid 华南");
        Host.run("pick predimenttype_finvorgid ORG02");
        Host.run("set combofprevaluetype famount");
        Host.run("click btnrefresh");
        JSONObject body = IdsServer.lastRequest(ANA + "trend/year");
        // Only the org was picked, so the warehouse and material dimensions go out as -1.
        assertEquals("finvorgid=ORG02,fwarehouseid=-1,fmaterialid=-1", filters(body));
        assertEquals("famount", body.getJSONObject("prevaluetypeDTO").getString("id"));
        List<LineSeries> series = Host.current().<PointLineChart>getControl("pointlinechartyeartrend").getSeries();
        // ORG02: 70 phones at 2000 and 220 earphones at 300 in March
        assertEquals("实际销售额", series.get(0).getName());
        // March amount for ORG02 is 70 × 2000 + 220 × 300 = 140000 + 66000 = 206000.
        assertEquals(206000.0, series.get(0).getData()[2].doubleValue(), 0.001);
    }

    @Test
    public void switchScheme() {
        // Marks the weekly scheme online so that it can be selected in the scheme combo.
        IdsServer.one("schemes", "fmodeltypeid", "sf_week").put("online", true);
        FormView view = openOnline("ids_model_analysis");
        Host.run("set combomodschemeselect sf_week");
        assertEquals("周", text(view, "labelpredictperiod"));
        // The weekly scheme uses customer in place of warehouse, so the panel rebuilds its
        // dimension fields. The next trend request sends fcustid instead of fwarehouseid.
        assertEquals("[predimenttype_finvorgid_panel, predimenttype_fcustid_panel, predimenttype_fmaterialid_panel]",
                String.valueOf(view.getControl("flexpanelap3").state("items")));
        JSONObject body = IdsServer.lastRequest(ANA + "trend/last");
        assertEquals("sf_week", body.getString("fmodeltypeid"));
        assertEquals("finvorgid=-1,fcustid=-1,fmaterialid=-1", filters(body));
        JSONObject lastTrend = chartData(view, "lasttrendgraph1");
        // The weekly scheme labels its periods by date as yy.MM.dd, one per week.
        assertEquals("[\"24.03.11\",\"24.03.18\",\"24.03.25\",\"24.04.01\"]", lastTrend.getString("ftimeList"));
    }

    @Test
    public void resetFilters() {
        FormView view = openOnline("ids_model_analysis");
        Host.run("lookup predimenttype_finvorgid ORG");
        Host.run("pick predimenttype_finvorgid ORG01");
        Host.run("set combofprevaluetype famount");
        List<String> screen = Host.run("click btnreset");
        // Reset empties the picked org field and returns the value type to quantity, then
        // refreshes with every dimension at -1.
        assertTrue(screen.toString(), screen.contains("[ids_model_analysis] field predimenttype_finvorgid.v = []"));
        assertEquals("fqty", view.getModel().getValue("combofprevaluetype"));
        JSONObject body = IdsServer.lastRequest(ANA + "trend/year");
        assertEquals("finvorgid=-1,fwarehouseid=-1,fmaterialid=-1", filters(body));
        assertEquals("fqty", body.getJSONObject("prevaluetypeDTO").getString("id"));
    }

    @Test
    public void drillIntoThePredictionDetailsOfAPeriod() {
        openOnline("ids_model_analysis");
        // Clicking the actual-sales point of 24.03 opens the detail list, passing the period as a
        // JSON filter in the custom parameter filterItemQuery.
        Host.run("chart customchartlasttrend 实际销量 24.03");
        FormView details = Host.page("ids_predict_detail_list");
        JSONObject query = JSON.parseObject((String) details.getFormShowParameter().getCustomParam("filterItemQuery"));
        // The chart label 24.03 widens to the whole month, from the first to the last day of March
        // 2024.
        assertEquals("2024-03-01", query.getString("startTime"));
        assertEquals("2024-03-31", query.getString("endTime"));
        BillList list = details.getControl("billlistappredictdetail");
        // All four detail rows of the drilled list fall in period 2024-03.
        assertEquals(4, rows(list).size());
        for (Map<String, Object> row : rows(list)) {
            assertEquals("2024-03", row.get("fpreperiod"));
        }
        // the custom chart's bar click drills the same way
        Host.run("page ids_model_analysis");
        // The bar click carries fdate 24.01, and the detail request gets January's first and last
        // days as its range.
        Host.run("custom lasttrendgraph1 barClick {'fdate':'24.01'}");
        assertEquals("2024-01-01", IdsServer.lastRequest(ANA + "detail/list").getString("startTime"));
        assertEquals("2024-01-31", IdsServer.lastRequest(ANA + "detail/list").getString("endTime"));
    }

    @Test
    public void modelExplanation() {
        openOnline("ids_model_analysis");
        Host.run("click btnmodelexplain");
        FormView explain = Host.current();
        assertEquals("ids_predict_model_explain", explain.getEntityId());
        assertEquals("月度销量预测", text(explain, "labelfmodeltypeidfname"));
        DynamicObject arima = explain.getModel().getEntryEntity("algorithmentryentity").get(0);
        assertEquals("ARIMA", arima.get("name"));
        // MAE is compared with compareTo so that a different scale of the BigDecimal, such as
        // 12.250, still matches.
        assertEquals(0, new BigDecimal("12.25").compareTo((BigDecimal) arima.get("mae")));
        assertTrue(String.valueOf(explain.getControl("if_customcontrolap").state("data")).contains("\"name\":\"历史销量\""));
        // Clicking feature node F1 expands its children into the chart data: nodes with parentId
        // F1, such as recent three-month sales, appear, while a node outside that branch, the
        // promotion one, stays absent.
        Host.run("custom if_customcontrolap click {'id':'F1'}");
        String chart = String.valueOf(explain.getControl("if_customcontrolap").state("data"));
        assertTrue(chart, chart.contains("近3月销量") && chart.contains("\"parentId\":\"F1\"") && !chart.contains("促销活动"));
        Host.run("click btnalgorithdesc");
        String desc = Host.current().getFormShowParameter().getCustomParam("algorithmDesc");
        assertEquals("ids_algorithm_desc", Host.current().getEntityId());
        // The algorithm description joins one text per algorithm, separated by <br/>, starting
        // with ARIMA.
        assertTrue(desc, desc.startsWith("ARIMA：自回归") && desc.contains("<br/>LightGBM："));
    }

    @Test
    public void browsePredictionDetails() {
        FormView details = openOnline("ids_predict_detail_list");
        BillList list = details.getControl("billlistappredictdetail");
        assertTrue(String.valueOf(list.state("columns")).contains("fmaterialnumber, fmaterialname, fqty, fpreqty"));
        // The seeded forecast results give 20 detail rows. The summary row totals actual quantity
        // to 1550 and predicted quantity to 2675.
        assertEquals(20, list.state("count"));
        assertEquals("{fqty=1550, fpreqty=2675}", String.valueOf(list.state("summary")));
        assertEquals("数据更新时间: 2024-04-02 08:00:00 (text, kdfont kdfont-Toast-tishi)",
                String.valueOf(details.getControl("labellastupdatetime").state("tips")));
        // the one outlier of the last period: the tablet in Hangzhou, 50% over its prediction
        assertEquals("[offsetpercent@9: back #FFF1D4]", describe(highlighted(list)));
        // Page 2 with page size 5 shows rows 5 to 9. Its fifth row, index 4, is overall row 9, the
        // 50% outlier, and the test expects the same highlight as before.
        Host.run("pager billlistappredictdetail 2 5");
        assertEquals("50.00", rows(list).get(4).get("offsetpercent"));
        assertEquals("[offsetpercent@9: back #FFF1D4]", describe(highlighted(list)));
        Host.run("sort billlistappredictdetail offsetpercent desc");
        // Sorting is done by the server, so the sort reaches the detail request as orderByExpr. A
        // column filter likewise reaches it as a filters expression, which leaves 10 rows of
        // material M001.
        assertEquals("offsetpercent desc", IdsServer.lastRequest(ANA + "detail/list").getString("orderByExpr"));
        Host.run("filter fmaterialnumber M001");
        assertEquals("fmaterialnumber = M001", IdsServer.lastRequest(ANA + "detail/list").getString("filters"));
        assertEquals(10, list.state("count"));
    }

    @Test
    public void aRuleThatGrantsNoOrganisationNarrowsTheDetailsToNone() {
        // One permission record whose org is empty. For such a record,
        // PermissionServiceHelper.getOperationRuleFilter returns a rule with an empty org list, so
        // the detail request must carry an org filter that matches nothing.
        Store.seed(JSON.parseObject("{\"perm_record\": [{\"user\": 1, \"app\": \"1ZY6U=RCHA6Y\", "
                + "\"form\": \"ids_predict_detail_l_perm\", \"permitem\": \"view\", \"org\": \"\"}]}"));
        openOnline("ids_predict_detail_list");
        assertEquals(" org in [] ", IdsServer.lastRequest(ANA + "detail/list").getString("filters"));
    }

    private static String describe(List<CellStyle> styles) {
        // Renders each style as field@row: back colour, so a list of highlights compares as one
        // string.
        List<String> out = new ArrayList<>();
        for (CellStyle cs : styles) {
            out.add(cs.getFieldKey() + "@" + cs.getRow() + ": back " + cs.getBackColor());
        }
        return out.toString();
    }

    @Test
    public void filterRefreshAndResetTheDetails() {
        FormView details = openOnline("ids_predict_detail_list");
        BillList list = details.getControl("billlistappredictdetail");
        // The detail list adds a supplier dimension, giving four dimensions. Picking supplier
        // SUP02 narrows the list to 5 rows, and reset brings all 20 back.
        Host.run("lookup predimenttype_fsupplier SUP");
        Host.run("pick predimenttype_fsupplier SUP02");
        Host.run("click btnrefresh");
        assertEquals("finvorgid=-1,fwarehouseid=-1,fsupplier=SUP02,fmaterialid=-1", filters(IdsServer.lastRequest(ANA + "detail/list")));
        assertEquals(5, list.state("count"));
        assertEquals("M003", rows(list).get(0).get("fmaterialnumber"));
        Host.run("click btnreset");
        assertEquals("finvorgid=-1,fwarehouseid=-1,fsupplier=-1,fmaterialid=-1", filters(IdsServer.lastRequest(ANA + "detail/list")));
        assertEquals(20, list.state("count"));
    }

    @Test
    public void materialLinkOpensTheAnalysisOfThatRow() {
        openOnline("ids_predict_detail_list");
        // The material link of row 9 opens the analysis page with that row's org, warehouse and
        // material as its filter, so the yearly chart shows that one item.
        Host.run("link fmaterialnumber 9");
        FormView analysis = Host.current();
        assertEquals("ids_model_analysis", analysis.getEntityId());
        assertEquals("finvorgid=ORG01,fwarehouseid=WH02,fmaterialid=M002", filters(IdsServer.lastRequest(ANA + "trend/year")));
        List<LineSeries> series = analysis.<PointLineChart>getControl("pointlinechartyeartrend").getSeries();
        assertEquals("实际销量[80.0, 90.0, 150.0, null, null]", series.get(0).toString());
    }

    @Test
    public void outlierLinkOpensTheMarkDetail() {
        IdsServer.grantPermission("T1");
        // online before the app home opens: the core keeps the subscription it reads for 60 seconds
        IdsServer.activate("T1", "app_ssf");
        Host.open("ids_apphome", Collections.<String, Object>emptyMap());
        openOnline("ids_predict_detail_list");
        // Row 8 is not an outlier, so its link must not open the mark detail.
        assertFalse(Host.run("link offsetpercent 8").toString().contains("ids_outlier_mark_detail"));
        // the outlier row of the last period asks the app's page to open the mark detail as a sub tab
        List<String> screen = Host.run("link offsetpercent 9");
        assertTrue(screen.toString().contains("ids_outlier_mark_detail"));
        // The detail list sends its open action to the app home page, which shows the mark detail
        // as a sub tab there.
        assertTrue(screen.contains("[ids_predict_detail_list] actions sent for ids_apphome"));
    }

    @Test
    public void exportTheDetails() {
        FormView details = openOnline("ids_predict_detail_list");
        List<String> screen = Host.run("click btnexport");
        // Export needs a query filtered by inventory org first. Without one it shows a tip and
        // unfolds the filter panel.
        assertTrue(screen.contains("[ids_predict_detail_list] tip: 引出前请先按【库存组织】进行过滤查询"));
        assertTrue(details.isVisible("flexfilter"));
        Host.run("lookup predimenttype_finvorgid 华东");
        Host.run("pick predimenttype_finvorgid ORG01");
        Host.run("click btnrefresh");
        // After filtering by ORG01, export first asks to confirm the 10 records it will write.
        assertTrue(Host.run("click btnexport").toString().contains("confirm: 将引出10条记录"));
        screen = Host.run("answer yes");
        // The export's request id names the downloaded file. The server's export record under that
        // id must count the same 10 rows.
        String requestId = IdsServer.lastRequest(ANA + "detail/export").getString("requestId");
        assertEquals("finvorgid=ORG01,fwarehouseid=-1,fsupplier=-1,fmaterialid=-1", filters(IdsServer.lastRequest(ANA + "detail/export")));
        assertTrue(screen.toString(), screen.contains("[ids_predict_detail_list] download /ids/download/" + requestId + ".xlsx"));
        assertTrue(screen.contains("[ids_predict_detail_list] message: 已下载完成"));
        assertEquals(10, IdsServer.one("exports", "requestId", requestId).getIntValue("total"));
    }

    @Test
    public void exportRefusedAfterAQueryThatFoundNothing() {
        openOnline("ids_predict_detail_list");
        Host.run("lookup predimenttype_finvorgid 华东");
        Host.run("pick predimenttype_finvorgid ORG01");
        Host.run("click btnrefresh");
        // A date range in 2025 has no forecast rows, so the second refresh finds nothing. Export
        // is then refused, and the export endpoint never gets a request.
        Host.run("set daterangeedittime_startdate 2025-01-01");
        Host.run("set daterangeedittime_enddate 2025-01-31");
        Host.run("click btnrefresh");
        List<String> screen = Host.run("click btnexport");
        assertTrue(screen.toString(), screen.contains("[ids_predict_detail_list] tip: 查询记录为0条，不支持引出"));
        assertTrue(IdsServer.requests(ANA + "detail/export").isEmpty());
    }

    @Test
    public void exportRefusedForMoreThanAMillionRows() {
        JSONObject result = (JSONObject) IdsServer.table("forecastResults").get(0);
        // Appends the same result object 210000 times, enough for the detail count to pass the
        // million rows named in the refusal message. Export must then stop before any request is
        // sent.
        for (int i = 0; i < 210000; i++) {
            IdsServer.table("forecastResults").add(result);
        }
        openOnline("ids_predict_detail_list");
        List<String> screen = Host.run("click btnexport");
        assertTrue(screen.toString(), screen.toString().contains("超过100万条，请过滤查询后再引出"));
        assertTrue(IdsServer.requests(ANA + "detail/export").isEmpty());
    }

    @Test
    public void foldOrExpandTheFilterPanel() {
        FormView details = openOnline("ids_predict_detail_list");
        assertFalse(details.isVisible("flexfilter"));
        Host.run("click btnfilter");
        assertTrue(details.isVisible("flexfilter"));
        // Unfolding the panel stores isFoldFilter as "false" in AppCache. A freshly opened detail
        // list reads it, starts unfolded and labels the button "collapse filter".
        assertEquals("false", AppCache.get().get("isFoldFilter"));
        FormView again = Host.open("ids_predict_detail_list", Collections.<String, Object>emptyMap());
        assertTrue(again.isVisible("flexfilter"));
        assertEquals("{zh_CN=收起过滤}", String.valueOf(again.getControl("btnfilter").state("text")));
    }

    @Test
    public void pickDimensionValues() {
        FormView view = openOnline("ids_model_analysis");
        Host.run("click predimenttype_finvorgid");
        assertEquals("ids_listf7", Host.current().getEntityId());
        assertEquals("库存组织", text(Host.current(), "title"));
        // page by page from the server
        Host.run("pager billlistap 2 1");
        // Page 2 with page size 1 makes the picker ask the server for page current=2, which holds
        // just ORG02.
        assertEquals(2, IdsServer.lastRequest(ANA + "filteritem/value/level").getIntValue("current"));
        assertEquals("[{number=ORG02, name=华南销售公司}]", String.valueOf(Host.current().getControl("billlistap").state("rows")));
        Host.run("rows billlistap 0");
        // Choosing the row and confirming writes number, name and name back into the org field of
        // the analysis page.
        assertTrue(Host.run("click btnok").contains("[ids_model_analysis] field predimenttype_finvorgid.v = [[[ORG02, 华南销售公司, 华南销售公司]]]"));
        // a lower level offers only the values under the upper levels' choices; search narrows further
        Host.run("click predimenttype_fwarehouseid");
        // The warehouse picker lists only warehouses under the chosen org ORG02. Searching for
        // Hangzhou within that narrowed list finds none, and confirming with nothing chosen leaves
        // the warehouse unset.
        assertEquals("[{number=WH03, name=广州仓}]", String.valueOf(Host.current().getControl("billlistap").state("rows")));
        Host.run("search searchap 杭州");
        assertEquals("[]", String.valueOf(Host.current().getControl("billlistap").state("rows")));
        Host.run("click btnok");
        // the last dimension picks one value: no picked-rows panel
        Host.run("click predimenttype_fmaterialid");
        // Material is the last dimension and allows a single value, so its picker has no panel of
        // picked rows. Closing it leaves material unset, and the refresh sends only the org.
        assertEquals("false", Host.current().getFormShowParameter().getCustomParam("multiSelect"));
        assertFalse(Host.current().isVisible("f7selectedlistap"));
        Host.run("close");
        Host.run("click btnrefresh");
        assertEquals("finvorgid=ORG02,fwarehouseid=-1,fmaterialid=-1", filters(IdsServer.lastRequest(ANA + "trend/year")));
        assertEquals("ids_model_analysis", view.getEntityId());
    }

    @Test
    public void typedCodesAndTypeAhead() {
        openOnline("ids_model_analysis");
        List<String> screen = Host.run("lookup predimenttype_fmaterialid 机");
        // Type-ahead asks the server for at most 10 values. For the character 机 it gets two
        // matches back, which it hands to setLookUpListValue.
        assertEquals(10, IdsServer.lastRequest(ANA + "filteritem/value/level").getIntValue("limit"));
        assertTrue(screen.toString(), screen.toString().contains("setLookUpListValue") && screen.toString().contains("size=2"));
        Host.run("lookup predimenttype_finvorgid");
        // Codes typed as a semicolon-separated list are resolved to two org values, and the
        // refresh sends both in one filter item.
        screen = Host.run("number predimenttype_finvorgid ORG01;ORG02");
        assertTrue(screen.toString(), screen.contains(
                "[ids_model_analysis] field predimenttype_finvorgid.v = [[[ORG01, 华东销售公司, 华东销售公司], [ORG02, 华南销售公司, 华南销售公司]]]"));
        Host.run("click btnrefresh");
        assertEquals("finvorgid=ORG01,ORG02,fwarehouseid=-1,fmaterialid=-1", filters(IdsServer.lastRequest(ANA + "trend/year")));
    }
}
