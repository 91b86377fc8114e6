/*
 * Parameter bean for listing dashboard groups together with their dashboards, scoped by a
 * sub-service id and optionally narrowed by a name keyword.
 */
package kd.ai.ids.core.query.clientproxy;

/**
 * 取仪表盘分组（含仪表盘）列表参数
 */
public class GetDashboardGroupListQuery {

    /**
     * Sub-service whose dashboard groups are listed.
     */
    private String subServiceId;

    /**
     * 按名称搜索的关键字，可空
     */
    private String searchKey;

    public GetDashboardGroupListQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
