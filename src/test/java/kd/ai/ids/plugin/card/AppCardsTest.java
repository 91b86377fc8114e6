/*
 * Drives the app-list card on the app home and the service-agreement form through Host, IdsServer,
 * Screen and Store. It checks the rows the card loads, the agreement's two button sets, and the
 * enable, unable, config and enter actions on each row. Every test starts from setUp's reset and
 * the appcards seed, so server tables, recorded requests and Screen lines never carry over between
 * tests. openHome must run before clickOnRow or value, because it sets the card field they read.
 * sign writes the tenant's grant straight into the server table, so it must run before the form
 * that should see the grant is opened.
 */
package kd.ai.ids.plugin.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import standin.Host;
import standin.IdsServer;
import standin.Screen;
import standin.Session;
import standin.Store;

/**
 * The app-list card on the app home and the service agreement.
 */
public class AppCardsTest {

    /**
     * Set only by openHome; clickOnRow and value dereference it, so calling them before openHome
     * fails on a null card.
     */
    private FormView card;

    @Before
    public void setUp() {
        // Reset comes before seeding, so each test sees only appcards.json plus whatever the test
        // adds itself.
        Host.reset();
        Host.seed("src/test/resources/seed/appcards.json");
    }

    /** The app home (behind the tenant's permission, granted here) with its card. */
    private FormView openHome() {
        // Without this grant the gate opens ids_confirm_dlg instead (see AppHomeTest), and the
        // entity-id check below would fail.
        IdsServer.grantPermission("T1");
        assertEquals("ids_apphome", Host.open("ids_apphome", Collections.emptyMap()).getEntityId());
        card = Host.page("ids_apphome_applist");
        // Drains the lines written while the home opened, so later Screen.has checks match only
        // output from the test's own actions.
        Screen.take();
        return card;
    }

    private void sign() {
        JSONObject grant = new JSONObject();
        grant.put("tenantId", "T1");
        IdsServer.table("agreementGrants").add(grant);
    }

    /**
     * Controls are found by a type suffix: for example ("enable", "statistics", 0) selects row 0
     * of entry list_statistics and then clicks button enable_statistics.
     */
    private void clickOnRow(String action, String type, int row) {
        ((CardEntry) card.getControl("list_" + type)).clickRow(row);
        Control button = card.getControl(action + "_" + type);
        button.click();
        // Waits for the thread pools to go idle, so work the click hands off has finished before
        // the test asserts on requests or rows.
        ThreadPools.awaitIdle();
    }

    private Object value(String field, int row) {
        // Field names carry the same type suffix as the controls, as in status_predict for the
        // predict list.
        return card.getModel().getValue(field, row);
    }

    @Test
    public void showAppCards() {
        openHome();
        assertEquals("appmiantab", card.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("智能销售预测", value("name_predict", 0));
        assertEquals("销售预测", value("product_predict", 0));
        assertEquals("供应链", value("biz_name_predict", 0));
        assertEquals("4", value("status_predict", 0));
        assertEquals("S1", value("subserviceid_predict", 0));
        // Statuses are compared as strings but showhomepage as the integer 1, so a change of value
        // type in the card's loader breaks these equals checks.
        assertEquals(1, value("showhomepage_predict", 0));
        assertEquals("http://127.0.0.1/ierp/ai-ids/app/img/ssf_logo.png", value("pic_predict", 0));
        assertEquals("商品销售与贡献分析", value("descripe_statistics", 0));
        assertEquals("0", value("status_statistics", 0));
        assertEquals("http://127.0.0.1/ierp/ai-ids/app/img/pva_logo.png", value("pic_statistics", 0));
        // Only the statistics panel flag is shown; the plain flexpanelap stays hidden.
        assertFalse(card.isVisible("flexpanelap"));
        assertTrue(card.isVisible("flexpanelap_statistics"));
    }

    @Test
    public void applyOnlineWithoutAgreement() {
        openHome();
        // With no grant for T1, applying online only shows a tip and opens the agreement as a
        // modal, and no sub/add request is sent.
        clickOnRow("enable", "statistics", 0);
        assertTrue(Screen.has("tip: 申请上线应用前需签署《智能数据服务协议》。"));
        FormView agreement = Host.page("ids_service_agreement");
        assertEquals("Modal", agreement.getFormShowParameter().getOpenStyle().getShowType().name());
        assertTrue(IdsServer.requests("/ids/ids/app/customer/sub/add").isEmpty());
    }

    @Test
    public void readAgreement() {
        FormView agreement = Host.open("ids_service_agreement", Collections.emptyMap());
        // The agreement text is read from the agreementcontent control's content state.
        assertEquals("<p>智能数据服务协议正文</p>", agreement.getControl("agreementcontent").state("content"));
        assertTrue(agreement.isVisible("btnok") && agreement.isVisible("btncancel"));
        assertFalse(agreement.isVisible("btnclose") || agreement.isVisible("btnagreementcancel"));
        // The button set is chosen when the form opens, so the grant only shows after the
        // agreement is opened again: unsigned shows ok and cancel, signed shows close and revoke.
        sign();
        agreement = Host.open("ids_service_agreement", Collections.emptyMap());
        assertTrue(agreement.isVisible("btnclose") && agreement.isVisible("btnagreementcancel"));
        assertFalse(agreement.isVisible("btnok") || agreement.isVisible("btncancel"));
    }

    @Test
    public void agree() {
        openHome();
        FormView agreement = Host.open("ids_service_agreement", Collections.emptyMap());
        agreement.getControl("btnok").click();
        JSONObject grant = IdsServer.requests("/ids/clientproxy/agreement/grant/add").get(0);
        // The grant records the current user as name(id); the default user here has id 1, while
        // user 2 in the next test lacks the agree permission item.
        assertEquals("administrator(1)", grant.getString("userName"));
        assertNotNull(IdsServer.one("agreementGrants", "tenantId", "T1"));
        assertTrue(agreement.isClosed());
        // Agreeing also closes the form and asks the app-list card to refresh.
        assertTrue(Screen.has("[ids_apphome_applist] client callback refresh"));
    }

    @Test
    public void agreeWithoutThePermissionItem() {
        // Switching the context user to 2 makes the permission check fail before any grant request
        // is posted, and the form stays open.
        RequestContext.get().setCurrUserId(2L);
        FormView agreement = Host.open("ids_service_agreement", Collections.emptyMap());
        agreement.getControl("btnok").click();
        assertTrue(Screen.has("error: 无\"智能数据服务协议\"的\"同意协议\"权限，请联系管理员。"));
        assertTrue(IdsServer.requests("/ids/clientproxy/agreement/grant/add").isEmpty());
        assertFalse(agreement.isClosed());
    }

    @Test
    public void applyOnlineWithAgreementSigned() {
        sign();
        openHome();
        clickOnRow("enable", "statistics", 0);
        JSONObject add = IdsServer.requests("/ids/ids/app/customer/sub/add").get(0);
        assertEquals("app_pva", add.getString("appId"));
        // The data center name sent with the add matches the customer name used for the tenant in
        // AppHomeTest.
        assertEquals("测试数据中心", add.getString("dataCenter"));
        assertTrue(Screen.has("success: “主题分析”已申请上线。"));
        // The row moves from "0" to "1", and the home is told to refresh its menus.
        assertEquals("1", value("status_statistics", 0));
        assertTrue(Screen.has("[ids_apphome] client callback refreshMenu"));
        // Exactly one ids_task row is stored for tenant T1 by the apply.
        assertEquals(1, Store.query("ids_task", new QFilter("tenantid", "=", "T1").toArray()).size());
        // The subServiceId is assigned by the server on add, so it is read back from subs; the
        // dashboard init must use that same id.
        String subServiceId = IdsServer.one("subs", "appId", "app_pva").getString("subServiceId");
        assertEquals(subServiceId, IdsServer.requests("/ids/clientproxy/dashboard/sub/init").get(0).getString("subServiceId"));
        assertEquals("商品销售概览", IdsServer.one("dashboards", "subServiceId", subServiceId).getString("fname"));
        // the vendor has not activated it: the server still answers waiting to activate
        card.clientCallBack("refresh");
        assertEquals("1", value("status_statistics", 0));
        // once the vendor activates it, the app is online
        IdsServer.activate("T1", "app_pva");
        card.clientCallBack("refresh");
        assertEquals("2", value("status_statistics", 0));
        // the tenant model is synced once: a second apply finds it synced
        clickOnRow("enable", "predict", 0);
        assertEquals(1, IdsServer.requests("/ids/ids/app/customer/sub/online").size());
        assertEquals(1, IdsServer.requests("/ids/ids/tenant/model/sync").size());
    }

    @Test
    public void applyOnlineAnOfflineApp() {
        sign();
        openHome();
        // The predict row starts at "4" and moves to "5" through sub/online with its existing S1,
        // and unlike a new subscription no dashboard init follows.
        clickOnRow("enable", "predict", 0);
        JSONObject online = IdsServer.requests("/ids/ids/app/customer/sub/online").get(0);
        assertEquals("S1", online.getString("subServiceId"));
        assertEquals("5", value("status_predict", 0));
        assertTrue(IdsServer.requests("/ids/clientproxy/dashboard/sub/init").isEmpty());
    }

    @Test
    public void applyOnlineWithoutThePermissionItem() {
        sign();
        // User 2 gets a permission error even with the agreement signed, and no add request is
        // posted.
        RequestContext.get().setCurrUserId(2L);
        openHome();
        clickOnRow("enable", "statistics", 0);
        assertTrue(Screen.has("error: 无\"主题分析\"的\"申请上线\"权限，请联系管理员。"));
        assertTrue(IdsServer.requests("/ids/ids/app/customer/sub/add").isEmpty());
    }

    @Test
    public void applyOffline() {
        openHome();
        // The server-side status of app_ssf is set to 1 before the click; the cancel moves it to 3
        // on the server and the row shows "3".
        IdsServer.one("subs", "appId", "app_ssf").put("status", 1);
        clickOnRow("unable", "predict", 0);
        assertEquals("S1", IdsServer.requests("/ids/ids/app/customer/sub/cancel").get(0).getString("subServiceId"));
        assertTrue(Screen.has("success: “智能销售预测”已申请下线。"));
        assertEquals("3", value("status_predict", 0));
        assertEquals(3, IdsServer.one("subs", "appId", "app_ssf").getIntValue("status"));
    }

    @Test
    public void configureSalesForecast() {
        openHome();
        clickOnRow("config", "predict", 0);
        FormView config = Host.page("ids_sf_std_app_config");
        assertEquals("应用配置", config.getFormShowParameter().getCaption());
        // Bringing the card back to the front and clicking config again reuses the open config
        // form, so one such view stays open and it reports activated.
        Session.activate(card);
        clickOnRow("config", "predict", 0);
        assertEquals(1, Session.views().stream().filter(v -> v.getEntityId().equals("ids_sf_std_app_config")).count());
        assertTrue(Screen.has("[ids_sf_std_app_config] activated"));
        // the theme analysis has no configuration
        clickOnRow("config", "statistics", 0);
        assertEquals(1, Session.views().stream().filter(v -> v.getEntityId().equals("ids_sf_std_app_config")).count());
    }

    @Test
    public void enterApps() {
        openHome();
        clickOnRow("enter", "predict", 0);
        assertTrue(Screen.has("ids_sale_forecast_home"));
        // Clears the enter output of the predict row, so the checks below see only what entering
        // statistics produced.
        Screen.take();
        clickOnRow("enter", "statistics", 0);
        // the dashboard analysis is behind its licence
        assertTrue(Screen.has("form ids_dashboard_ana did not open"));
        assertTrue(Screen.has("confirm: 仪表盘未授权，请联系管理员"));
    }

    @Test
    public void revokeAgreement() {
        sign();
        // app_ssf starts at status 1 so the revoke can be seen moving it to 4.
        IdsServer.one("subs", "appId", "app_ssf").put("status", 1);
        FormView agreement = Host.open("ids_service_agreement", Collections.emptyMap());
        agreement.getControl("btnagreementcancel").click();
        assertTrue(Screen.has("confirm: 您是否确定要解除智能数据服务协议，解除协议将下线所有智能数据应用！"));
        // Answering Yes to the confirm sends one grant/cancel, deletes T1's grant, shows success
        // and closes the form.
        agreement.answer(MessageBoxResult.Yes);
        assertEquals(1, IdsServer.requests("/ids/clientproxy/agreement/grant/cancel").size());
        assertNull(IdsServer.one("agreementGrants", "tenantId", "T1"));
        assertTrue(Screen.has("success: 成功"));
        assertTrue(agreement.isClosed());
        assertEquals(4, IdsServer.one("subs", "appId", "app_ssf").getIntValue("status"));
    }

    @Test
    public void refreshReloadsTheCard() {
        openHome();
        // Removing app_pva from the server's apps table makes the reload show an empty statistics
        // list and hide its panel, while the predict row still loads.
        IdsServer.table("apps").removeIf(a -> "app_pva".equals(((JSONObject) a).getString("appId")));
        card.clientCallBack("refresh");
        // The sub/list line shows that refresh fetches the rows from the server again instead of
        // reusing the rows loaded on open.
        assertTrue(Screen.has("ids server: /ids/ids/app/customer/sub/list"));
        assertEquals(0, card.getModel().getEntryEntity("list_statistics").size());
        assertFalse(card.isVisible("flexpanelap_statistics"));
        assertEquals("智能销售预测", value("name_predict", 0));
    }
}
