/*
 * Drives the material sale analysis page and the sale contribution page through Host, then checks
 * label text, control state and chart data against the request bodies IdsServer recorded under the
 * materialsale proxy path. Every test starts from setUp, which resets Host and then seeds the
 * base, forecast and product analysis data, so the expected totals come from those three files.
 * Tests act on a page with Host.run commands such as set, click and rows. They then compare the
 * last body sent to an endpoint, or the number of requests made, which shows whether an action
 * queried again.
 */
package kd.ai.ids.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.ai.ids.plugin.Screens.chartData;
import static kd.ai.ids.plugin.Screens.text;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;

/**
 * The product analysis: product sales (summary labels and sankey) and the sales
 * contribution (circle pack). The pages check no gate of their own.
 */
public class ProductAnalysisTest {

    /**
     * Prefix of every endpoint the tests inspect; an endpoint name such as ana,
     * filteritem/value/level or contribute/ana is appended to it when reading IdsServer requests.
     */
    private static final String SALE = "/ids/clientproxy/materialsale/";

    @Before
    public void setUp() {
        // Resetting before seeding keeps data and recorded requests from an earlier test out of
        // the request counts and totals checked here.
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
        Host.seed("stubs/data/productanalysis.json");
    }

    /** The value, unit and percent labels of a level (2 to 4). */
    private static String summary(FormView view, int level) {
        // Joins the three labels with single spaces, using keys built from labelapdim, the level
        // and a suffix; level 2 of the default query reads 74.30 万元 100.00%.
        return text(view, "labelapdim" + level + "value") + " " + text(view, "labelapdim" + level + "valueunit") + " "
                + text(view, "labelapdim" + level + "percent");
    }

    @Test
    public void productSalesAnalysis() {
        // Opening with an empty parameter map already sends the first ana query, so lastRequest
        // can be read without any click.
        FormView view = Host.open("ids_material_sale_ana", Collections.<String, Object>emptyMap());
        assertEquals("[MS01=组织-物料-客户分析, MS02=组织-品牌-物料分析]", String.valueOf(view.getControl("comboscheme").state("items")));
        assertEquals("MS01", view.getModel().getValue("comboscheme"));
        assertEquals("[ORG01=华东销售公司, ORG02=华南销售公司]", String.valueOf(view.getControl("mulcombofdim1level").state("items")));
        // The default time type m1 in the opening query is also what resetRestoresTheDefaults
        // expects after btnreset.
        assertEquals("m1", IdsServer.lastRequest(SALE + "ana").getString("timeType"));
        // last month: 743,000 sold, all of it by the top 10 materials
        assertEquals("74.30 万元 100.00%", summary(view, 2));
        // Only the first link is checked; its source and target each join a field name and a value
        // with a slash, here from organisation ORG01 to material M001 with 390000.
        JSONObject link = chartData(view, "customcontrolapsankey").getJSONArray("links").getJSONObject(0);
        assertEquals("finvorgid/ORG01 -> fmaterialid/M001: 390000",
                link.getString("source") + " -> " + link.getString("target") + ": " + link.getString("value"));
        // Under scheme MS01 the filter panel container holds only the material panel.
        assertEquals("[predimenttype_fmaterialid_panel]", String.valueOf(view.getControl("flexpanelap9").state("items")));
    }

    @Test
    public void queryAgainWithFilters() {
        FormView view = Host.open("ids_material_sale_ana", Collections.<String, Object>emptyMap());
        // The first-level filter is set before the second-level picker opens, so the picker's
        // value request already carries ORG01.
        Host.run("set mulcombofdim1level ORG01");
        Host.run("set comboftimetype m6");
        Host.run("click predimenttype_fmaterialid");
        // the second-level values offered are those under the chosen first-level groups
        assertEquals("[\"ORG01\"]", IdsServer.lastRequest(SALE + "filteritem/value/level").getString("dim1levelList"));
        // Row 0 is picked; the first btnok confirms the picker, and the second btnok runs the
        // query that sends the ana body checked below.
        Host.run("rows billlistap 0");
        Host.run("click btnok");
        Host.run("click btnok");
        JSONObject body = IdsServer.lastRequest(SALE + "ana");
        assertEquals("[\"ORG01\"]", body.getString("dim1levelList"));
        assertEquals("[\"M001\"]", body.getString("dim2levelList"));
        assertEquals("m6", body.getString("timeType"));
        // six months of ORG01: 1,000,000 sold, 670,000 of them phones
        assertEquals("67.00 万元 67.00%", summary(view, 2));
    }

    @Test
    public void moreThanTenSecondLevelItemsAreRefused() {
        Host.open("ids_material_sale_ana", Collections.<String, Object>emptyMap());
        // Scheme MS02 puts brand at the second level, so the brand picker is the one opened.
        Host.run("set comboscheme MS02");
        Host.run("click predimenttype_fbrand");
        // Eleven rows, indices 0 to 10, one more than the limit of ten.
        Host.run("rows billlistap 0 1 2 3 4 5 6 7 8 9 10");
        Host.run("click btnok");
        // Counting before the refused confirm lets the test show that no ana request follows the
        // tip.
        int asked = IdsServer.requests(SALE + "ana").size();
        // Host.run returns the screen output of the command, which carries the tip raised by the
        // main page.
        assertTrue(Host.run("click btnok").contains("[ids_material_sale_ana] tip: 品牌：最多支持选择10个"));
        assertEquals(asked, IdsServer.requests(SALE + "ana").size());
    }

    @Test
    public void switchScheme() {
        FormView view = Host.open("ids_material_sale_ana", Collections.<String, Object>emptyMap());
        // The count is taken before the scheme changes so the final check can show that the switch
        // sends no ana query.
        int asked = IdsServer.requests(SALE + "ana").size();
        Host.run("set comboscheme MS02");
        assertEquals("品牌", text(view, "labelapdim2level"));
        assertEquals("物料", text(view, "labelapdim3level"));
        assertEquals("销售组织", text(view, "labelaporg"));
        assertEquals("[predimenttype_fbrand_panel]", String.valueOf(view.getControl("flexpanelap9").state("items")));
        // Switching to MS02 reloads the first-level list for the new scheme and relabels the
        // levels and the organisation label.
        assertEquals("MS02", IdsServer.lastRequest(SALE + "dim1level/list").getString("schemeNumber"));
        // the chart waits for 确定
        assertEquals(asked, IdsServer.requests(SALE + "ana").size());
    }

    @Test
    public void resetRestoresTheDefaults() {
        FormView view = Host.open("ids_material_sale_ana", Collections.<String, Object>emptyMap());
        Host.run("set comboscheme MS02");
        Host.run("set mulcombofdim1level ORG02");
        Host.run("set comboftimetype m6");
        // Reset queries again, so the last ana body is the one sent after the reset.
        Host.run("click btnreset");
        assertEquals("MS01", view.getModel().getValue("comboscheme"));
        assertEquals("[predimenttype_fmaterialid_panel]", String.valueOf(view.getControl("flexpanelap9").state("items")));
        JSONObject body = IdsServer.lastRequest(SALE + "ana");
        assertEquals("MS01", body.getString("schemeNumber"));
        assertEquals("m1", body.getString("timeType"));
        // After reset the body has no dim1levelList key at all, rather than an empty list.
        assertEquals(null, body.get("dim1levelList"));
        assertEquals("74.30 万元 100.00%", summary(view, 2));
    }

    @Test
    public void salesContribution() {
        // Opening the contribution page sends a contribute/ana query with scheme SC01.
        FormView view = Host.open("ids_sale_contribute_ana", Collections.<String, Object>emptyMap());
        assertEquals("SC01", IdsServer.lastRequest(SALE + "contribute/ana").getString("schemeNumber"));
        JSONObject pack = chartData(view, "ids_sale_circle_pack");
        // The root value 743000 equals the product sales total for m1 over the same seed data.
        assertEquals(743000, pack.getIntValue("value"));
        assertEquals("重点客户", pack.getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals("65.68%", pack.getJSONArray("children").getJSONObject(0).getString("percent"));
        Host.run("set comboscheme SC02");
        Host.run("set comboftimetype m6");
        // Neither the scheme nor the time type is queried until btnok; the pack is then read
        // again.
        Host.run("click btnok");
        pack = chartData(view, "ids_sale_circle_pack");
        assertEquals("m6", IdsServer.lastRequest(SALE + "contribute/ana").getString("timeType"));
        assertEquals("智能手机", pack.getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals(1323000, pack.getIntValue("value"));
        // Reset sends SC01 again and restores m1 and the 743000 total.
        Host.run("click btnreset");
        assertEquals("SC01", IdsServer.lastRequest(SALE + "contribute/ana").getString("schemeNumber"));
        assertEquals("m1", view.getModel().getValue("comboftimetype"));
        assertEquals(743000, chartData(view, "ids_sale_circle_pack").getIntValue("value"));
    }
}
