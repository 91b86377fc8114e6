/*
 * Relays dashboard operations for an organization to the server: subscription initialization,
 * group listing, and reading, saving and deleting dashboards. Each call posts to a path under one
 * prefix. The group list comes back as an array; every other call returns the server's whole
 * BaseResult.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;

import kd.ai.ids.core.entity.model.Dashboard;
import kd.ai.ids.core.query.clientproxy.GetDashboardGroupListQuery;
import kd.ai.ids.core.query.clientproxy.GetDashboardQuery;
import kd.ai.ids.core.query.clientproxy.SubInitDashboardQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDashboardService;

/**
 * 仪表盘：分组、仪表盘的读写与订阅初始化均在服务端
 */
public class DashboardServiceImpl extends AbstractIdsService implements IDashboardService {

    /**
     * Shared path prefix; each method appends its own suffix.
     */
    private static final String PREFIX = "/ids/clientproxy/dashboard/";

    @Override
    public BaseResult subInit(long orgId, SubInitDashboardQuery query) {
        return post(orgId, PREFIX + "sub/init", json(query));
    }

    @Override
    public JSONArray getDashboardGroupList(long orgId, GetDashboardGroupListQuery query) {
        return postForArray(orgId, PREFIX + "group/list", json(query));
    }

    @Override
    public BaseResult getDashboard(long orgId, GetDashboardQuery query) {
        return post(orgId, PREFIX + "get", json(query));
    }

    @Override
    public BaseResult saveDashboard(long orgId, Dashboard dashboard) {
        return post(orgId, PREFIX + "save", json(dashboard));
    }

    @Override
    public BaseResult deleteDashboard(long orgId, String subServiceId, Long dashboardId) {
        // Sends just the subservice and dashboard id as name/value pairs rather than a query
        // object.
        return post(orgId, PREFIX + "delete", params("subServiceId", subServiceId, "dashboardId", dashboardId));
    }
}
