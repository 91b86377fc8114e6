/*
 * Single-field parameter bean carrying the application id whose information is requested.
 */
package kd.ai.ids.core.query.clientproxy.helper;

/**
 * 应用信息查询参数
 */
public class AppInfoQuery {

    private String appId;

    public AppInfoQuery() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
