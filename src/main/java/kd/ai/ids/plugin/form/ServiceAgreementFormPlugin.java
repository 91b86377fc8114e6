/*
 * Drives the service-agreement dialog. On load it resolves the tenant, switches the buttons by
 * whether the tenant has already granted the agreement, and fetches the agreement HTML from the
 * ids server, falling back to a localized "no matching agreement" text. Clicks on agree and
 * release are checked against per-button permissions before any request. Agree posts a grant
 * request directly. Release first asks for confirmation, and confirmCallBack posts the cancel
 * request when the user answers Yes. After either request succeeds, the my-service card is told to
 * refresh and the dialog closes; agree and release clicks are written to the operation log.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.PermUtils;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * <p>
 * 智能数据服务协议：FormPlugin
 * </p>
 */
public class ServiceAgreementFormPlugin extends BaseFormPlugin {
    /**
     * 协议内容 Html 控件 Key
     */
    private final static String KEY_HTML_AGREEMENTCONTNET = "agreementcontent";
    /**
     * 同意协议按钮 Key
     */
    private final static String KEY_BTN_OK = "btnok";
    /**
     * 已同意协议，继续授权按钮 Key
     */
    private final static String KEY_BTN_CLOSE = "btnclose";
    /**
     * 不同意协议，取消授权按钮 Key
     */
    private final static String KEY_BTN_CANCEL = "btncancel";
    /**
     * 解除协议，取消授权按钮 Key
     */
    private final static String KEY_BTN_AGREEMENT_CANCEL = "btnagreementcancel";
    /**
     * Label-解除授权协议取消按钮动作消息-Key
     */
    private final static String KEY_AGREEMENT_CANCEL = "agreementcancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three buttons are routed to click; the cancel button's key is used here
        // solely for visibility switching.
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_AGREEMENT_CANCEL, KEY_BTN_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        RequestContext rc = RequestContext.get();
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // Denied clicks stop here with an error naming the action. The tip stays empty for other
        // keys, but hasPermission always passes those.
        if (!hasPermission(btnKey)) {
            String tip = "";
            if (KEY_BTN_OK.equals(btnKey)) {
                tip = "同意协议";
            } else if (KEY_BTN_AGREEMENT_CANCEL.equals(btnKey)) {
                tip = "解除协议";
            }
            String message = String.format("无\"智能数据服务协议\"的\"%s\"权限，请联系管理员。", tip);
            this.getView().showErrorNotification(message);
            return;
        }
        switch (btnKey) {
            case KEY_BTN_OK:
                TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
                // Without tenant information no grant request is sent; the error is shown and the
                // switch exits.
                if (tenantDTO == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到租户信息，请联系管理员。", "ServiceAgreementFormPlugin_2", "ai-ids-plugin", new Object[0]));
                    break;
                }
                JSONObject paramsJo = new JSONObject();
                paramsJo.put("tenantId", tenantDTO.getTenantId());
                // Formatted as name(id) so the server record carries both the display name and the
                // user id.
                paramsJo.put("userName", String.format("%s(%s)", rc.getUserName(), rc.getCurrUserId()));
                paramsJo.put("platformCode", labelService().getPlatformCode());
                paramsJo.put("lastUserId", rc.getCurrUserId());
                paramsJo.put("lastUserName", rc.getUserName());
                BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/agreement/grant/add", paramsJo);
                // Success means errcode equals BaseResult.SUCCESS; any other code shows the
                // server's Chinese description and logs a failure.
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    // Notifies the card while this view is still open, then closes the dialog and
                    // records the success.
                    FormTools.notifyMyServiceCardRefresh(this.getView());
                    this.getView().close();
                    LogServiceHelper.addLog(this.getView(), "同意协议", "同意协议-成功");
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());
                    LogServiceHelper.addLog(this.getView(), "同意协议", "同意协议-失败");
                }
                break;
            case KEY_BTN_AGREEMENT_CANCEL:
                // The callback id ties the later confirmCallBack to this prompt. The log entry is
                // written when the prompt is shown, whether or not the user confirms.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_AGREEMENT_CANCEL, this);
                String confirmTip = ResManager.loadKDString("您是否确定要解除智能数据服务协议，解除协议将下线所有智能数据应用！", "ServiceAgreementFormPlugin_0", "ai-ids-plugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                LogServiceHelper.addLog(this.getView(), "解除协议", "解除协议");
                break;
            case KEY_BTN_CLOSE:
                this.getView().close();
                break;
        }
    }

    private boolean hasPermission(String btnKey) {
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        String appId = AppMetadataCache.getAppInfo("ids").getAppId();
        // Only agree and release need function permissions on ids_service_agreement; any other
        // key, such as close, returns true.
        if (KEY_BTN_OK.equals(btnKey)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_service_agreement", "SERVICE-AGREEMENT-OK");
        } else if (KEY_BTN_AGREEMENT_CANCEL.equals(btnKey)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_service_agreement", "SERVICE-AGREEMENT-RELIEVE");
        }
        return true;
    }

    /**
     * 处理解除协议操作后再次调用后续操作
     *
     * @param messageBoxClosedEvent 消息框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on this prompt's callback id with a Yes result; Cancel leaves the agreement
        // untouched.
        if (StringUtils.equals(KEY_AGREEMENT_CANCEL, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            JSONObject paramsJo = new JSONObject();
            paramsJo.put("tenantId", tenantDTO.getTenantId());
            paramsJo.put("lastUserId", rc.getCurrUserId());
            paramsJo.put("lastUserName", rc.getUserName());
            BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/agreement/grant/cancel", paramsJo);
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                // After a successful release the cached sub-service data for this org and tenant
                // is cleared so later lookups are rebuilt.
                dataAppService().removeSubserviceCache(rc.getOrgId(), rc.getTenantId(), null);
                this.getView().showSuccessNotification(baseResult.getDescriptionCn());
                this.getView().close();
                // Re-evaluates button visibility against the grant state after the cancel request.
                this.setControlVisible(rc, tenantDTO);
                FormTools.notifyMyServiceCardRefresh(this.getView());
            } else {
                this.getView().showErrorNotification(baseResult.getDescriptionCn());
            }
        }
    }

    /**
     * 在创建新数据之后加载型态 页面渲染后load协议内容
     *
     * @param e 平台参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        IFormView view = this.getView();
        // A null tenant counts as not granted, so agree and cancel are shown.
        this.setControlVisible(rc, tenantDTO);
        String agreementContent = ResManager.loadKDString("无匹配协议，请联系管理员！", "ServiceAgreementFormPlugin_1", "ai-ids-plugin", new Object[0]);
        if (tenantDTO != null) {
            JSONObject paramsJo = new JSONObject();
            paramsJo.put("tenantId", tenantDTO.getTenantId());
            paramsJo.put("platformCode", labelService().getPlatformCode());
            BaseResult baseResult = idsServer().getBaseResultByPost(rc.getOrgId(), "/ids/clientproxy/agreement/info/get", paramsJo);
            // The fallback text is replaced only when the call succeeds and returns non-null data.
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
                JSONObject dataJo = baseResult.getDataAsJSONObject();
                agreementContent = dataJo.getString("content");
            }
        }
        Html html = view.getControl(KEY_HTML_AGREEMENTCONTNET);
        html.setConent(agreementContent);
    }

    private void setControlVisible(RequestContext rc, TenantDTO tenantDTO) {
        IFormView view = this.getView();
        // Granted hides agree/cancel and shows close/release; otherwise the opposite pair is
        // shown, so exactly two of the four buttons are visible.
        if (tenantDTO != null && this.agreementService().hasGrantAgreement(rc, tenantDTO.getTenantId())) {
            view.setVisible(Boolean.FALSE, KEY_BTN_OK, KEY_BTN_CANCEL);
            view.setVisible(Boolean.TRUE, KEY_BTN_CLOSE, KEY_BTN_AGREEMENT_CANCEL);
        } else {
            view.setVisible(Boolean.TRUE, KEY_BTN_OK, KEY_BTN_CANCEL);
            view.setVisible(Boolean.FALSE, KEY_BTN_CLOSE, KEY_BTN_AGREEMENT_CANCEL);
        }
    }
}
