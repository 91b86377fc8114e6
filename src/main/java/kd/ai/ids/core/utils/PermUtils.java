/*
 * Checks a user's function permission, letting super users through.
 */
package kd.ai.ids.core.utils;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限工具
 */
public final class PermUtils {

    private PermUtils() {
    }

    /**
     * 用户是否有某应用某表单的权限项；超级用户拥有全部权限
     */
    public static boolean hasPermission(Long userId, String appId, String formId, String permItemId) {
        // A null user id is checked as user 0.
        long uid = userId == null ? 0L : userId;
        // The super-user check short-circuits, so the permission item is checked only for ordinary
        // users.
        return PermissionServiceHelper.isSuperUser(uid) || PermissionServiceHelper.checkPermission(uid, appId, formId, permItemId);
    }
}
