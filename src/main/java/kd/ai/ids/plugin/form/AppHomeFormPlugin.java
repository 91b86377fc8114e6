/*
 * Drives the app home page. Before the page opens, it checks the tenant: if the tenant is missing
 * it starts tenant creation in the background, and if the tenant is missing or lacks permission it
 * swaps in a modal confirm dialog. While the page builds, it attaches a tree-menu listener that
 * prunes navigation nodes by product version, subscribed apps and parameter switches.
 * getUnSubServiceTreeMenuNodeIdList fetches the subscriptions and writes the subscription count,
 * the home-page setting and four switches into the page and session caches, which the pruning and
 * the home popup then read. A refreshMenu client callback clears the session cache and redraws the
 * navigation, and menu clicks either switch to the main tab or warn about apps that are not
 * online.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.enumtype.AppConfigParameterEnum;
import kd.ai.ids.core.enumtype.AppStatusEnum;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.enumtype.IdsPermissionEnum;
import kd.ai.ids.core.enumtype.IdsVersionEnum;
import kd.ai.ids.core.enumtype.LabelTypeEnum;
import kd.ai.ids.core.enumtype.ShowHomePageEnum;
import kd.ai.ids.core.enumtype.SubParameterScopeEnum;
import kd.ai.ids.core.query.label.LabelQuery;
import kd.ai.ids.core.query.label.TypeLabelKeys;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.tool.CommonTools;
import kd.ai.ids.plugin.tool.FormTools;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.service.KDDateFormatUtils;

/**
 * 应用首页
 * @see BaseFormPlugin
 */
public class AppHomeFormPlugin extends BaseFormPlugin implements TreeMenuClickListener, TabSelectListener {

    /**
     * Client callback name that clientCallBack answers by clearing the session cache and redrawing
     * the navigation menu.
     */
    private static final String KEY_REFRESH_MENU = "refreshMenu";

    /**
     * Key of the tab page that treeMenuClick activates when a clicked menu points back at this
     * form.
     */
    private static final String KEY_APPMIANTAB = "appmiantab";

    /**
     * Custom show parameter holding the app id; clientCallBack fills in a fixed value when it is
     * empty before redrawing.
     */
    private static final String KEY_APPID = "appid";

    private static final String CONS_NAVIGATIONBAR = "navigationbar";

    /**
     * Page-cache key for the number of subscribed apps, written on every call of
     * getUnSubServiceTreeMenuNodeIdList.
     */
    private static final String KEY_SUB_COUNT = "subcount";

    /**
     * Page-cache key for the sales-forecast sub-service showHomePage value, which is compared with
     * ShowHomePageEnum ids.
     */
    private static final String KEY_SALE_FORECAST_SHOW_HOME_PAGE = "saleForecastShowHomePage";

    /**
     * Control key of the Tab used by registerListener and treeMenuClick.
     */
    private static final String KEY_TAB = "_submaintab_";

    /**
     * Top-level menu node ids the BIC version may show; getShowTreeNodeIdList reads only the id
     * fields, and the text values serve as labels for the reader.
     */
    private static final JSONArray KEY_IDS_VERSION_BIC_TREE_MENU_ARRAY = JSONArray.parseArray("[{\"id\":\"1372341349340203008\",\"text\":\"应用管理\"},"
      + "{\"id\":\"1372405781785266176\",\"text\":\"智能销售预测\"},"
      + "{\"id\":\"1705728749221195776\",\"text\":\"商品分析\"},"
      + "{\"id\":\"1421714198320172032\",\"text\":\"业务关联方案\"},"
      + "{\"id\":\"1545660613508791296\",\"text\":\"基础资料\"},"
      + "{\"id\":\"1677610996102859776\",\"text\":\"销售计划\"},"
      + "{\"id\":\"1681342993614784512\",\"text\":\"需求计划\"},"
      + "{\"id\":\"1ZY6YB43XFE#hpce\",\"text\":\"帮助中心\"}]");

    /**
     * Top-level node ids for every non-BIC version; it uses a different id under the 智能销售预测 label
     * than the BIC list and has no basic data, sales plan or demand plan entries.
     */
    private static final JSONArray KEY_IDS_VERSION_STANDARD_TREE_MENU_ARRAY = JSONArray.parseArray("[{\"id\":\"1372341349340203008\",\"text\":\"应用管理\"},"
      + "{\"id\":\"1754263965904455680\",\"text\":\"智能销售预测\"},"
      + "{\"id\":\"1705728749221195776\",\"text\":\"商品分析\"},"
      + "{\"id\":\"1421714198320172032\",\"text\":\"业务关联方案\"},"
      + "{\"id\":\"1ZY6YB43XFE#hpce\",\"text\":\"帮助中心\"}]");

    /**
     * Returns 0 when nothing is cached yet; the value is only ever written as String.valueOf of an
     * int, so parseInt sees a plain number.
     */
    private int getSubCount() {
        String s =  this.getCache().get(KEY_SUB_COUNT);
        return s != null ? Integer.parseInt(s) : 0;
    }

    /**
     * Returns 0 when getUnSubServiceTreeMenuNodeIdList has not yet cached a showHomePage value for
     * this page.
     */
    private int getSaleForecastShowHomePage() {
        String s =  this.getCache().get(KEY_SALE_FORECAST_SHOW_HOME_PAGE);
        return s != null ? Integer.parseInt(s) : 0;
    }

    /**
     * Memoises the tenant in the page cache as JSON; a null lookup result is not cached, so the
     * next call asks tenantService again.
     */
    public TenantDTO getTenantDTO() {
        String s =  this.getCache().get("tenantDTO");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(s, TenantDTO.class);
        }
    }

    /**
     * This and the next three switches are read from SessionCache, which
     * getUnSubServiceTreeMenuNodeIdList fills; an absent entry parses as false, so the feature
     * counts as off until written.
     */
    private boolean enableNewProductForecast() {
        String s = SessionCache.get().get(AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId());
        return Boolean.parseBoolean(s);
    }

    private boolean enableNsRealtimePredict() {
        String s = SessionCache.get().get(AppConfigParameterEnum.ENABLE_NS_REALTIME_PREDICT.getId());
        return Boolean.parseBoolean(s);
    }

    private boolean enableSalesPlan() {
        String s =  SessionCache.get().get(AppConfigParameterEnum.ENABLE_SALESPLAN.getId());
        return Boolean.parseBoolean(s);
    }

    private boolean enableRequirePlan() {
        String s =  SessionCache.get().get(AppConfigParameterEnum.ENABLE_REQUIREPLAN.getId());
        return Boolean.parseBoolean(s);
    }

    /**
     * Routes navigation tree clicks to treeMenuClick and tab selection to tabSelected; when the
     * navigation bar is absent, no click listeners are added for it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeMenu navigationBar = this.getView().getControl(CONS_NAVIGATIONBAR);
        if (navigationBar != null) {
            navigationBar.addTreeMenuClickListener(this);
            addClickListeners(CONS_NAVIGATIONBAR);
        }
        Tab tab = this.getView().getControl(KEY_TAB);
        tab.addTabSelectListener(this);
    }

    /**
     * Registers the menu-filter listener while data is created, so that it is attached before the
     * tree menu reports the nodes it adds.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        this.initTreeMenuDataListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormTools.cachePageId(this.getView());
        /*销售预测首页参数为显示并打开时，弹出首页*/
        if (this.getSaleForecastShowHomePage() == ShowHomePageEnum.SHOW_AND_OPEN.getId()) {
            // The compared value comes from the page cache and is 0 when no sub-service value has
            // been cached.
            PopAppUtils.showFormOnlyOnce(this.getView(), "ids_sale_forecast_home", null, null);
        }
    }

    /**
     * Attaches an add-nodes listener chosen by tenant version. The BIC branch filters top-level
     * nodes and trims the children of two menus; the other branch only filters top-level nodes.
     * The allowed-id set is built once here, while subscription data is re-read on each add-nodes
     * event.
     */
    private void initTreeMenuDataListener() {
        TreeMenu treeMenu = (TreeMenu)getControl(CONS_NAVIGATIONBAR);
        if (treeMenu != null) {
            TenantDTO tenantDTO = this.getTenantDTO();
            /*BIC 版与标准版显示的菜单不同*/
            if (StringUtils.equalsIgnoreCase(tenantDTO.getIdsVersion(), IdsVersionEnum.BIC.getKey())) {
                // The version is compared case-insensitively with the BIC key; every other version
                // uses the standard list.
                Set<String> showTreeNodeIdList = getShowTreeNodeIdList(KEY_IDS_VERSION_BIC_TREE_MENU_ARRAY);
                treeMenu.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                    List<TreeMenuNode> treeMenuNodeList = treeMenuAddNodesEvent.getNodes();
                    // Nodes are collected and removed after the loop so the list is not changed
                    // while it is being iterated; a HashSet keeps a node flagged by several rules
                    // from being listed twice.
                    Set<TreeMenuNode> needRemove = new HashSet<>();
                    // Called before the loop on purpose: it refreshes the cached sub count, the
                    // showHomePage value and the session switches that getSubCount,
                    // getSaleForecastShowHomePage and the enable checks below read.
                    Set<String> unSubServiceTreeMenuNodeIdList = getUnSubServiceTreeMenuNodeIdList();
                    for (TreeMenuNode menuNode : treeMenuNodeList) {
                        if (!showTreeNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                        if (unSubServiceTreeMenuNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                        /*没有已订阅的应用时隐藏该菜单*/
                        if (getSubCount() <= 0 && StringUtils.equalsIgnoreCase(menuNode.getId(), "1399091351399713792")) {
                            needRemove.add(menuNode);
                        }
                        /*智能销售预测：按参数隐藏子菜单*/
                        if (StringUtils.equalsIgnoreCase(menuNode.getId(), "1372405781785266176")) {
                            // Children of the forecast node are trimmed in place, even when the
                            // node itself has already been flagged for removal above.
                            List<TreeMenuNode> sfTreeMenuNodeList = menuNode.getChildren();
                            // Collected here and removed after the loop, for the same reason as
                            // needRemove.
                            List<TreeMenuNode> needRemoveSfTreeMenuNodeList = new ArrayList<>();
                            for (TreeMenuNode treeMenuNode : sfTreeMenuNodeList) {
                                if (StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1510043386243974144")) {
                                    /*该子菜单下的三级菜单*/
                                    List<TreeMenuNode> sfLevel3TreeMenuNodeList = treeMenuNode.getChildren();
                                    List<TreeMenuNode> needRemoveTreeMenuNodeList = new ArrayList<>();
                                    // Only one third-level node is checked; it is dropped when the
                                    // showHomePage value equals HIDE.
                                    for (TreeMenuNode sfLevel3TreeMenuNode : sfLevel3TreeMenuNodeList) {
                                        /*首页参数为隐藏时，移除该三级菜单*/
                                        if (this.getSaleForecastShowHomePage() == ShowHomePageEnum.HIDE.getId()
                                            && StringUtils.equalsIgnoreCase(sfLevel3TreeMenuNode.getId(), "1509488229718473728")) {
                                            needRemoveTreeMenuNodeList.add(sfLevel3TreeMenuNode);
                                        }
                                    }
                                    // The parent is renamed only when something was removed: with
                                    // showHomePage HIDE the node goes and the parent label becomes
                                    // 应用配置, otherwise the label stays as delivered.
                                    if (!needRemoveTreeMenuNodeList.isEmpty()) {
                                        sfLevel3TreeMenuNodeList.removeAll(needRemoveTreeMenuNodeList);
                                        String menuText = ResManager.loadKDString("应用配置", "AppHomeFormPlugin_4", "ai-ids-plugin");
                                        treeMenuNode.setText(menuText);
                                    }
                                    // continue skips the realtime check, which applies to a
                                    // different child id.
                                    continue;
                                }
                                if (StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1615961939677036544")) {
                                    /*未启用实时预测时隐藏该菜单*/
                                    if (!this.enableNsRealtimePredict()) {
                                        needRemoveSfTreeMenuNodeList.add(treeMenuNode);
                                    }
                                }
                            }
                            if (!needRemoveSfTreeMenuNodeList.isEmpty()) {
                                sfTreeMenuNodeList.removeAll(needRemoveSfTreeMenuNodeList);
                            }
                            // continue skips the basic-data check, since a node carries only one
                            // id.
                            continue;
                        }
                        /*基础资料：按销售计划、新品预测开关隐藏子菜单*/
                        if (StringUtils.equalsIgnoreCase(menuNode.getId(), "1545660613508791296")) {
                            // For the basic-data node, one child is removed unless sales plan is
                            // on and another unless new product forecast is on; both switches come
                            // from SessionCache.
                            List<TreeMenuNode> basedataTreeMenuNodeList = menuNode.getChildren();
                            List<TreeMenuNode> needRemoveBasedataTreeMenuNodeList = new ArrayList<>();
                            for (TreeMenuNode treeMenuNode : basedataTreeMenuNodeList) {
                                if (!this.enableSalesPlan() && StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1677415194004823040")) {
                                    needRemoveBasedataTreeMenuNodeList.add(treeMenuNode);
                                }
                                if (!this.enableNewProductForecast() && StringUtils.equalsIgnoreCase(treeMenuNode.getId(), "1615962277746328576")) {
                                    needRemoveBasedataTreeMenuNodeList.add(treeMenuNode);
                                }
                            }
                            if (!needRemoveBasedataTreeMenuNodeList.isEmpty()) {
                                basedataTreeMenuNodeList.removeAll(needRemoveBasedataTreeMenuNodeList);
                            }
                        }
                    }
                    // Removes the flagged top-level nodes after their children have been trimmed.
                    treeMenuNodeList.removeAll(needRemove);
                });
            } else {
                // Non-BIC versions get no sub-count or child trimming, only the allowed-id and
                // unsubscribed-id filters.
                Set<String> showTreeNodeIdList = getShowTreeNodeIdList(KEY_IDS_VERSION_STANDARD_TREE_MENU_ARRAY);
                treeMenu.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                    List<TreeMenuNode> treeMenuNodeList = treeMenuAddNodesEvent.getNodes();
                    Set<TreeMenuNode> needRemove = new HashSet<>();
                    Set<String> unSubServiceTreeMenuNodeIdList = getUnSubServiceTreeMenuNodeIdList();
                    for (TreeMenuNode menuNode : treeMenuNodeList) {
                        if (!showTreeNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                        if (unSubServiceTreeMenuNodeIdList.contains(menuNode.getId())) {
                            needRemove.add(menuNode);
                        }
                    }
                    treeMenuNodeList.removeAll(needRemove);
                });
            }
        }
    }

    /**
     * Builds the set of "id" strings of a menu array; a null array gives an empty set, and then
     * every node fails the allowed-id test.
     */
    private Set<String> getShowTreeNodeIdList(JSONArray ja) {
        Set<String> nodeIdList = new HashSet<>();
        if (ja != null) {
            for (Object o : ja) {
                JSONObject jo = (JSONObject)o;
                nodeIdList.add(jo.getString("id"));
            }
        }
        return nodeIdList;
    }

    /**
     * Returns the ids of top-level menus to hide and, as side effects, writes the subscribed-app
     * count, the sales-forecast showHomePage value and four session switches. Without a tenant,
     * the two default ids stay hidden and the count stays 0. With a tenant, the defaults are
     * cleared and re-added only for unsubscribed apps.
     */
    private Set<String> getUnSubServiceTreeMenuNodeIdList() {
        Set<String> unSubServiceTreeMenuNodeIdList = new HashSet<>();
        unSubServiceTreeMenuNodeIdList.add("1372405781785266176");
        unSubServiceTreeMenuNodeIdList.add("1705728749221195776");
        int subCount = 0;
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.getTenantDTO();
        if (tenantDTO != null) {
            // dataJo may be null; the per-type loop then finds no arrays, so the set stays empty
            // apart from the plan ids added after the loop.
            JSONObject dataJo = dataAppService().getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
            unSubServiceTreeMenuNodeIdList.clear();
            for (AppTypeEnum appType : AppTypeEnum.values()) {
                JSONArray subAppArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
                if (subAppArray != null && !subAppArray.isEmpty()) {
                    for (int index = 0; index < subAppArray.size(); index++) {
                        JSONObject appJo = subAppArray.getJSONObject(index);
                        String appId = appJo.getString("appId");
                        Integer status = appJo.getInteger("status");
                        // A null, INIT or OFFLINE status counts as not subscribed; any other
                        // status counts toward subCount.
                        boolean isUnSubscribe = status == null || status == AppStatusEnum.INIT.getKey() || status == AppStatusEnum.OFFLINE.getKey();
                        if (dataAppService().appIsSalesForecast(appId)) {
                            // Any unsubscribed sales-forecast app hides both forecast menu ids,
                            // covering the BIC and standard versions, even when another forecast
                            // app of the same tenant is subscribed.
                            if (isUnSubscribe) {
                                unSubServiceTreeMenuNodeIdList.add("1372405781785266176");
                                unSubServiceTreeMenuNodeIdList.add("1754263965904455680");
                            }
                            // The sub-service lookup runs for subscribed and unsubscribed forecast
                            // apps alike; when it returns null, the cached showHomePage value and
                            // the session switches keep whatever they held.
                            JSONObject subServiceJo = dataAppService().getSubService(rc.getOrgId(), tenantDTO.getTenantId(), appId);
                            if (subServiceJo != null) {
                                int showHomePage = subServiceJo.getIntValue("showHomePage");
                                String subServiceId = subServiceJo.getString("subServiceId");
                                // Stored as a string, which getSaleForecastShowHomePage parses
                                // back to an int.
                                this.getCache().put(KEY_SALE_FORECAST_SHOW_HOME_PAGE, String.valueOf(showHomePage));
                                // Four switches are read from the sub-service's model result
                                // parameters and copied into SessionCache under their enum ids,
                                // where the enable helpers read them.
                                boolean enableNewProductForecast = commonService().getBooleanValue(rc.getOrgId(), subServiceId,
                                        SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                        AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId());
                                SessionCache.get().put(AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId(), String.valueOf(enableNewProductForecast));

                                boolean enableNsRealtimePredict = commonService().getBooleanValue(rc.getOrgId(), subServiceId,
                                        SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                        AppConfigParameterEnum.ENABLE_NS_REALTIME_PREDICT.getId());
                                SessionCache.get().put(AppConfigParameterEnum.ENABLE_NS_REALTIME_PREDICT.getId(), String.valueOf(enableNsRealtimePredict));

                                boolean enableSalesplan = commonService().getBooleanValue(rc.getOrgId(), subServiceId,
                                        SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                        AppConfigParameterEnum.ENABLE_SALESPLAN.getId());
                                SessionCache.get().put(AppConfigParameterEnum.ENABLE_SALESPLAN.getId(), String.valueOf(enableSalesplan));

                                boolean enableRequireplan = commonService().getBooleanValue(rc.getOrgId(), subServiceId,
                                        SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                                        AppConfigParameterEnum.ENABLE_REQUIREPLAN.getId());
                                SessionCache.get().put(AppConfigParameterEnum.ENABLE_REQUIREPLAN.getId(), String.valueOf(enableRequireplan));

                            }
                        } else if (dataAppService().appIsPva(appId)) {
                            if (isUnSubscribe) {
                                unSubServiceTreeMenuNodeIdList.add("1705728749221195776");
                            }
                        }
                        // Example: three apps with statuses INIT, null and any other value give
                        // subCount 1.
                        if (!isUnSubscribe) {
                            subCount++;
                        }
                    }
                }
            }
        }
        /*未启用销售计划时隐藏销售计划菜单*/
        if (!this.enableSalesPlan()) {
            // Runs after the loop, so it uses the switches just written; if no forecast
            // sub-service was found they are absent, read as false, and both plan menus are
            // hidden.
            unSubServiceTreeMenuNodeIdList.add("1677610996102859776");
        }
        /*未启用需求计划时隐藏需求计划菜单*/
        if (!this.enableRequirePlan()) {
            unSubServiceTreeMenuNodeIdList.add("1681342993614784512");
        }

        // Written on every call, so a call without a tenant resets the count to 0.
        this.getCache().put(KEY_SUB_COUNT, String.valueOf(subCount));
        return unSubServiceTreeMenuNodeIdList;
    }

    /**
     * 打开页面前查询租户开通情况，租户未创建或无权限时改为以模态方式打开确认对话框
     * @param e 预打开窗体事件参数
     * @see PreOpenFormEventArgs
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        // Any source other than a FormShowParameter, or one without a root page id, cancels the
        // open, because the loading hint and the dialog swap need both.
        if (!(source instanceof FormShowParameter)) {
            e.setCancel(true);
            return;
        }
        FormShowParameter fsp = (FormShowParameter)source;
        String rootPageId = fsp.getRootPageId();
        if (StringUtils.isEmpty(rootPageId)) {
            e.setCancel(true);
            return;
        }
        // The timer sets the state to 2 and shows the hint only if it was still 0; the finally
        // block sets it to 1 and hides the hint only if it was 2. For example, work done in 100 ms
        // leaves state 1, so the timer shows nothing at 300 ms, while work taking 500 ms shows the
        // hint at 300 ms and hides it at the end.
        AtomicInteger showLoadingStatus = new AtomicInteger(0/*0: 初始, 1: 已完成, 2: 已显示加载*/);
        // The shared lock keeps the timer's show and the finally block's hide from interleaving.
        Object lock = new Object();
        // 300 毫秒内未完成时显示加载提示
        ThreadUtils.schedule(() -> {
            synchronized (lock) {
                int status = showLoadingStatus.getAndSet(2);
                if (status == 0/*init*/) {
                    FormTools.showLoadingAsync(rootPageId);
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
        try {
            // Cleared so the menu switches are recomputed for this opening rather than carried
            // over from an earlier one.
            SessionCache.get().clear();
            RequestContext rc = RequestContext.get();
            String platformCode = labelService().getPlatformCode();
            log.info("{} platformCode: {} productVesion:{}", rc.getClientFullContextPath(), platformCode, CommonTools.getProductVersion());
            TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            boolean cancel = false;
            if (tenantDTO == null) {
                // 没有创建租户的情况:创建新租户
                String cacheKey = "tenant/create/flag";
                // The app-level flag limits creation to one background task while it is set; the
                // task re-reads the tenant and does nothing if it now exists.
                String flag = AppCache.get().get(cacheKey);
                String expect = Boolean.TRUE.toString();
                if (!expect.equals(flag)) {
                    // 标记创建中，避免重复创建
                    AppCache.get().put(cacheKey, expect, 20);
                    ThreadUtils.execute(() -> {
                        TenantDTO tmpTenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
                        // 创建租户：
                        if (tmpTenantDTO == null) {
                            // Runs on a pool thread with the captured request context passed in,
                            // because createTenant reads the org, tenant and account ids from it.
                            createTenant(rc);
                        }
                    });
                }
                // The page is swapped for the dialog even while creation is under way, since this
                // request found no tenant.
                cancel = true;
            } else if (tenantDTO.getIdsPermission() == IdsPermissionEnum.NO.getKey()
                    || tenantDTO.getIdsPermission() == IdsPermissionEnum.UNAVAILABLE.getKey()) {
                cancel = true;
            }
            // Redirects this open to the modal ids_confirm_dlg form and loads that form's config
            // to match the new form id.
            if (cancel) {
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.Modal);
                fsp.setOpenStyle(style);
                fsp.setPageId(null);
                fsp.setFormId("ids_confirm_dlg");
                fsp.setFormConfig(FormMetadataCache.getFormConfig(fsp.getFormId()));
            }
        } finally {
            // Runs whether the checks finish or throw, so a hint the timer already showed is
            // hidden in both cases.
            synchronized (lock) {
                int status = showLoadingStatus.getAndSet(1);
                if (status == 2) {
                    FormTools.hideLoadingAsync(rootPageId);// 关闭加载提示
                }
            }
        }
    }

    /**
     * Registers the tenant on the IDS server with a customer label and source labels, then clears
     * tenantService's cache so the next getTenantDTO fetches the new record.
     */
    public void createTenant(RequestContext rc) {
        IdsParameter idsParameter = Services.get(IIdsParameterService.class).getIdsParameter(rc.getOrgId());
        String authorityClientId = idsParameter.getAuthorityAppId();
        List<TypeLabelKeys> typeLabelKeysList = new ArrayList<>();
        String platformCode = labelService().getPlatformCode();
        String customerLabelType = String.format("%s_customer", platformCode);
        Account account = AccountUtils.getAccountById(rc.getAccountId());
        String dataCenterName = account.getAccountName();
        // The name is chosen in order: tenant id, then tenant info name, then a non-empty account
        // name. For example, tenant "t1" named "Acme" with account name "DC1" yields "DC1"; with
        // an empty account name it yields "Acme".
        String customerName = rc.getTenantId();
        if (rc.getTenantInfo() != null) {
            customerName = rc.getTenantInfo().getName();
        }
        if (StringUtils.isNotEmpty(dataCenterName)) {
            customerName = dataCenterName;
        }
        // For example, tenant "t1" and account "a9" give "t1_a9"; the same key is used for the
        // saved customer label and for the customer label attached to the tenant.
        String extCustomerId = String.format("%s_%s", rc.getTenantId(), rc.getAccountId());
        // 创建客户标签
        createCustomerLabel(rc, extCustomerId, customerName, customerLabelType);
        // 租户标签(子平台编码、客户)
        // 租户标签(子平台编码)
        TypeLabelKeys sourceTypeLabelKeys = new TypeLabelKeys();
        sourceTypeLabelKeys.setLabelType(LabelTypeEnum.SOURCE.getKey());
        // A comma-separated platform code gives one source label per code; for example, "p1,p2"
        // gives ["p1","p2"].
        sourceTypeLabelKeys.setLabelKeyList(Arrays.asList(StringUtils.split(platformCode, ",")));//租户来源 存编码
        typeLabelKeysList.add(sourceTypeLabelKeys);
        // 租户标签(客户)
        TypeLabelKeys customerTypeLabelKeys = new TypeLabelKeys();
        // Same label type as the one passed to createCustomerLabel; for example, platform code
        // "p1" gives "p1_customer".
        customerTypeLabelKeys.setLabelType(customerLabelType);
        customerTypeLabelKeys.setLabelKeyList(Collections.singletonList(extCustomerId));
        typeLabelKeysList.add(customerTypeLabelKeys);

        JSONObject paramsJo = new JSONObject();
        paramsJo.put("customerId", rc.getTenantId());
        paramsJo.put("tenantName", customerName);
        paramsJo.put("customerName", customerName);
        paramsJo.put("tenantSource", platformCode);
        paramsJo.put("tenantDesc", rc.getClientFullContextPath());
        paramsJo.put("tenantArea", null);
        paramsJo.put("labels", typeLabelKeysList);
        paramsJo.put("dataCenterId", rc.getAccountId());
        paramsJo.put("dataCenter", dataCenterName);
        paramsJo.put("authorityClientId", authorityClientId);
        paramsJo.put("productVersion", CommonTools.getProductVersion());
        paramsJo.put("productVersionUtime", KDDateFormatUtils.getDateTimeFormat().format(new Date()));
        idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/tenant/add", paramsJo);
        // The cache is cleared after the post so that the next lookup reflects the newly added
        // tenant.
        tenantService().clearCache(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
    }

    /**
     * Saves an enabled label keyed by the tenant_account id and named after the customer, under
     * the platform's customer label type.
     */
    private void createCustomerLabel(RequestContext rc, String extCustomerId, String customerName, String customerLabelType) {
        LabelQuery labelQuery = new LabelQuery();
        labelQuery.setLabelKey(extCustomerId);
        labelQuery.setLabelName(customerName);
        labelQuery.setEnable(EnableEnum.AVAIL.getKey());
        labelQuery.setLabelType(customerLabelType);
        labelService().save(rc.getOrgId(), labelQuery);
    }



    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // On refreshMenu, it refreshes the service card, clears the session cache, re-registers
        // the menu filter, redraws the navigation with the first BizAppHomePlugin on the view, and
        // then caches the page id again.
        super.clientCallBack(e);
        if (KEY_REFRESH_MENU.equals(e.getName())) {
            FormTools.notifyMyServiceCardRefresh(this.getView()); // 刷新【我的服务】卡片
            SessionCache.get().clear();// 清理会话缓存
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
            for (IFormPlugin formPlugin : pluginProxy.getPlugIns()) {
                if (formPlugin instanceof BizAppHomePlugin) {
                    String appId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_APPID);
                    // A fixed app id is supplied when none was passed.
                    if (StringUtils.isEmpty(appId)) {
                        this.getView().getFormShowParameter().setCustomParam(KEY_APPID, "1ZY6U=RCHA6Y");
                    }

                    /*重新注册菜单过滤监听，再重绘导航菜单*/
                    this.initTreeMenuDataListener();

                    // The redraw comes after the listener is added, so the rebuilt nodes pass
                    // through the filter, which re-reads the subscriptions into the just-cleared
                    // session cache.
                    BizAppHomePlugin bizAppHomePlugin = (BizAppHomePlugin)formPlugin;
                    JSONArray menus = bizAppHomePlugin.getMenuArray(); // 获取菜单
                    JSONArray qingMenus = bizAppHomePlugin.getQingMenuArray(); // 获取分析菜单
                    qingMenus = CommonUtil.nullIfEmpty(qingMenus);
                    bizAppHomePlugin.renderNavigation(menus, qingMenus); // 重新绘制树形菜单
                    // Stops at the first matching plugin.
                    break;
                }
            }
            FormTools.cachePageId(this.getView());
        }
    }

    @Override
    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        /*点击的菜单对应当前页面时，切换到主页签*/
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo("ids", treeNodeEvent.getNodeId().toString());
        // The clicked node is looked up in the "ids" app metadata; ids with no menu info do
        // nothing.
        if (menu != null) {
            String formId = menu.getFormId();
            Tab mainTab = null;
            // When the menu opens this same form, the view switches to the main tab instead of
            // opening the form again.
            if (this.getView().getEntityId().equals(formId)) {
              mainTab = this.getView().getControl(KEY_TAB);
                if (mainTab != null) {
                    mainTab.activeTab(KEY_APPMIANTAB);
                }
            } else {
                /*菜单对应的应用未上线时弹出提示*/
                this.getCache().restore();
                // This is a per-form flag in the page cache; only the exact string "false"
                // triggers the notice, and the key is removed afterwards, so the notice shows once
                // each time the flag is set.
                String checkOnlineKey = "is_online_" + formId;
                if ("false".equals(this.getCache().get(checkOnlineKey))) {
                    String msg = ResManager.loadKDString("应用未上线，请等待上线后再查看！", "AppHomeFormPlugin_2", "ai-ids-plugin");
                    String detail = ResManager.loadKDString("您可以电话联系我们快速上线！0000-00000000", "AppHomeFormPlugin_3", "ai-ids-plugin");
                    this.getView().showConfirm(msg, detail,
                            MessageBoxOptions.OK, ConfirmTypes.Wait,null);
                    this.getCache().remove(checkOnlineKey);
                }
            }
        }
    }

    /**
     * Double clicks need no handling; the method exists to satisfy TreeMenuClickListener.
     */
    @Override
    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {

    }

    /**
     * Tab selection needs no handling; the method exists to satisfy TabSelectListener.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }
}
