/* Stand-in for the platform: the operation log. Each entry is kept in the store entity "bos_log_operation" and shown on the screen. */
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import standin.Screen;
import standin.Store;

public class LogServiceHelper {

    /** The store entity that holds the log: user, org, form, opname, opdesc, time. */
    public static final String ENTITY = "bos_log_operation";

    /** Logs an operation done on a form by the current user. */
    public static void addLog(IFormView view, String opName, String opDescription) {
        RequestContext rc = RequestContext.get();
        DynamicObject log = new DynamicObject(Store.type(ENTITY));
        log.set("user", rc == null ? 0L : rc.getCurrUserId());
        log.set("org", rc == null ? 0L : rc.getOrgId());
        log.set("form", view.getEntityId());
        log.set("opname", opName);
        log.set("opdesc", opDescription);
        log.set("time", new Date());
        Store.save(log);
        Screen.log(view.getPageId(), "operation log: " + opName + " - " + opDescription);
    }
}
