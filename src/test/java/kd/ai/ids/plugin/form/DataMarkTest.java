/*
 * Drives the outlier-tag base data, the mark dialog, the data-mark page and one forecast object's
 * mark detail through scripted Host commands. It then checks the rendered controls, the Store
 * records and the requests and tables kept by IdsServer. Each test starts from the same three seed
 * files, so row indices such as "select 8 9" and entry ids such as E1003 refer to that seed data.
 * Host.run returns the screen lines a command produced, and the assertions search them for tips
 * and success messages. Host.current picks up the form a command has just opened, such as a new
 * bill or a dialog.
 */
package kd.ai.ids.plugin.form;

import static kd.ai.ids.plugin.Screens.openOnline;
import static kd.ai.ids.plugin.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.IdsServer;
import standin.Screen;
import standin.Store;

/**
 * Data marks and outlier tags: the tag base data, the mark dialog, the data-mark page (behind the
 * sales-forecast app's online gate) and the mark detail of one forecast object.
 */
public class DataMarkTest {

    /**
     * Entity id of the tag base data, used both as the list and bill form id and as the Store
     * entity queried directly by tag().
     */
    private static final String TAG = "ids_mark_outlier_tag";
    /**
     * Forecast object whose dimension codes are joined by '->'; the detail tests open the mark
     * detail page for this object.
     */
    private static final String CODE = "ORG01->WH01->M001";
    private static final String PAGE = "ids_data_mark";

    /**
     * Resets before seeding so every test starts from the same tags, marks and forecast data,
     * since the tests change Store records and IdsServer tables.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("stubs/data/forecast.json");
        Host.seed("stubs/data/datamark.json");
    }

    /**
     * Reads a tag straight from Store by its number, bypassing the forms; returns null when
     * nothing matches, which the deletion tests rely on, and otherwise the first match.
     */
    private static DynamicObject tag(String number) {
        List<DynamicObject> found = Store.query(TAG, new QFilter("number", "=", number).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The server's marks of a forecast object. */
    private static List<JSONObject> marks(String code) {
        // Filters the server's marks table by object code; an empty list means the object has no
        // mark left.
        return IdsServer.where("marks", "fpredimentypeCode", code);
    }

    /**
     * Opens the mark detail for CODE with the code and its '->' joined display name as custom
     * params.
     */
    private static FormView openDetail() {
        Map<String, Object> params = new HashMap<>();
        params.put("fpredimentypeCode", CODE);
        params.put("fpredimentypeCodeName", "华东销售公司->上海仓->智能手机");
        return Host.open("ids_outlier_mark_detail", params);
    }

    /** The detail page's bill grid for February 2024 (entries E1003, E1004; E1003 is marked). */
    private static FormView openDetailBills() {
        // The bill tab is selected first, then the chart's refreshBillList event loads February;
        // the row-count check guards later index-based assertions that take row 0 as E1003 and row
        // 1 as E1004.
        FormView view = openDetail();
        Host.run("tab tabap tabbill");
        Host.run("custom ai_ids_error_mark_line refreshBillList {'fstartdate':'2024-02-01','fenddate':'2024-02-29'}");
        assertEquals(2, view.getModel().getEntryRowCount("billentryentity"));
        return view;
    }

    // ---- tags

    @Test
    public void createTag() {
        // Opens the tag list and runs the new operation; the new bill becomes the current form.
        Host.run("list " + TAG);
        Host.run("op new");
        FormView bill = Host.current();
        Host.run("set type bill");
        // Choosing the type fills in a number of the form tag-<type>-<13 digits>, the same shape
        // as the seeded tag-bill-1700000000000.
        assertTrue(bill.getModel().getValue("number").toString().matches("tag-bill-\\d{13}"));
        Host.run("set name 季末冲量");
        // savetag is the page's own save operation; success is found in the joined screen text
        // rather than as an exact line.
        List<String> screen = Host.run("op savetag");
        assertTrue(screen.toString(), Screen.text(screen).contains("saved"));
        // Re-reads the tag from Store by its generated number, so the check covers the stored
        // record and not just the form.
        DynamicObject saved = tag(bill.getModel().getValue("number").toString());
        assertEquals("季末冲量", saved.getString("name"));
        assertEquals("bill", saved.getString("type"));
    }

    @Test
    public void editEnabledOrUsedTagIsRefused() {
        // Seed tag 105 is enabled, so saving it is refused with the enabled-tag tip.
        Host.run("bill " + TAG + " 105");
        assertTrue(Host.run("op savetag").contains("[" + TAG + "] tip: 数据标签已被启用，不允许编辑"));
        Host.run("close");
        // a disabled tag that a mark uses opens read-only
        IdsServer.where("marks", "id", 1).get(0).put("ftag", "tag-bill-return");
        // The preceding line points mark 1 at tag-bill-return, so tag 103 is now in use: it opens
        // with the in-use tip and its name field and save button disabled.
        List<String> screen = Host.run("bill " + TAG + " 103");
        assertTrue(screen.contains("[" + TAG + "] tip: 数据标签已被使用，不允许编辑"));
        assertFalse(Host.current().isEnabled("name"));
        assertFalse(Host.current().isEnabled("btnsave"));
        // Even after a name is set through the command, savetag still refuses, and the stored name
        // stays 退货冲销.
        Host.run("set name 退货");
        assertTrue(Host.run("op savetag").contains("[" + TAG + "] tip: 数据标签已被使用，不允许编辑"));
        assertEquals("退货冲销", tag("tag-bill-return").getString("name"));
    }

    @Test
    public void enableTags() {
        Host.run("list " + TAG);
        // Rows 8 and 9 are the two tags checked below; a status of "1" is what enabling stores.
        Host.run("select 8 9");
        assertTrue(Host.run("op enable").contains("[" + TAG + "] success: 操作成功"));
        assertEquals("1", tag("tag-bill-1700000000000").getString("status"));
        assertEquals("1", tag("tag-fmaterialid-1700000000001").getString("status"));
    }

    @Test
    public void disableTagsUnlessUsed() {
        Host.run("list " + TAG);
        // Row 0 is tag-bill-promotion, which a mark uses, so the whole batch is refused: row 4,
        // tag-fmaterialid-stockout, keeps status 1 instead of being disabled on its own.
        Host.run("select 0 1 4");
        assertTrue(Host.run("op disable").contains("[" + TAG + "] tip: tag-bill-promotion已被使用，不允许禁用"));
        assertEquals("1", tag("tag-fmaterialid-stockout").getString("status"));
        // Without the used tag, rows 1 and 4 (tag-bill-bulk and tag-fmaterialid-stockout) are
        // disabled and get status "0".
        Host.run("select 1 4");
        assertTrue(Host.run("op disable").contains("[" + TAG + "] success: 操作成功"));
        assertEquals("0", tag("tag-bill-bulk").getString("status"));
        assertEquals("0", tag("tag-fmaterialid-stockout").getString("status"));
    }

    @Test
    public void deleteTagsAfterConfirming() {
        Host.run("list " + TAG);
        Host.run("select 2 8");
        // Row 2 is tag-bill-return, which is refused as enabled or preset, so nothing is deleted.
        assertTrue(Host.run("op deletetag").contains("[" + TAG + "] tip: tag-bill-return已启用或为预置数据，不允许删除"));
        Host.run("select 8 9");
        // Deletion first asks for confirmation; the tag still exists until the answer yes is
        // given.
        assertTrue(Screen.text(Host.run("op deletetag")).contains("confirm: 删除选中的记录后将无法恢复"));
        assertNotNull(tag("tag-bill-1700000000000"));
        assertTrue(Host.run("answer yes").contains("[" + TAG + "] success: 操作成功"));
        assertNull(tag("tag-bill-1700000000000"));
        assertNull(tag("tag-fmaterialid-1700000000001"));
        // The seed holds ten tags (rows 0 to 9), so deleting two leaves 8.
        assertEquals(8, Store.query(TAG, null).size());
    }

    // ---- the mark dialog

    private static FormView openDialog(Map<String, Object> params) {
        // Changes the caller's map in place, adding subServiceId S1 before opening the dialog.
        params.put("subServiceId", "S1");
        return Host.open("ids_mark_outlier_tag_dlg", params);
    }

    @Test
    public void markDialogReturnsTheChoice() {
        Map<String, Object> params = new HashMap<>();
        params.put("fmarktype", "item");
        FormView dlg = openDialog(params);
        Control tags = dlg.getControl("flexpanelaptag");
        // For an item mark the tag radio group starts with just tag-finvorgid-reorg.
        assertEquals(Collections.singletonList("tag-finvorgid-reorg"), tags.state("items"));
        // With neither a tag nor a remark chosen, OK is refused.
        assertTrue(Host.run("click btnok").contains("[ids_mark_outlier_tag_dlg] tip: 标签与备注至少选择一项进行填写"));
        Host.run("set tagtype fmaterialid");
        // Changing tagtype reloads the radio items with that type's tags, here the two fmaterialid
        // tags.
        assertEquals("[tag-fmaterialid-newlaunch, tag-fmaterialid-stockout]", String.valueOf(tags.state("items")));
        Host.run("set radiogrouptag tag-fmaterialid-stockout");
        Host.run("set customtag 仓库断货");
        // Item marks also need an affected date range.
        assertTrue(Host.run("click btnok").contains("[ids_mark_outlier_tag_dlg] tip: 影响日期范围不能为空"));
        Host.run("set daterange_startdate 2024-02-01");
        Host.run("set daterange_enddate 2099-01-01");
        // An end date later than today is refused.
        assertTrue(Host.run("click btnok").contains("[ids_mark_outlier_tag_dlg] tip: 结束日期不能晚于当前日期"));
        Host.run("set daterange_enddate 2024-02-20");
        // On OK the dialog closes and returns a JSON payload; the test checks fragments of its
        // text: tag number, the tag name 缺货 taken from the tag, both dates, the remark and the
        // mark type.
        String closed = Screen.text(Host.run("click btnok"));
        assertTrue(closed, dlg.isClosed());
        assertTrue(closed, closed.contains("\"ftag\":\"tag-fmaterialid-stockout\"") && closed.contains("\"ftagname\":\"缺货\"")
                && closed.contains("\"fstartdate\":\"2024-02-01\"") && closed.contains("\"fenddate\":\"2024-02-20\"")
                && closed.contains("\"fcustomTag\":\"仓库断货\"") && closed.contains("\"fmarktype\":\"item\""));
    }

    @Test
    public void markDialogRefusesDeletedOrDisabledTag() {
        Map<String, Object> params = new HashMap<>();
        params.put("fmarktype", "bill");
        FormView dlg = openDialog(params);
        // Bill marks carry no date range, so the range control is hidden.
        assertFalse(dlg.isVisible("daterange"));
        Host.run("set radiogrouptag tag-bill-bulk");
        DynamicObject bulk = tag("tag-bill-bulk");
        // The tag is disabled in Store after it was chosen, so the check at OK reads the tag's
        // current status, not its status when the dialog loaded.
        bulk.set("status", "0");
        Store.save(bulk);
        assertTrue(Host.run("click btnok").contains("[ids_mark_outlier_tag_dlg] tip: 数据标签【tag-bill-bulk】已被禁用，保存失败"));
        Host.run("close");
        // A fresh dialog for the deleted-tag case; params already holds subServiceId from the
        // first call.
        dlg = openDialog(params);
        Host.run("set radiogrouptag tag-bill-promotion");
        Store.delete(TAG, new QFilter("number", "=", "tag-bill-promotion").toArray());
        assertTrue(Host.run("click btnok").contains("[ids_mark_outlier_tag_dlg] tip: 数据标签【tag-bill-promotion】已被删除，保存失败"));
        // A refused save leaves the dialog open.
        assertFalse(dlg.isClosed());
    }

    @Test
    public void markDialogPreselectsTheEarlierMark() {
        Map<String, Object> params = new HashMap<>();
        params.put("fmarktype", "bill");
        params.put("isMark", 1);
        params.put("ftag", "tag-bill-return");
        // The stored remark ends in a comma; the dialog shows 退货 without it.
        params.put("fcustomTag", "退货,");
        FormView dlg = openDialog(params);
        // Host.open returns only the form, so Screen.take gathers the lines produced while it
        // opened.
        List<String> screen = Screen.take();
        assertEquals("tag-bill-return", dlg.getModel().getValue("radiogrouptag"));
        assertEquals("退货", dlg.getModel().getValue("customtag"));
        // tag-bill-return is disabled in the seed: it is still preselected, but a tip says it
        // cannot be shown normally.
        assertTrue(screen.toString(), screen.contains("[ids_mark_outlier_tag_dlg] tip: 数据标签【tag-bill-return】已被禁用，不能正常回显"));
    }

    // ---- the data-mark page

    @Test
    public void dataMarkPageNeedsTheAppOnline() {
        // Opened with plain Host.open, without openOnline, the page is refused: null comes back
        // and a did-not-open line appears.
        assertNull(Host.open("ids_data_mark", Collections.emptyMap()));
        assertTrue(Screen.take().contains("form ids_data_mark did not open"));
    }

    @Test
    public void browseForecastObjects() {
        // openOnline, from Screens, opens the page with the app online; the list shows the four
        // seeded objects.
        FormView view = openOnline(PAGE);
        BillList list = view.getControl("billlistapitemdatamark");
        assertEquals(4, list.state("count"));
        assertEquals("1005", rows(list).get(0).get("fqty"));
        // Row 0 is marked, so its operation column offers enterandmark; unmarked row 2 offers
        // datamark instead.
        assertEquals("1", rows(list).get(0).get("ismark"));
        assertEquals("[enterandmark]", String.valueOf(rows(list).get(0).get("listopcolumnmark")));
        assertEquals("0", rows(list).get(2).get("ismark"));
        assertEquals("[datamark]", String.valueOf(rows(list).get(2).get("listopcolumnmark")));
        // filter: org ORG01 and material M001 (type-ahead, then the codes), in January 2024
        Host.run("lookup predimenttype_finvorgid ORG");
        Host.run("number predimenttype_finvorgid ORG01");
        Host.run("lookup predimenttype_fmaterialid 手机");
        Host.run("number predimenttype_fmaterialid M001");
        Host.run("set daterangeedittime_startdate 2024-01-01");
        Host.run("set daterangeedittime_enddate 2024-01-31");
        Host.run("click btnrefresh");
        assertEquals(1, list.state("count"));
        assertEquals(CODE, rows(list).get(0).get("fpredimentypecode"));
        assertEquals("200", rows(list).get(0).get("fqty"));
        // get(3) takes the fourth request to the detail list endpoint in this test; its first
        // filter item carries the org code and endTime the range end.
        JSONObject sent = IdsServer.requests("/ids/clientproxy/datamark/detail/list").get(3);
        assertEquals("ORG01", sent.getJSONArray("filterItemValuesDTOList").getJSONObject(0).getString("values"));
        assertEquals("2024-01-31", sent.getString("endTime"));
        // reset, then page 2 of 3 rows
        Host.run("click btnreset");
        // Page 2 with 3 rows per page holds only the fourth object, while count stays the total of
        // 4.
        Host.run("pager billlistapitemdatamark 2 3");
        assertEquals(4, list.state("count"));
        assertEquals("ORG02->WH03->M003", rows(list).get(0).get("fpredimentypecode"));
    }

    @Test
    public void batchMarkSelectedItems() {
        FormView view = openOnline(PAGE);
        BillList list = view.getControl("billlistapitemdatamark");
        // Selects rows 2 and 3, the two unmarked objects, then opens the batch mark dialog from
        // the toolbar.
        Host.run("rows billlistapitemdatamark 2 3");
        Host.run("item toolbarap baritemapitembatchmark");
        assertEquals("ids_mark_outlier_tag_dlg", Host.current().getEntityId());
        Host.run("set tagtype fother");
        Host.run("set radiogrouptag tag-fother-holiday");
        Host.run("set daterange_startdate 2024-01-01");
        Host.run("set daterange_enddate 2024-01-31");
        List<String> screen = Host.run("click btnok");
        assertTrue(screen.toString(), screen.contains("[ids_data_mark] success: 保存成功"));
        // Each selected object gets its own item mark with the holiday tag and the chosen end
        // date.
        for (String code : new String[]{"ORG02->WH03->M001", "ORG02->WH03->M003"}) {
            JSONObject mark = marks(code).get(0);
            assertEquals("item", mark.getString("fmarktype"));
            assertEquals("tag-fother-holiday", mark.getString("ftag"));
            assertEquals("2024-01-31", mark.getString("fendDate"));
        }
        // The list's mark flags are refreshed in place, without reopening the page.
        assertEquals("1", rows(list).get(2).get("ismark"));
        assertEquals("1", rows(list).get(3).get("ismark"));
        // One 保存标注 operation log per object, so 2 in all.
        assertEquals(2, Store.query("bos_log_operation", new QFilter("opname", "=", "保存标注").toArray()).size());
    }

    @Test
    public void openMarkDetailOfARow() {
        // online before the app home opens: the core keeps the subscription it reads for 60 seconds
        IdsServer.activate("T1", "app_ssf");
        IdsServer.grantPermission("T1");
        Host.open("ids_apphome", Collections.emptyMap());
        FormView view = openOnline(PAGE);
        BillList list = view.getControl("billlistapitemdatamark");
        // The datamark operation on row 2 opens the detail with the page id set to the object code
        // plus "root", a caption built from the material name and the path shown with '>'.
        list.clickOperation(2, "datamark");
        FormView detail = Host.current();
        assertEquals("ids_outlier_mark_detail", detail.getEntityId());
        assertEquals("ORG02->WH03->M001root", detail.getPageId());
        assertEquals("标注详情-智能手机", detail.getFormShowParameter().getCaption());
        assertEquals("华南销售公司>广州仓>智能手机", detail.getControl("predimentypecodename").state("text"));
        Screen.take();
        // A second click on the same row finds the open page by that id and activates it instead
        // of opening another, so the trend endpoint is called only once.
        list.clickOperation(2, "datamark");
        List<String> screen = Screen.take();
        assertTrue(screen.toString(), screen.contains("[ids_outlier_mark_detail] activated"));
        assertEquals(1, IdsServer.requests("/ids/clientproxy/outlier/sale/trend").size());
    }

    @Test
    public void analysisTab() {
        FormView view = openOnline(PAGE);
        Host.run("tab tabap tabpage_analysis");
        // Two objects are marked, two unmarked, and one bill is marked.
        assertEquals("2", view.getControl("markedobjcount").state("text"));
        assertEquals("2", view.getControl("unmarkobjcount").state("text"));
        assertEquals("1", view.getControl("markedbillcount").state("text"));
        // marked objects' error: (18.6 + 15.2) / 2 before, (12.4 + 13.0) / 2 after
        assertEquals("16", view.getControl("beforemarkerror").state("text"));
        assertEquals(".9%", view.getControl("beforemarkerrorpercent").state("text"));
        // 25.4 / 2 = 12.7 likewise shows as 12 and .7%.
        assertEquals("12", view.getControl("aftermarkerror").state("text"));
        assertEquals(".7%", view.getControl("aftermarkerrorpercent").state("text"));
        // The change is 16.9 - 12.7 = 4.2, rounded to one decimal before the comparison.
        assertEquals("4.2", ((BigDecimal) view.getModel().getValue("decimalchangeerror")).setScale(1, RoundingMode.HALF_UP).toString());
        // On this tab the list holds only the 2 marked objects.
        assertEquals(2, ((BillList) view.getControl("billlistapitemdatamark")).state("count"));
        // markanalysis on row 0 fills the analysis chart; for 2024-02, qty 695 = 600 marked + 95
        // unmarked.
        Host.run("opcol billlistapitemdatamark 0 markanalysis");
        String chart = Screen.text(view.getControl("ai_ids_data_mark_analysis").state("data"));
        assertTrue(chart, chart.contains("{\"period\":\"2024-02\",\"unmarkedQty\":95,\"qty\":695,\"markedQty\":600}"));
        String influence = Screen.text(view.getControl("ai_ids_dm_tag_influence").state("data"));
        // The share matches 600 / 1005 (row 0's total quantity) × 100 = 59.70, given to two
        // decimals.
        assertTrue(influence, influence.contains("\"markedQty\":600,\"share\":59.70"));
        // The analysis sits in a floating layer that vectorapclose hides.
        assertTrue(view.isVisible("flexlayer"));
        Host.run("click vectorapclose");
        assertFalse(view.isVisible("flexlayer"));
    }

    @Test
    public void historyTabEditsAndDeletesBillMarks() {
        // Adds a bill mark for ORG02->WH03->M003 straight to the server table; it is that object's
        // only mark, so the object has none once it is deleted.
        IdsServer.table("marks").add(JSONObject.parseObject("{\"id\": 9, \"subServiceId\": \"S1\", \"fpredimentypeCode\": \"ORG02->WH03->M003\","
                + " \"fmarktype\": \"bill\", \"fentryid\": \"E4001\", \"ftag\": \"tag-bill-bulk\", \"ftagtype\": \"bill\"}"));
        FormView view = openOnline(PAGE);
        Host.run("tab tabap tabpage_history");
        assertEquals(2, view.getModel().getEntryRowCount("billentryentity"));
        // The history tab lists bill marks: the added E4001 at row 0 and seeded mark 1, entry
        // E1003, at row 1.
        assertEquals("E1003", view.getModel().getValue("fentryid", 1));
        // Editing a grid cell saves at once; the set command takes the row index last.
        assertTrue(Host.run("set customtag 春节大促-复核 1").contains("[ids_data_mark] success: 保存成功"));
        assertEquals("春节大促-复核", IdsServer.where("marks", "id", 1).get(0).getString("fcustomTag"));
        // clearing both the tag and the remark removes the mark and its row
        Host.run("set customtag null 1");
        Host.run("set tag null 1");
        // Once both fields are empty, the mark is deleted on the server and its row removed from
        // the grid.
        assertTrue(IdsServer.where("marks", "id", 1).isEmpty());
        assertEquals(1, view.getModel().getEntryRowCount("billentryentity"));
        Host.run("rows billentryentity 0");
        // Deleting by button asks for confirmation; after yes the added mark is gone and the grid
        // is empty.
        Host.run("click btndelmarkbill");
        List<String> screen = Host.run("answer yes");
        assertTrue(screen.toString(), screen.contains("[ids_data_mark] success: 删除成功"));
        assertTrue(marks("ORG02->WH03->M003").isEmpty());
        assertEquals(0, view.getModel().getEntryRowCount("billentryentity"));
    }

    @Test
    public void filterPanelFoldsAndExpands() {
        FormView view = openOnline(PAGE);
        // The filter panel starts folded.
        assertFalse(view.isVisible("flexfilter"));
        Host.run("click btnfilter");
        assertTrue(view.isVisible("flexfilter"));
        // While the panel is open, the toggle icon shows the fold glyph.
        assertEquals("kdfont kdfont-shouqi7", view.getControl("vectorfilter").state("fontClass"));
        // the state is kept for the next page
        assertTrue(openOnline(PAGE).isVisible("flexfilter"));
        // Clicking the icon on the newly opened page folds the panel again.
        Host.run("click vectorfilter");
        assertFalse(Host.current().isVisible("flexfilter"));
    }

    // ---- the mark detail of one forecast object

    @Test
    public void salesTrendWithMarks() {
        FormView view = openDetail();
        // The '->' separators of the name param are shown as '>'.
        assertEquals("华东销售公司>上海仓>智能手机", view.getControl("predimentypecodename").state("text"));
        String chart = Screen.text(view.getControl("ai_ids_error_mark_line").state("data"));
        // The trend chart carries five quantities with their dates, the marked entry E1003 with
        // its business date, and a uniqueCode ending in _item on the default tab.
        assertTrue(chart, chart.contains("\"qty\":[120,80,600,95,110]") && chart.contains("\"dates\":[\"2024-01-05\""));
        assertTrue(chart, chart.contains("\"fentryid\":\"E1003\"") && chart.contains("\"fbizdate\":\"2024-02-08\""));
        assertTrue(chart, chart.contains("uniqueCode=" + CODE + "_item"));
    }

    @Test
    public void billEntriesByDateRange() {
        FormView view = openDetail();
        Host.run("tab tabap tabbill");
        // On the bill tab the uniqueCode suffix becomes bill; the regex keeps the word after the
        // last underscore before a comma.
        assertEquals("bill", Screen.text(view.getControl("ai_ids_error_mark_line").state("data")).replaceAll(".*uniqueCode=[^,]*_(\\w+).*", "$1"));
        Host.run("set daterange_startdate 2024-01-01");
        // 1 January to 28 February spans more than 31 days, so the range is refused as soon as the
        // end is set.
        assertTrue(Host.run("set daterange_enddate 2024-02-28").contains("[ids_outlier_mark_detail] tip: [2024-01-01 ~ 2024-02-28]日期范围不能超过31天"));
        // Moving the start to 1 February gives a 28-day range and loads the two February entries,
        // E1003 first, with its tag and remark.
        Host.run("set daterange_startdate 2024-02-01");
        assertEquals(2, view.getModel().getEntryRowCount("billentryentity"));
        assertEquals("E1003", view.getModel().getValue("fentryid", 0));
        assertEquals("tag-bill-promotion", view.getModel().getValue("tag", 0));
        assertEquals("春节大促", view.getModel().getValue("customtag", 0));
        // The markentry list box keeps only marked entries, so only E1003 remains, and the mark
        // delete button appears.
        Host.run("listbox listboxoutlier markentry");
        assertEquals(1, view.getModel().getEntryRowCount("billentryentity"));
        assertTrue(view.isVisible("baritemdelmark"));
        // The request carries the list type and the end date kept from the range.
        JSONObject sent = IdsServer.lastRequest("/ids/clientproxy/outlier/bill/entry");
        assertEquals("markentry", sent.getString("listType"));
        assertEquals("2024-02-28", sent.getString("fendDate"));
    }

    @Test
    public void editingACellSavesTheMark() {
        FormView view = openDetailBills();
        // The cell is selected before it is set; setting row 1, E1004, creates its mark with the
        // tag name filled in from the tag.
        Host.run("cell billentryentity tag 1");
        List<String> screen = Host.run("set tag tag-bill-bulk 1");
        assertTrue(screen.toString(), screen.contains("[ids_outlier_mark_detail] success: 保存成功"));
        JSONObject mark = IdsServer.one("marks", "fentryid", "E1004");
        assertEquals("tag-bill-bulk", mark.getString("ftag"));
        assertEquals("大客户集采", mark.getString("ftagname"));
        // clearing both the tag and the remark removes the mark
        Host.run("cell billentryentity customtag 0");
        Host.run("set customtag null 0");
        Host.run("set tag null 0");
        assertNull(IdsServer.one("marks", "fentryid", "E1003"));
        assertEquals(2, view.getModel().getEntryRowCount("billentryentity"));
        assertNull(view.getModel().getValue("tag", 0));
    }

    @Test
    public void batchFillAColumn() {
        openDetailBills();
        // With row 0's remark cell focused, batch fill copies 春节大促 to the other row, which saves a
        // new mark for E1004 under CODE and writes one operation log.
        Host.run("cell billentryentity customtag 0");
        Host.run("click baritembatchfill");
        JSONObject filled = IdsServer.one("marks", "fentryid", "E1004");
        assertEquals("春节大促", filled.getString("fcustomTag"));
        assertEquals(CODE, filled.getString("fpredimentypeCode"));
        assertEquals(1, Store.query("bos_log_operation", new QFilter("opname", "=", "保存标注").toArray()).size());
    }

    @Test
    public void batchMarkSelectedBills() {
        FormView view = openDetailBills();
        // one marked row: the dialog shows its tag and remark again
        Host.run("rows billentryentity 0");
        Host.run("click baritembatchmark");
        FormView dlg = Host.current();
        assertEquals("tag-bill-promotion", dlg.getModel().getValue("radiogrouptag"));
        assertEquals("春节大促", dlg.getModel().getValue("customtag"));
        Host.run("close");
        // With both rows selected, marked E1003 and unmarked E1004 both get tag-bill-bulk, and the
        // grid is updated too.
        Host.run("rows billentryentity 0 1");
        Host.run("click baritembatchmark");
        Host.run("set radiogrouptag tag-bill-bulk");
        assertTrue(Host.run("click btnok").contains("[ids_outlier_mark_detail] success: 保存成功"));
        assertEquals("tag-bill-bulk", IdsServer.one("marks", "fentryid", "E1003").getString("ftag"));
        assertEquals("tag-bill-bulk", IdsServer.one("marks", "fentryid", "E1004").getString("ftag"));
        assertEquals("tag-bill-bulk", view.getModel().getValue("tag", 1));
    }

    @Test
    public void deleteBillMarks() {
        FormView view = openDetailBills();
        // markentry shows only E1003, so row 0 is its mark; this delete asks for no confirmation,
        // leaves the filtered grid empty and is logged as 删除标注.
        Host.run("listbox listboxoutlier markentry");
        Host.run("rows billentryentity 0");
        assertTrue(Host.run("click baritemdelmark").contains("[ids_outlier_mark_detail] success: 删除成功"));
        assertNull(IdsServer.one("marks", "fentryid", "E1003"));
        assertEquals(0, view.getModel().getEntryRowCount("billentryentity"));
        assertEquals(1, Store.query("bos_log_operation", new QFilter("opname", "=", "删除标注").toArray()).size());
    }

    @Test
    public void addAndDeleteItemMarks() {
        FormView view = openDetail();
        // No item marks are seeded for CODE.
        assertEquals(0, view.getModel().getEntryRowCount("itementryentity"));
        // btnitemadd opens the mark dialog for an item mark with a date range and an fweight
        // value.
        Host.run("click btnitemadd");
        Host.run("set tagtype fmaterialid");
        Host.run("set radiogrouptag tag-fmaterialid-stockout");
        Host.run("set daterange_startdate 2024-03-01");
        Host.run("set daterange_enddate 2024-03-15");
        Host.run("set fweight 0.8");
        assertTrue(Host.run("click btnok").contains("[ids_outlier_mark_detail] success: 保存成功"));
        assertEquals(1, view.getModel().getEntryRowCount("itementryentity"));
        assertEquals("tag-fmaterialid-stockout", view.getModel().getValue("item_ftag", 0));
        // 0.8 comes back as item_fweight; compareTo is used so that the decimal's scale does not
        // matter.
        assertEquals(0, new BigDecimal("0.8").compareTo((BigDecimal) view.getModel().getValue("item_fweight", 0)));
        JSONObject mark = IdsServer.one("marks", "fpredimentypeCode", CODE, "fmarktype", "item");
        assertEquals("2024-03-01", mark.getString("fstartDate"));
        Host.run("rows itementryentity 0");
        // Deleting the selected item row removes the mark on the server and the grid row.
        assertTrue(Host.run("click btnitemdel").contains("[ids_outlier_mark_detail] success: 删除成功"));
        assertNull(IdsServer.one("marks", "fpredimentypeCode", CODE, "fmarktype", "item"));
        assertEquals(0, view.getModel().getEntryRowCount("itementryentity"));
    }

    // ---- rules of the marks

    @Test
    public void billMarkOnlyForTheObjectsOwnEntries() {
        FormView view = openDetailBills();
        // Sets row 1's entry id in the model to E2001, which is not among this object's entries;
        // the save is refused with an error, no mark is stored and one failure is logged.
        view.getModel().setValue("fentryid", "E2001", 1);
        Host.run("cell billentryentity tag 1");
        assertTrue(Host.run("set tag tag-bill-bulk 1").contains("[ids_outlier_mark_detail] error: 单据分录不存在：E2001"));
        assertNull(IdsServer.one("marks", "fentryid", "E2001"));
        assertEquals(1, Store.query("bos_log_operation", new QFilter("opdesc", "like", "失败").toArray()).size());
    }
}
