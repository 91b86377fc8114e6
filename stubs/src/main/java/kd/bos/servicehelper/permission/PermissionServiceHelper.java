/* Stand-in for the platform: function and data permissions, answered from the permission records ("perm_record") and users ("bos_user") in the seed data. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

/**
 * A permission record {user, app, form, permitem[, org]} grants a user a permission item of a form
 * of an app (app = the app's id); with an org it also lets the user see that org's data, and an
 * empty org is a data rule that grants none.
 */
public class PermissionServiceHelper {

    /** The store entity of the permission records. */
    public static final String ENTITY = "perm_record";

    /** True when a record grants the user the permission item on the form of the app. */
    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return QueryServiceHelper.exists(ENTITY, grants(userId, appId, formId, permItemId));
    }

    /** True when the user's "bos_user" record is marked "issuperuser". */
    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    /**
     * The data rule of the current user for a permission item: "org in (…)" over the orgs of the
     * user's records for it (none when their org is empty), or null when none of them has an org.
     */
    public static QFilter getOperationRuleFilter(String appNumber, String formId, String permItemId, StringBuilder noPermissionMessage) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        String appId = app != null && app.getAppId() != null ? app.getAppId() : appNumber;
        List<Long> orgs = new ArrayList<>();
        boolean rule = false;
        for (DynamicObject rec : Store.query(ENTITY, grants(RequestContext.get().getCurrUserId(), appId, formId, permItemId))) {
            String org = rec.getString("org");
            rule = rule || org != null;
            if (org != null && !org.isEmpty()) {
                orgs.add(Long.parseLong(org));
            }
        }
        return rule ? new QFilter("org", "in", orgs) : null;
    }

    private static QFilter[] grants(long userId, String appId, String formId, String permItemId) {
        return new QFilter("user", "=", userId).and("app", "=", appId).and("form", "=", formId)
                .and("permitem", "=", permItemId).toArray();
    }
}
