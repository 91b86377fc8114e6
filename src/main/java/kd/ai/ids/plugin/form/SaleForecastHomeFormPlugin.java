/*
 * Backs the sales-forecast home page: after new data is created it resolves the tenant and the
 * sales-forecast sub-service id, keeps that id in the page cache, and pushes the sub-service's
 * config status into the home-page custom control for the client to render. Menu clicks raised by
 * the same control are matched to a menu of the "ids" app by form id. A match either reactivates a
 * tab already open for that menu or opens the form as a new main-window tab. A cached "false"
 * online flag for the form then shows a wait notice once. getSubServiceId only reads the cache, so
 * loadConfigStatus relies on afterCreateNewData having stored the id first.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.CustomBaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;

/**
 * <p>
 * 销售预测应用主页面：FormPlugin
 * </p>
 */
public class SaleForecastHomeFormPlugin extends BaseFormPlugin {

    /**
     * Key of the custom control that both receives the config payload and raises the menuClick
     * events handled in customEvent.
     */
    private static final String KEY_CUSTOM_CONTROL = "saleforecasthomepage";

    private static final String KEY_EVENT_NAME_MENU_CLICK = "menuClick";

    private static final String KEY_FORM_ID = "formId";

    /**
     * 销售预测应用的子服务Id Subservice id
     *
     * @return subServiceId
     */
    private String getSubServiceId() {
        // Yields null if afterCreateNewData has not yet stored the value for this page.
        return (String) this.getCache().get("subServiceId");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 在创建新数据之后加载型态 页面渲染后load配置加载情况
     *
     * @param e 平台参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext rc = RequestContext.get();
        // The sub-service is then looked up with the tenant id from this DTO rather than the raw
        // request tenant id.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        // Stored before loadConfigStatus runs, because that method reads the id back through
        // getSubServiceId.
        this.getCache().put("subServiceId", subServiceId);
        this.loadConfigStatus();
    }

    private void loadConfigStatus() {
        Date now = new Date();
        RequestContext rc = RequestContext.get();
        CustomControl customControl = this.getControl(KEY_CUSTOM_CONTROL);
        BaseResult baseResult = dataAppService().getConfigStatus(rc.getOrgId(), getSubServiceId());
        // Wraps the server result with this page id and the CREATE_NEW_DATA event key, so the
        // payload tells the client which page and event it answers.
        CustomBaseResult customBaseResult = new CustomBaseResult(baseResult, getView().getPageId(), CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        Map<String, Object> customData = new HashMap<>();
        customData.put("data", customBaseResult.toJSONObject());
        // Current time in milliseconds. chartType and uniqueCode both tag the payload as the home
        // page.
        customData.put("timestamp", now.getTime());
        customData.put("chartType", "homePage");
        customData.put("pageId", this.getView().getPageId());
        customData.put("uniqueCode", "homePage");
        customControl.setData(customData);
    }

    /**
     * 处理自定义控件的菜单点击事件
     *
     * @param e 自定义事件参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // Only menuClick events from the home-page control are handled; every other control or
        // event falls through with no effect.
        if (KEY_CUSTOM_CONTROL.equals(controlKey)) {
            if (KEY_EVENT_NAME_MENU_CLICK.equals(eventName)) {
                JSONObject menuObj = JSON.parseObject(args);
                String formId = menuObj.getString(KEY_FORM_ID);
                String appNumber = "ids";
                List<AppMenuInfo> appMenuInfos = AppMetadataCache.getAppMenusInfoByAppId(appNumber);
                // Takes the first menu of the "ids" app whose form id matches and whose parameter
                // type is FormShowParameter. With no match the click is dropped without any
                // message.
                Optional<AppMenuInfo> optional = appMenuInfos.stream().filter(appMenuInfo -> formId.equals(appMenuInfo.getFormId()) && "FormShowParameter".equals(appMenuInfo.getParamType())).findFirst();
                if (!optional.isPresent()) {
                    return;
                }
                String menuId = optional.get().getId();
                IFormView mainView = this.getView().getMainView();
                String appPageId = "";
                if (mainView != null) {
                    String mainViewPageId = mainView.getPageId();
                    // Page ids are built by prefixing the main view's page id, e.g. "ids" + "p1"
                    // gives "idsp1". The bill page id uses the menu id the same way, so each menu
                    // has one fixed tab id per main view.
                    appPageId = appNumber + mainViewPageId;
                    String appId = AppMetadataCache.getAppInfo(appNumber).getAppId();
                    String billPageId = menuId + mainViewPageId;
                    // When a view with that bill page id already exists, it is activated instead
                    // of opening a second copy of the form.
                    if (null != mainView.getViewNoPlugin(billPageId)) {
                        Map<String, Object> hashMap = new HashMap<>();
                        hashMap.put("view", this.getView());
                        hashMap.put("formnumber", formId);
                        hashMap.put("parametertype", "FormShowParameter");
                        PopAppUtils.activatePage(billPageId, this.getView(), hashMap);
                    } else {
                        FormShowParameter formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId(formId);
                        formShowParameter.setAppId(appId);
                        formShowParameter.setCustomParam("appid", appId);
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                        // Opening under the fixed bill page id is what lets a later click find
                        // this tab and activate it.
                        formShowParameter.setPageId(billPageId);
                        IFormView fromView = this.getView().getView(appPageId);
                        fromView.showForm(formShowParameter);
                        // Pushes the showForm action queued on the app view out to the client.
                        this.getView().sendFormAction(fromView);
                    }
                }
                // The cache is keyed by the app page id, and restore loads the stored entries
                // before the flag is read.
                IdsPageCache cache = new IdsPageCache(appPageId);
                cache.restore();
                String checkOnlineKey = "is_online_" + formId;
                String expect = "false";
                // Only the exact string "false" triggers the notice. Removing the key and saving
                // afterwards makes the notice appear once per stored flag.
                if (expect.equals(cache.get(checkOnlineKey))) {
                    String msg = ResManager.loadKDString("应用未上线，请等待上线后再查看！", "AppHomeFormPlugin_2", "ai-ids-plugin", new Object[0]);
                    String detail = ResManager.loadKDString("您可以电话联系我们快速上线！0000-00000000", "AppHomeFormPlugin_3", "ai-ids-plugin", new Object[0]);
                    this.getView().showConfirm(msg, detail, MessageBoxOptions.OK, ConfirmTypes.Wait, null);
                    cache.remove(checkOnlineKey);
                    cache.saveChanges();
                }
            }
        }
    }
}
