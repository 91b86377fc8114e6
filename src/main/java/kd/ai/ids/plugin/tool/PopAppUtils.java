/*
 * Opens pages as tabs of the main page, or re-activates them when they are already open. Both
 * public methods end in activate when the page exists; activate optionally retitles the target
 * view, activates it and sends its actions through the calling view. Only showFormOnlyOnce opens a
 * new tab when no page is found.
 */
package kd.ai.ids.plugin.tool;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 在主页面以页签方式打开应用页面的工具
 */
public class PopAppUtils {

    private PopAppUtils() {
    }

    /**
     * 以主页面新页签打开表单；该表单已打开时只激活其页签，不重复打开。
     * 页面 id 为表单标识加主页面的页面 id，同一主页面内每个表单只有一个页签
     *
     * @param view         当前页面
     * @param formId       表单标识
     * @param caption      页签标题，为空时取表单名称
     * @param customParams 自定义参数，可为空
     */
    public static void showFormOnlyOnce(IFormView view, String formId, String caption, Map<String, Object> customParams) {
        IFormView mainView = view.getMainView();
        // With formId ids_x and main page id p1, the page id is ids_xp1; a view without a main
        // view uses its own page id instead.
        String pageId = formId + (mainView != null ? mainView.getPageId() : view.getPageId());
        IFormView opened = view.getViewNoPlugin(pageId);
        if (opened != null) {
            activate(view, opened, caption);
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setPageId(pageId);
        fsp.setCaption(caption);
        fsp.setCustomParams(customParams);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(fsp);
    }

    /**
     * 激活已打开的页签
     *
     * @param pageId 页签的页面 id
     * @param view   当前页面
     * @param params 调用方传入 view（当前页面）、formnumber（表单标识）、parametertype（参数类型）、appname（页签标题，可选）；
     *               这里只用 appname
     */
    public static void activatePage(String pageId, IFormView view, Map<String, Object> params) {
        IFormView target = view.getViewNoPlugin(pageId);
        if (target == null) {
            // An unknown page id does nothing: no tab is opened here.
            return;
        }
        // Null params or a missing appname leaves the tab's title unchanged.
        activate(view, target, params == null ? null : params.get("appname"));
    }

    /**
     * 激活页签 target，appName 不为空时作为其标题
     */
    private static void activate(IFormView view, IFormView target, Object appName) {
        if (appName != null) {
            target.setFormTitle(new LocaleString(appName.toString()));
        }
        target.activate();
        view.sendFormAction(target);
    }
}
