/*
 * Parameter bean for fetching one dashboard. It identifies the dashboard by id within a tenant and
 * sub-service, says whether a guest token for embedding is wanted, and carries zero or more
 * GetDashboardFilterQuery filters.
 */
package kd.ai.ids.core.query.clientproxy;

import java.util.List;

/**
 * 取仪表盘参数
 */
public class GetDashboardQuery {

    /**
     * 仪表盘 id
     */
    private Long id;

    private String tenantId;

    private String subServiceId;

    /**
     * 是否需要嵌入用的访客令牌
     */
    private Boolean needGuestToken;

    /**
     * 过滤条件
     */
    private List<GetDashboardFilterQuery> filters;

    public GetDashboardQuery() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    /**
     * Boxed Boolean, so null is possible besides true and false, and unboxing a null value throws
     * NullPointerException.
     */
    public Boolean getNeedGuestToken() {
        return needGuestToken;
    }

    public void setNeedGuestToken(Boolean needGuestToken) {
        this.needGuestToken = needGuestToken;
    }

    /**
     * The list is stored and returned by reference, so adding a filter through this getter changes
     * the query itself.
     */
    public List<GetDashboardFilterQuery> getFilters() {
        return filters;
    }

    public void setFilters(List<GetDashboardFilterQuery> filters) {
        this.filters = filters;
    }
}
