package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;

import kd.ai.ids.core.entity.model.Dashboard;
import kd.ai.ids.core.query.clientproxy.GetDashboardGroupListQuery;
import kd.ai.ids.core.query.clientproxy.GetDashboardQuery;
import kd.ai.ids.core.query.clientproxy.SubInitDashboardQuery;
import kd.ai.ids.core.response.BaseResult;

/**
 * 仪表盘
 */
public interface IDashboardService {

    /**
     * 订阅应用后初始化该子服务的预置仪表盘
     */
    BaseResult subInit(long orgId, SubInitDashboardQuery query);

    /**
     * 仪表盘分组列表（含各组下的仪表盘），可按关键字搜索
     */
    JSONArray getDashboardGroupList(long orgId, GetDashboardGroupListQuery query);

    /**
     * 仪表盘详情，按需附带访客令牌与过滤条件；data 可转为 Dashboard
     */
    BaseResult getDashboard(long orgId, GetDashboardQuery query);

    /**
     * 新增或修改仪表盘；成功时 data 为保存后的仪表盘
     */
    BaseResult saveDashboard(long orgId, Dashboard dashboard);

    /**
     * 删除子服务下的一个仪表盘
     */
    BaseResult deleteDashboard(long orgId, String subServiceId, Long dashboardId);
}
