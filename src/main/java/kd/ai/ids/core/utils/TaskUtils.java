/*
 * Creates or updates one tenant's common maintenance task record in the task entity. It looks the
 * record up by tenant id and task type, and creates one with a number and a name only when none is
 * found. It then rewrites the run parameters, the owner fields and the enabled flag, and saves the
 * record. A record that was disabled is turned back on by this call.
 */
package kd.ai.ids.core.utils;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.enumtype.TaskTypeEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 本地任务工具：任务记录保存在实体 ids_task，由调度按记录的参数执行 TaskExecutionJobPlugin
 */
public final class TaskUtils {

    /**
     * 本地任务实体
     */
    public static final String TASK_ENTITY = "ids_task";

    private TaskUtils() {
    }

    /**
     * 创建（或重新启用）租户的通用维护任务：同步任务列表、租户信息与领域模型
     */
    public static void createCommonTask(TenantDTO tenantDTO, long runByUserId, long orgId) {
        QFilter filter = new QFilter("tenantid", "=", tenantDTO.getTenantId()).and("tasktype", "=", TaskTypeEnum.COMMON.getKey());
        DynamicObject task = BusinessDataServiceHelper.loadSingle(TASK_ENTITY, filter.toArray());
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
            task.set("number", "common_" + tenantDTO.getTenantId());
            task.set("name", "通用维护任务");
        }
        // The JSON object is ordered, so params is written with its keys in the order orgId,
        // taskType, tenantId.
        JSONObject params = new JSONObject(true);
        params.put("orgId", orgId);
        params.put("taskType", TaskTypeEnum.COMMON.getKey());
        params.put("tenantId", tenantDTO.getTenantId());
        task.set("tasktype", TaskTypeEnum.COMMON.getKey());
        task.set("tenantid", tenantDTO.getTenantId());
        task.set("org", orgId);
        task.set("runbyuser", runByUserId);
        task.set("params", params.toJSONString());
        task.set("enable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
