/*
 * Single-field parameter bean that scopes the home-page overview request to one sub-service id.
 */
package kd.ai.ids.core.query.data;

/**
 * 首页概览查询参数
 */
public class HomeOverviewQuery {

    private String subServiceId;

    public HomeOverviewQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }
}
