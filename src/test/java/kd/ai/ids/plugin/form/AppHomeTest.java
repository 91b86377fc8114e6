/*
 * Opens ids_apphome through Host against IdsServer tables seeded from base.json and then
 * apphome.json. It checks which form the tenant and permission gate yields, what the navigationbar
 * TreeMenu lists, and how refreshMenu and menu clicks behave. The real home opens only after
 * IdsServer.grantPermission("T1"); with no tenant, or with no grant, the gate opens
 * ids_confirm_dlg. Menu contents are checked as text, by searching the string form of the tree's
 * nodes state.
 */
package kd.ai.ids.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.plugin.tool.ShowTipsTools;
import kd.ai.ids.core.response.BaseResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeMenu;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.IdsServer;
import standin.Screen;

/**
 * The app home: the tenant and permission gate, the navigation menus and menu clicks.
 */
public class AppHomeTest {

    @Before
    public void setUp() {
        Host.reset();
        // apphome.json is applied after base.json, so its entries are layered onto the base data.
        Host.seed("src/test/resources/seed/base.json");
        Host.seed("src/test/resources/seed/apphome.json");
    }

    private static String menus(FormView home) {
        TreeMenu nav = home.getControl("navigationbar");
        // String form of the nodes state; checks on it are substring searches, so "销售计划," carries
        // its comma to match that menu name exactly.
        return String.valueOf(nav.state("nodes"));
    }

    @Test
    public void enterAsNewTenant() {
        // Clearing tenants makes T1 unknown, so opening posts a tenant add and a label save and
        // then stops at the confirm dialog.
        IdsServer.table("tenants").clear();
        FormView view = Host.open("ids_apphome", Collections.emptyMap());
        assertEquals("ids_confirm_dlg", view.getEntityId());
        assertEquals("Modal", view.getFormShowParameter().getOpenStyle().getShowType().name());
        List<JSONObject> adds = IdsServer.requests("/ids/ids/tenant/add");
        assertEquals(1, adds.size());
        assertEquals("测试数据中心", adds.get(0).getString("customerName"));
        assertEquals("1.0.0", adds.get(0).getString("productVersion"));
        assertEquals("tenant01_acct01", IdsServer.requests("/ids/ids/label/save").get(0).getString("labelKey"));
        // the creation is still pending for 20 s: another open does not post again
        IdsServer.table("tenants").clear();
        assertEquals("ids_confirm_dlg", Host.open("ids_apphome", Collections.emptyMap()).getEntityId());
        assertEquals(1, IdsServer.requests("/ids/ids/tenant/add").size());
    }

    @Test
    public void enterWithoutPermission() {
        // T1 exists in the seed but has no grant: the gate still shows the dialog, and no tenant
        // add is posted, unlike the unknown-tenant case.
        FormView view = Host.open("ids_apphome", Collections.emptyMap());
        assertEquals("ids_confirm_dlg", view.getEntityId());
        assertTrue(IdsServer.requests("/ids/ids/tenant/add").isEmpty());
    }

    @Test
    public void navigationMenusBehindTheGate() {
        IdsServer.grantPermission("T1");
        FormView home = Host.open("ids_apphome", Collections.emptyMap());
        assertEquals("ids_apphome", home.getEntityId());
        String menus = menus(home);
        // BIC menus; the sales plan is off, the requirement plan on; the pva app is not subscribed
        assertTrue(menus, menus.contains("需求计划") && menus.contains("智能销售预测") && menus.contains("基础资料"));
        assertFalse(menus, menus.contains("销售计划,") || menus.contains("商品分析") || menus.contains("新品"));
        // Opening the home also opens ids_sale_forecast_home, which shows up in the Screen output.
        assertTrue(Screen.has("ids_sale_forecast_home"));
    }

    @Test
    public void standardVersionKeepsItsMenus() {
        IdsServer.grantPermission("T1");
        // With idsVersion set to standard, the management menus appear and the menus checked in
        // the previous test are left out.
        IdsServer.one("tenants", "tenantId", "T1").put("idsVersion", "standard");
        String menus = menus(Host.open("ids_apphome", Collections.emptyMap()));
        assertTrue(menus, menus.contains("应用管理") && menus.contains("业务关联方案"));
        assertFalse(menus, menus.contains("需求计划") || menus.contains("基础资料"));
    }

    @Test
    public void refreshMenuReloadsTheSwitches() {
        IdsServer.grantPermission("T1");
        FormView home = Host.open("ids_apphome", Collections.emptyMap());
        JSONObject salesPlan = new JSONObject();
        salesPlan.put("subServiceId", "S1");
        salesPlan.put("scope", "model_result_parameter");
        salesPlan.put("paramId", "enable_salesplan");
        salesPlan.put("value", true);
        // The enable_salesplan switch for S1 is added after the home opened, so only refreshMenu,
        // which rereads the switches, brings the sales plan menu in.
        IdsServer.table("parameters").add(salesPlan);
        Screen.take();
        home.clientCallBack("refreshMenu");
        assertTrue(menus(home), menus(home).contains("销售计划,"));
        // refreshMenu also tells the app-list card to refresh.
        assertTrue(Screen.has("[ids_apphome_applist] client callback refresh"));
        // The appid custom parameter is set on the home's show parameter and is compared as it
        // stands.
        assertEquals("1ZY6U=RCHA6Y", home.getFormShowParameter().getCustomParam("appid"));
    }

    @Test
    public void menuClick() {
        IdsServer.grantPermission("T1");
        FormView home = Host.open("ids_apphome", Collections.emptyMap());
        TreeMenu nav = home.getControl("navigationbar");
        nav.clickNode("1372341349340203008");
        // Clicking this node shows its form in the appmiantab tab.
        assertEquals("appmiantab", ((Tab) home.getControl("_submaintab_")).getCurrentTab());
        // a child form that refused to open marks its parent's cache
        IdsPageCache parentCache = new IdsPageCache(home.getPageId());
        parentCache.put("is_online_ids_salesplan", "false");
        // The flag is saved under the home's page id before the click, so the home finds it when
        // it handles the node and shows the not-online tip.
        parentCache.saveChanges();
        Screen.take();
        nav.clickNode("1677610996102859776");
        assertTrue(Screen.has("应用未上线，请等待上线后再查看！"));
    }

    @Test
    public void tipsOnceInTwoSeconds() {
        IdsServer.grantPermission("T1");
        FormView home = Host.open("ids_apphome", Collections.emptyMap());
        IdsPageCache cache = new IdsPageCache(home.getPageId());
        Screen.take();
        // Both calls fall within two seconds on the same cache, so only the first reaches Screen.
        ShowTipsTools.showTipNotificationOnceIn2Seconds(cache, home, "第一次", BaseResult.FAIL);
        ShowTipsTools.showTipNotificationOnceIn2Seconds(cache, home, "第二次", BaseResult.FAIL);
        List<String> lines = Screen.take();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("第一次"));
    }
}
