/* Stand-in for the platform: apps and their menus, read from metadata/app_<number>.json. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        JSONObject app = standin.Meta.app(appNumber);
        return app == null ? null : app.toJavaObject(AppInfo.class);
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appNumber) {
        List<AppMenuInfo> menus = new ArrayList<>();
        JSONObject app = standin.Meta.app(appNumber);
        if (app != null) {
            menus.addAll(app.getJSONArray("menus").toJavaList(AppMenuInfo.class));
        }
        return menus;
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        for (AppMenuInfo menu : getAppMenusInfoByAppId(appNumber)) {
            if (menu.getId().equals(menuId)) {
                return menu;
            }
        }
        return null;
    }
}
