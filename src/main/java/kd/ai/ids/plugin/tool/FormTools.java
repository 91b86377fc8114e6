/*
 * Pushes UI actions to browser pages, either inside the current request or from asynchronous code
 * that has no response to carry them. cachePageId records a page's id in the session cache under
 * its entity id plus "/pageId", and addClientCallBack reads those entries back to reach other open
 * pages. A target page must therefore have cached its id before it can be notified. The async
 * methods build a list of {a, p} action maps, serialize it to JSON and push it to the root page
 * through the message sender. showLoading and hideLoading instead queue setPageLoading actions on
 * the current view's client proxy.
 */
package kd.ai.ids.plugin.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.cache.SessionCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.LoadingType;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;

/**
 * 表单操作相关工具 <br>
 * <p>
 * （此工具类为前后端串行调用的API） serial(串行)
 *
 */
public class FormTools {

    public static final String KEY_PAGE_ID = "pageId";
    public static final String KEY_ACTIONS = "actions";

    private FormTools() {
    }

    /**
     * 缓存页面id，用户后续从缓存中获取view
     *
     * @param formView
     */
    public static void cachePageId(IFormView formView) {
        // For entity "ids_apphome" the key is "ids_apphome/pageId". A later page of the same
        // entity overwrites the entry, so only the most recent page id is kept.
        SessionCache.get().put(formView.getEntityId() + "/" + KEY_PAGE_ID, formView.getPageId());
    }

    public static void notifyAppHomeMenuRefresh(IFormView formView) {
        addClientCallBack(formView, "refreshMenu", "ids_apphome");
    }

    public static void notifyMyServiceCardRefresh(IFormView formView) {
        addClientCallBack(formView, "refresh", "ids_my_service", "ids_apphome_applist");
    }

    /**
     * 添加页面clientCallback，让对应页面做刷新
     *
     * @param formView        当前页面
     * @param callBackName    clientCallback的方法名
     * @param targetPage 页面标识，理论上同一个页面在一个浏览器会话中唯一,entityId
     */
    public static void addClientCallBack(IFormView formView, String callBackName, String... targetPage) {
        if (targetPage == null || targetPage.length == 0) {
            return;
        }
        // Keys are built the same way as in cachePageId, so a single mget fetches the ids of all
        // targets.
        String key[] = new String[targetPage.length];
        for (int i = 0; i < targetPage.length; i++) {
            key[i] = targetPage[i] + "/" + KEY_PAGE_ID;
        }
        List<String> pageIdList = SessionCache.get().mget(key);
        for (String pageId : pageIdList) {
            // Targets that never cached an id come back empty and are skipped, as are ids for
            // which no view is found.
            if (StringUtils.isNotEmpty(pageId)) {
                IFormView targetView = formView.getViewNoPlugin(pageId);
                if (targetView != null) {
                    targetView.addClientCallBack(callBackName);
                    // The callback is queued on the target view, and the target view is then
                    // handed to the current view to send its actions.
                    formView.sendFormAction(targetView);
                }
            }
        }

    }

    /**
     * 异步弹框;
     * <p>
     * 此方法适用于 「异步方法」中：调用此方法不能有接口响应<br>
     * 弹框后只可点击按钮，隐藏弹框，不会执行回调doAfterConfirm事件
     *
     * @param rootPageId   当前请求pageId，rootPageId
     * @param parentPageId
     * @param msg
     * @param detail
     */
    public static void showConfirmAsync(String rootPageId, String parentPageId, String msg, String detail) {
        IFormView parentFormView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        if (parentFormView == null) {
            return;
        }
        // The confirm is only queued on the parent view. The lines below collect its queued
        // actions and push them as a sendDynamicFormAction message, because no response is
        // returned to deliver them.
        parentFormView.showConfirm(msg, detail, MessageBoxOptions.OK, ConfirmTypes.Wait, null);

        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", parentPageId);
        arg.put("actions", parentFormView.getActionResult());

        Map<String, Object> data = new HashMap<>();
        data.put("a", "sendDynamicFormAction");
        data.put("p", Collections.singletonList(arg));
        // The pushed JSON is a one-element list, [{a: sendDynamicFormAction, p: [{pageId:
        // parentPageId, actions: ...}]}], addressed to the root page.
        MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(Collections.singletonList(data)));
    }

    public static void showLoadingAsync(String rootPageId) {
        loadingAsync(rootPageId, true);
    }

    public static void hideLoadingAsync(String rootPageId) {
        loadingAsync(rootPageId, false);
    }

    private static void loadingAsync(String rootPageId, boolean visible) {

        Map<String, Object> data = new HashMap<>();

        List<Map<String, Object>> paraList = new ArrayList<>();
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("type", LoadingType.Default.getType());
        paraMap.put("visible", visible);
        paraMap.put("pageId", rootPageId);
        paraList.add(paraMap);

        data.put("p", paraList);
        data.put("a", "setPageLoading");

        List<Map<String, Object>> result = new ArrayList<>();
        result.add(data);

        // Same message shape as showConfirmAsync, but with a setPageLoading action whose pageId is
        // the root page itself.
        MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(result));
    }


    /**
     * 显示context loading。
     *
     * @param formView
     * @param targetPageId 需要显示context loading的pageId
     * @param msg          loading text
     */
    public static void showLoading(IFormView formView, String targetPageId, LocaleString msg) {
        List<Map<String, Object>> paraList = new ArrayList<>();
        Map<String, Object> paraMap = new HashMap<>();
        // A null msg leaves out the text key, so the action carries no text.
        if (msg != null) {
            paraMap.put("text", msg.toString());
        }
        paraMap.put("type", LoadingType.Default.getType());
        paraMap.put("visible", Boolean.TRUE);
        paraMap.put("pageId", targetPageId);
        paraList.add(paraMap);

        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        if (proxy != null) {
            // Hiding first queues a visible=false action ahead of the show, which clears any
            // loading already on that page before the new one appears. With no proxy, nothing is
            // queued at all.
            hideLoading(formView, targetPageId);
            proxy.addAction("setPageLoading", paraList);
        }

    }

    /**
     * 隐藏context loading。
     *
     * @param formView
     * @param targetPageId 需要隐藏context loading的pageId
     */
    public static void hideLoading(IFormView formView, String targetPageId) {
        List<Map<String, Object>> paraList = new ArrayList<>();
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("type", LoadingType.Default.getType());
        paraMap.put("visible", Boolean.FALSE);
        paraMap.put("pageId", targetPageId);
        paraList.add(paraMap);
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        if (proxy != null) {
            proxy.addAction("setPageLoading", paraList);
        }

    }

}
