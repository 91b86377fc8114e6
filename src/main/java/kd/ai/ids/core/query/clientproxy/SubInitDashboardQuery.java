/*
 * Parameter bean naming, by application id and sub-service id, which subscription's preset
 * dashboards to initialize; both fields start null until set.
 */
package kd.ai.ids.core.query.clientproxy;

/**
 * 应用订阅后初始化预置仪表盘的参数
 */
public class SubInitDashboardQuery {

    private String appId;

    private String subServiceId;

    public SubInitDashboardQuery() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }
}
