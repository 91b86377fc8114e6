/*
 * Builds a card that lists the tenant's subscribed data apps, grouped by app type, and handles
 * each row's action buttons. On data creation it loads the tenant, which is cached as JSON in the
 * page cache. It then fetches the sub-app list keyed by type and fills one card-entry row per app,
 * hiding the panels of types that have no apps. Buttons keyed "<action>_<typeKey>" are bound in
 * registerListener. On click, the plugin splits that key, reads the focused row of the type's
 * entry, checks the user's permission, and dispatches to apply-online, apply-offline, configure or
 * enter. The online and offline paths post to the IDS server, clear the subscription cache, update
 * the row status in place and write an operation log.
 */
package kd.ai.ids.plugin.card;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.ids.core.enumtype.AppIdentifierEnum;
import kd.ai.ids.core.enumtype.AppStatusEnum;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.enumtype.DataappPvaEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.IdsVersionEnum;
import kd.ai.ids.core.query.clientproxy.SubInitDashboardQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.ai.ids.core.service.IDashboardService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.PermUtils;
import kd.ai.ids.core.utils.TaskUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.tool.CommonTools;
import kd.ai.ids.plugin.tool.FormTools;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 应用列表卡片插件
 */
public class AppListCardPlugin extends BaseCardPlugin {
    /**
     * Action prefixes. Each is joined with "_" and an app type key to form a button key, for
     * example "enable_" plus the type key; click splits that key back apart.
     */
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_UNABLE = "unable";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_ENTER = "enter";
    /**
     * Entry and field prefixes already end with "_", so each is concatenated directly with a type
     * key to address that type's entry or one of its fields.
     */
    public static final String KEY_PREF_LIST = "list_";
    public static final String KEY_PREF_ID = "id_";
    public static final String KEY_PREF_NAME = "name_";
    public static final String KEY_PREF_STATUS = "status_";
    public static final String KEY_PREF_TYPE = "type_";
    public static final String KEY_PREF_LOGO = "logo_";
    public static final String KEY_PREF_PIC = "pic_";
    public static final String KEY_PREF_CANSUBSCRIBE = "cansubscribe_";
    public static final String KEY_PREF_SUBSERVICEID = "subserviceid_";
    public static final String KEY_PREF_SHOWHOMEPAGE = "showhomepage_";
    public static final String KEY_PREF_PRODUCT = "product_";
    public static final String KEY_PREF_BIZ_NAME = "biz_name_";
    public static final String KEY_PREF_DESCRIPE = "descripe_";
    /**
     * KEY_STATUS + "_" gives the same string as KEY_PREF_STATUS; click builds the status field key
     * this way.
     */
    public static final String KEY_STATUS = "status";

    /**
     * One panel per app type, hidden in afterCreateNewData when that type has no apps.
     */
    public static final String KEY_PREF_FLEXPANELAP = "flexpanelap_";

    /**
     * Client callback name; receiving it runs the view's "refresh" operation.
     */
    public static final String KEY_REFRESH = "refresh";

    private static final String KEY_TITLE_PANEL = "flexpanelap";

    /**
     * registerListener iterates these four action prefixes for every app type, and click matches
     * the first key segment against the same values.
     */
    private static final String[] KEY_CONTROL_PREF_KEY = new String[]{KEY_ENABLE, KEY_UNABLE, KEY_CONFIG, KEY_ENTER};

    public IDashboardService dashboardService() {
        return Services.get(IDashboardService.class);
    }

    /**
     * Reads the page cache first. On a miss it queries the tenant by the request's org, tenant and
     * account ids, and caches it only when the result is non-null, so a null tenant is queried
     * again on every call.
     */
    public TenantDTO getTenantDTO() {
        String s = this.getCache().get("tenantDTO");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null){
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        }
        return JSON.parseObject(s, TenantDTO.class);
    }

    @Override
    protected void refreshCard(Map<String, String> allConfigMap) {
        super.refreshCard(allConfigMap);
        // The title panel is visible only in design mode and hidden at runtime.
        if (isDesignMode()){
            getView().setVisible(Boolean.TRUE, KEY_TITLE_PANEL);
        }else{
            getView().setVisible(Boolean.FALSE, KEY_TITLE_PANEL);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // beginInit suppresses value-change handling while rows are filled; endInit sits in
        // finally so the model leaves init mode even if a service call throws.
        getModel().beginInit();
        try {
            JSONObject dataJo = null;
            RequestContext rc = RequestContext.get();
            String clientFullContextPath = rc.getClientFullContextPath();
            // A trailing slash is appended so getLogoUrl can simply concatenate the relative logo
            // path; for example, "/ierp" becomes "/ierp/".
            if (!org.apache.commons.lang3.StringUtils.endsWith(clientFullContextPath, "/")) {
                clientFullContextPath += "/";
            }
            TenantDTO tenantDTO = this.getTenantDTO();
            // With no tenant, dataJo stays null and every type panel that exists is hidden below.
            if (tenantDTO != null) {
                dataJo = dataAppService().getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
            }
            for (AppTypeEnum appType : AppTypeEnum.values()) {
                String targetKey = KEY_PREF_FLEXPANELAP + appType.getKey();
                // App types without a panel control on this card get no rows and no visibility
                // change.
                if (getControl(targetKey) == null) {
                    continue;
                }
                // The response is keyed by type key; a missing or empty array hides that type's
                // panel.
                JSONArray subAppArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
                if (subAppArray == null || subAppArray.isEmpty()) {
                    getView().setVisible(Boolean.FALSE, targetKey);
                    continue;
                }
                //创建分录行：创建指定数量的空行。
                getModel().batchCreateNewEntryRow(KEY_PREF_LIST + appType.getKey(), subAppArray.size());
                //赋值
                for (int index = 0; index < subAppArray.size(); index++) {
                    // Rows were batch-created beforehand, so element index of the array maps to
                    // entry row index.
                    JSONObject appJo = subAppArray.getJSONObject(index);
                    String appId = appJo.getString("appId");
                    String subServiceId = appJo.getString("subServiceId");
                    // showHomePage stays 0 unless the app is a sales-forecast app whose
                    // subscription service lookup returns an object.
                    int showHomePage = 0;
                    if (dataAppService().appIsSalesForecast(appId)) {
                        JSONObject subServiceJo = dataAppService().getSubService(rc.getOrgId(), tenantDTO.getTenantId(), appId);
                        if (subServiceJo != null) {
                            showHomePage = subServiceJo.getIntValue("showHomePage");
                        }
                    }
                    //string  String  应用id
                    getModel().setValue(KEY_PREF_ID + appType.getKey(), appId, index);
                    //string  String  应用名称
                    getModel().setValue(KEY_PREF_NAME + appType.getKey(), appJo.getString("appName"), index);
                    //string  String  订阅id
                    getModel().setValue(KEY_PREF_SUBSERVICEID + appType.getKey(), subServiceId, index);
                    //int    Integer 是否显示首页
                    getModel().setValue(KEY_PREF_SHOWHOMEPAGE + appType.getKey(), showHomePage, index);
                    //string  String  应用对应业务或产品
                    getModel().setValue(KEY_PREF_PRODUCT + appType.getKey(), appJo.getString("productName"), index);
                    //string  String  应用对应业务
                    getModel().setValue(KEY_PREF_BIZ_NAME + appType.getKey(), appJo.getString("bussinessName"), index);
                    //string  String  应用简单描述
                    getModel().setValue(KEY_PREF_DESCRIPE + appType.getKey(), appJo.getString("descripe"), index);
                    //int    Integer 应用状态，缺省为初始状态
                    Integer status = appJo.getInteger("status");
                    // An app with no status in the response is shown in the INIT state.
                    if (status == null) {
                        status = AppStatusEnum.INIT.getKey();
                    }
                    getModel().setValue(KEY_PREF_STATUS + appType.getKey(), status, index);
                    //int    int     应用类型
                    getModel().setValue(KEY_PREF_TYPE + appType.getKey(),appJo.getIntValue("type"), index);
                    //int    int     是否可订阅
                    getModel().setValue(KEY_PREF_CANSUBSCRIBE + appType.getKey(), appJo.getIntValue("canSubscribe"), index);
                    //string  String  应用的首页-缩略图链接
                    String logoUrl = this.getLogoUrl(clientFullContextPath, appId);
                    // The thumbnail is chosen by app kind in getLogoUrl rather than taken from the
                    // response.
                    getModel().setValue(KEY_PREF_PIC + appType.getKey(), logoUrl, index);
                }
            }
        } finally {
            getModel().endInit();
        }
        // Runs after endInit, whether or not any rows were created.
        FormTools.cachePageId(getView());
    }

    private String getLogoUrl(String clientFullContextPath, String dataAppId){
        // SSF's logo is the default. RFM is checked before PVA, so an id matching both gets the
        // RFM logo. The result is the base path followed directly by the logo path.
        String logo = AppIdentifierEnum.SSF.getLogo();
        if (dataAppService().appIsRfm(dataAppId)){
            logo = AppIdentifierEnum.RFM.getLogo();
        }else if(dataAppService().appIsPva(dataAppId)){
            logo = AppIdentifierEnum.PVA.getLogo();
        }
        return String.format("%s%s", clientFullContextPath, logo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Only delegates to the base class.
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every action/type combination is tried; a missing or non-clickable control is skipped,
        // so a type may expose only some of the four buttons.
        for (AppTypeEnum appType : AppTypeEnum.values()) {
            for (String prefKey : KEY_CONTROL_PREF_KEY) {
                Control c = getControl(prefKey + "_" + appType.getKey());
                if (c instanceof ISuportClick) {
                    ((ISuportClick) c).addClickListener(this);
                }
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Other callback names are left to the base class only.
        if (KEY_REFRESH.equals(e.getName())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // If the source is not a Control, the key stays "", splitting yields a one-element array,
        // and the length check below ignores the click.
        String controlKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        // For example, "config_" plus a type key splits into {"config", typeKey}. A key containing
        // more than one "_" gives more than two parts and is ignored.
        String[] skey = controlKey.split("_"); //操作_应用类型
        int expectKeyLen = 2; //期望字符串长度
        if (skey.length == expectKeyLen) {
            String type = skey[1];
            AppTypeEnum typeEnum = AppTypeEnum.fromKey(type);
            // Keys whose second segment is not a known type key do nothing.
            if (typeEnum == null) {
                return;
            }
            CardEntry cardEntry = getControl(KEY_PREF_LIST + typeEnum.getKey());
            // All values passed to the actions come from the entry's focused row of the clicked
            // type.
            int focusRow = cardEntry.getEntryState().getFocusRow();
            String appId = (String) getModel().getValue(KEY_PREF_ID + typeEnum.getKey(), focusRow);
            String appName = (String) getModel().getValue(KEY_PREF_NAME + typeEnum.getKey(), focusRow);
            // The status field is read back as a String and parsed into the int the action methods
            // compare against.
            int status = Integer.parseInt((String) getModel().getValue(KEY_STATUS + "_" + typeEnum.getKey(), focusRow));
            String subServiceId = (String) getModel().getValue(KEY_PREF_SUBSERVICEID + typeEnum.getKey(), focusRow);
            //验证权限
            if (!hasPermission(skey[0])){
                // The tip text names the denied action; only enable, unable and config can be
                // denied, because hasPermission returns true for enter.
                String tip = "";
                if (KEY_ENABLE.equals(skey[0])){
                    tip = "申请上线";
                }else if (KEY_UNABLE.equals(skey[0])){
                    tip = "申请下线";
                }else if (KEY_CONFIG.equals(skey[0])){
                    tip = "配置预测对象范围";
                }
                String message = String.format("无\"%s\"的\"%s\"权限，请联系管理员。", appName, tip);
                getView().showErrorNotification(message);
                return;
            }
            //启用
            if (KEY_ENABLE.equals(skey[0])) {
                // Enable and unable also receive the type and row so they can update that row's
                // status after a successful request.
                this.appEnable(appId, appName, status, subServiceId, typeEnum, focusRow);
            } else if (KEY_UNABLE.equals(skey[0])) {
                //禁用
                this.appUnable(appId, appName, status, subServiceId, typeEnum, focusRow);
            } else if (KEY_CONFIG.equals(skey[0])) {
                //配置
                this.appConfig(appId);
            } else if (KEY_ENTER.equals(skey[0])) {
                this.appEnter(appId);
            }
        }
    }

    /**
     * Maps each action to a permission item on the "ids" app for the current user; any other
     * action, including enter, is allowed without a check.
     */
    private boolean hasPermission(String type){
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        String appId = AppMetadataCache.getAppInfo("ids").getAppId();
        if (KEY_ENABLE.equals(type)){
           return PermUtils.hasPermission(currentUserId, appId, "ids_apphome_applist", "APP_ONLINE");
        }else if (KEY_UNABLE.equals(type)){
            return PermUtils.hasPermission(currentUserId, appId, "ids_apphome_applist", "APP_OFFLINE");
        }else if (KEY_CONFIG.equals(type)){
            return PermUtils.hasPermission(currentUserId, appId, "ids_application_config","CONFIG-PREDICT-TARGET");
        }
        return true;
    }

    /**
     * 申请上线
     */
    private void appEnable(String appId, String appName, int status, String subServiceId, AppTypeEnum typeEnum, int focusRow) {
        // The service agreement must be granted first; otherwise a tip is shown and the agreement
        // form opens modally. With a grant, a common task is created and the request is built. An
        // OFFLINE app reuses its subscription through sub/online and targets APPLY_ONLINE. Any
        // other status creates a new subscription through sub/add, with data-center fields, and
        // targets WAIT_ACTIVE.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.getTenantDTO();
        if (agreementService().hasGrantAgreement(rc,tenantDTO.getTenantId())) {
            TaskUtils.createCommonTask(tenantDTO, rc.getCurrUserId(), rc.getOrgId());
            JSONObject paramsJo = new JSONObject();
            paramsJo.put("appId", appId);
            paramsJo.put("customerId", tenantDTO.getCustomerId());
            paramsJo.put("tenantId", tenantDTO.getTenantId());
            // The INIT value is always replaced by one of the two branches below.
            AppStatusEnum successTargetStatus = AppStatusEnum.INIT;
            BaseResult baseResult;
            if (status == AppStatusEnum.OFFLINE.getKey()) {
                paramsJo.put("subServiceId", subServiceId);
                baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/app/customer/sub/online", paramsJo);
                successTargetStatus = AppStatusEnum.APPLY_ONLINE;
            } else {
                paramsJo.put("dataCenter", tenantDTO.getDataCenter());
                paramsJo.put("dataCenterId", tenantDTO.getDataCenterId());
                paramsJo.put("clientId", "");
                baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/app/customer/sub/add", paramsJo);
                successTargetStatus = AppStatusEnum.WAIT_ACTIVE;
            }
            // Success is judged only by the error code matching BaseResult.SUCCESS; otherwise the
            // server's Chinese description is shown and a failure log is written.
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                JSONObject dataJo = baseResult.getDataAsJSONObject();
                //清除订阅缓存
                dataAppService().removeSubserviceCache(rc.getOrgId(), rc.getTenantId(), appId);
                getView().showSuccessNotification(String.format("“%s”%s", appName,
                        ResManager.loadKDString("已申请上线。", "AppListCardPlugin_0", "ai-ids-plugin", new Object[0])));
                FormTools.notifyAppHomeMenuRefresh(getView());
                // Only the status field of the focused row changes; the rest of the card is not
                // reloaded.
                getModel().setValue(KEY_PREF_STATUS + typeEnum.getKey(), successTargetStatus.getKey(), focusRow);
                // The subscription id returned by the server is used only to initialise dashboards
                // for statistics-type apps.
                String newSubServiceId = dataJo.getString("subServiceId");
                if (typeEnum.getKey().equalsIgnoreCase(AppTypeEnum.STATISTICS.getKey())) {
                    // Dashboard initialisation runs through ThreadUtils with the RequestContext
                    // captured on the click thread.
                    ThreadUtils.execute(() -> subInit(rc, appId, newSubServiceId));
                }
                //触发更新租户领域模型
                uploadTenantModelOnce(appId, rc, tenantDTO);
                // Logs are written only on the paths that reached the server.
                LogServiceHelper.addLog(getView(), "申请上线", String.format("应用:%s，申请上线-成功", appId));
            } else {
                getView().showErrorNotification(baseResult.getDescriptionCn());
                LogServiceHelper.addLog(getView(), "申请上线", String.format("应用:%s，申请上线-失败", appId));
            }
        } else {
            // The agreement form is opened without a callback, so the user must click enable again
            // after signing.
            getView().showTipNotification(ResManager.loadKDString("申请上线应用前需签署《智能数据服务协议》。", "AppListCardPlugin_1", "ai-ids-plugin", new Object[0]));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ids_service_agreement");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }


    /**
     * Wraps the app id and the new subscription id in a dashboard query and passes it to the
     * dashboard service for the request's org.
     */
    private void subInit(RequestContext rc, String appId, String subServiceId) {
        SubInitDashboardQuery subInitDashboardQuery = new SubInitDashboardQuery();
        subInitDashboardQuery.setAppId(appId);
        subInitDashboardQuery.setSubServiceId(subServiceId);
        dashboardService().subInit(rc.getOrgId(), subInitDashboardQuery);
    }

    private void uploadTenantModelOnce(String appId, RequestContext rc, TenantDTO tenantDTO) {
        // The sync starts only when model info exists and its count is zero or less. A null info
        // result skips the sync.
        TenantModelInfoDTO tenantModelInfoDTO = tenantModelService().getTenantModelInfo(rc.getOrgId(), tenantDTO.getTenantId());
        //未更新过领域模型时，需要更新
        if (tenantModelInfoDTO != null && tenantModelInfoDTO.getCount() <= 0) {
            // The description joins the user name, localized text and app id. It both labels the
            // pooled task and is passed to syncTenantModel.
            final String description = String.format("%s%s(%s)%s", rc.getUserName(),
                    ResManager.loadKDString("订阅应用", "AppListCardPlugin_2", "ai-ids-plugin", new Object[0]), appId,
                    ResManager.loadKDString("触发更新租户领域模型", "AppListCardPlugin_3", "ai-ids-plugin", new Object[0]));
            ThreadPools.executeOnceIncludeRequestContext(description,
                    () -> tenantModelService().syncTenantModel(rc.getOrgId(), description, tenantDTO.getTenantId(), CommonTools.getProductVersion()));
        }
    }

    /**
     * 申请下线
     */
    private void appUnable(String appId, String appName, int status, String subServiceId, AppTypeEnum typeEnum, int focusRow) {
        // No agreement check here. The existing subscription id is posted to sub/cancel, and on
        // success the row moves to APPLY_OFFLINE.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.getTenantDTO();
        JSONObject paramsJo = new JSONObject();
        paramsJo.put("appId", appId);
        paramsJo.put("subServiceId", subServiceId);
        paramsJo.put("customerId", tenantDTO.getCustomerId());
        paramsJo.put("tenantId", tenantDTO.getTenantId());
        BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/ids/app/customer/sub/cancel", paramsJo);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            dataAppService().removeSubserviceCache(rc.getOrgId(), rc.getTenantId(), appId);
            getView().showSuccessNotification(String.format("“%s”%s", appName,
                    ResManager.loadKDString("已申请下线。", "AppListCardPlugin_4", "ai-ids-plugin", new Object[0])));
            FormTools.notifyAppHomeMenuRefresh(getView());
            getModel().setValue(KEY_PREF_STATUS + typeEnum.getKey(), AppStatusEnum.APPLY_OFFLINE.getKey(), focusRow);
            LogServiceHelper.addLog(getView(), "申请下线", String.format("申请下线-成功，应用:%s", appId));
        } else {
            getView().showErrorNotification(baseResult.getDescriptionCn());
            LogServiceHelper.addLog(getView(), "申请下线", String.format("申请下线-失败，应用:%s", appId));
        }
    }


    private void appConfig(String appId) {
        // Only sales-forecast apps have a config form. A BIC-version tenant gets
        // ids_application_config, and any other version gets the standard sales-forecast config
        // form.
        if (dataAppService().appIsSalesForecast(appId)) {
            TenantDTO tenantDTO = this.getTenantDTO();
            String caption = ResManager.loadKDString("应用配置", "AppListCardPlugin_5", "ai-ids-plugin", new Object[0]);
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(tenantDTO.getIdsVersion(), IdsVersionEnum.BIC.getKey())){
                PopAppUtils.showFormOnlyOnce(this.getView(), "ids_application_config", caption, null);
            }else{
                PopAppUtils.showFormOnlyOnce(this.getView(), IdsFormIdEnum.IDS_SF_STD_APP_CONFIG.getId(), caption, null);
            }
        }
    }


    private void appEnter(String dataappId) {
        // Sales-forecast apps open their home form. PVA apps open the dashboard analysis form with
        // the PVA identifier and a caption of "<app name>-主题分析". Other apps do nothing.
        if (dataAppService().appIsSalesForecast(dataappId)) {
            PopAppUtils.showFormOnlyOnce(this.getView(), "ids_sale_forecast_home", null, null);
        }else if (dataAppService().appIsPva(dataappId)){
            String appName = DataappPvaEnum.getIdAppById(dataappId).getName();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("appIdentifier", AppIdentifierEnum.PVA.getKey());
            PopAppUtils.showFormOnlyOnce(this.getView(), IdsFormIdEnum.IDS_DASHBOARD_ANA.getId(), String.format("%s-主题分析", appName), customParams);
        }
    }
}
