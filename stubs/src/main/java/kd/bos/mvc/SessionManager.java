/* Stand-in for the platform: the current user session's pages. */
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The view of an open page, without running its plug-ins. */
    public IFormView getViewNoPlugin(String pageId) {
        return standin.Session.view(pageId);
    }
}
