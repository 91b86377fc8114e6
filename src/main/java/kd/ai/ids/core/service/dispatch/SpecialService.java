/*
 * Answers diagnostic calls from the current request context. tenant() resolves the IDS tenant from
 * the context's org, platform tenant and account, and appId() resolves an app identifier to an app
 * id. getSubInfo and getTaskInfo need both results and stop early if either is null. Every method
 * returns a JSON string.
 */
package kd.ai.ids.core.service.dispatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.TaskUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 微服务 ai.ids.SpecialService：当前租户、应用、订阅与本地任务的信息（诊断用），每个方法返回 JSON 字符串。
 * 租户为当前平台租户与数据中心对应的 IDS 租户；尚未开通时租户、订阅为 null，任务为空数组
 */
public class SpecialService {

    /**
     * The same list sets the queried columns and the output keys, so adding a field here adds it
     * to both.
     */
    private static final String TASK_FIELDS = "id,number,name,tasktype,tenantid,org,appid,subserviceid,params,enable";

    private static TenantDTO tenant() {
        RequestContext rc = RequestContext.get();
        return Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
    }

    private static String appId(String appIdentifier) {
        return Services.get(IDataappService.class).getAppIdByPlatformCode(appIdentifier);
    }

    /**
     * 当前 IDS 租户
     */
    public String getTenantInfo() {
        return JSON.toJSONString(tenant());
    }

    /**
     * 当前平台编码下应用标识对应的应用：{appIdentifier, appId}
     */
    public String getAppInfo(String appIdentifier) {
        // Passing true keeps the keys in insertion order, so appIdentifier is written before
        // appId.
        JSONObject info = new JSONObject(true);
        info.put("appIdentifier", appIdentifier);
        info.put("appId", appId(appIdentifier));
        return info.toJSONString();
    }

    /**
     * 当前 IDS 租户对该应用的订阅（subServiceId、status 等）
     */
    public String getSubInfo(String appIdentifier) {
        TenantDTO tenant = tenant();
        String appId = appId(appIdentifier);
        if (tenant == null || appId == null) {
            // This serializes null, giving the JSON text null rather than an empty object.
            return JSON.toJSONString(null);
        }
        return JSON.toJSONString(Services.get(IDataappService.class).getSubService(RequestContext.get().getOrgId(), tenant.getTenantId(), appId));
    }

    /**
     * 当前 IDS 租户在该应用下某类型（TaskTypeEnum 的 key）的本地任务（实体 ids_task）
     */
    public String getTaskInfo(String appIdentifier, Integer taskType) {
        TenantDTO tenant = tenant();
        String appId = appId(appIdentifier);
        if (tenant == null || appId == null) {
            // An unknown tenant or app gives an empty JSON array, the same text as a query that
            // finds no rows.
            return "[]";
        }
        QFilter filter = new QFilter("tenantid", "=", tenant.getTenantId()).and("appid", "=", appId).and("tasktype", "=", taskType);
        JSONArray tasks = new JSONArray();
        // Rows are sorted by id ascending, so repeated calls list the tasks in a stable order.
        for (DynamicObject row : QueryServiceHelper.query(TaskUtils.TASK_ENTITY, TASK_FIELDS, filter.toArray(), "id asc")) {
            JSONObject task = new JSONObject(true);
            for (String field : TASK_FIELDS.split(",")) {
                // Each row becomes an ordered object whose keys match the field names, in list
                // order.
                task.put(field, row.get(field));
            }
            tasks.add(task);
        }
        return tasks.toJSONString();
    }
}
