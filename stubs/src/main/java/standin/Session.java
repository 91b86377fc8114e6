/* Stand-in for the platform: the user's browser session, its open pages and the one that has the focus. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;

public final class Session {

    /** The page id of the main window that holds the app's tabs. */
    public static final String ROOT_PAGE_ID = "root";

    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final List<FormView> FOCUS = new ArrayList<>();
    private static FormView awaitingAnswer;

    private Session() {
    }

    public static synchronized void clear() {
        PAGES.clear();
        FOCUS.clear();
        awaitingAnswer = null;
    }

    static synchronized void opened(FormView view) {
        PAGES.put(view.getPageId(), view);
        FOCUS.remove(view);
        FOCUS.add(view);
    }

    public static synchronized FormView view(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** The open pages, oldest first. */
    public static synchronized List<FormView> views() {
        return new ArrayList<>(PAGES.values());
    }

    static synchronized String formIdOf(String pageId) {
        FormView v = PAGES.get(pageId);
        return v == null ? null : v.getEntityId();
    }

    /** The page that has the focus: the last opened or activated one still open. */
    public static synchronized FormView current() {
        return FOCUS.isEmpty() ? null : FOCUS.get(FOCUS.size() - 1);
    }

    public static synchronized void activate(FormView view) {
        if (FOCUS.remove(view)) {
            FOCUS.add(view);
        }
    }

    /** A page showed a message box; the next answer goes to it. */
    public static synchronized void awaitAnswer(FormView view) {
        awaitingAnswer = view;
    }

    public static synchronized FormView awaitingAnswer() {
        return awaitingAnswer;
    }

    /** A page closed: it leaves the session and its parent hears of it when it asked to. */
    public static void closed(FormView view, Object returnData) {
        FormView parent;
        synchronized (Session.class) {
            PAGES.remove(view.getPageId());
            FOCUS.remove(view);
            parent = PAGES.get(view.getFormShowParameter().getParentPageId());
        }
        FormShowParameter fsp = view.getFormShowParameter();
        CloseCallBack cb = fsp.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            if (cb.getControlKey() != null) {
                Object control = parent.getControl(cb.getControlKey());
                if (control instanceof kd.bos.form.field.BasedataEdit) {
                    ((kd.bos.form.field.BasedataEdit) control).closedCallBack(e);
                }
                return;
            }
            parent.getPluginProxy().fire(p -> {
                Object target = cb.getPlugin();
                if (target == null || target == p || p.getClass().getName().equals(target)) {
                    p.closedCallBack(e);
                }
            });
        }
    }
}
