/*
 * Runs the server-driven task flows. Business-association scheme execution is handed to another
 * executor. Task sync fetches the tasks the server marks as needing update, saves each as a local
 * task keyed by tenant and task id, and only then tells the server which task ids were stored.
 * Data upload reads every head entity of the app's domain model and posts the rows in one request,
 * while result query asks the server for new forecast results and only logs the count it reports.
 */
package kd.ai.ids.core.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.Entity;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.Field;
import kd.ai.ids.core.entity.model.RequirePlanPushDownParams;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.EntityUtils;
import kd.ai.ids.core.utils.TaskUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务执行：任务同步、数据上传与结果查询；业务关联方案的执行见 BizAssociateSchemeTaskExecutor
 */
public class TaskExecuteServiceImpl extends AbstractIdsService implements ITaskExecuteService {

    private static final Log log = LogFactory.getLog(TaskExecuteServiceImpl.class);

    /** 服务端待同步（新增或变更）的任务 */
    private static final String PATH_TASK_LIST = "/ids/ids/task/needupdate/list";
    /** 告知服务端这些任务已同步到本地 */
    private static final String PATH_TASK_SYNCED = "/ids/ids/task/needupdate/finish";
    /**
     * Receives all head-entity rows of an app's model in one post.
     */
    private static final String PATH_UPLOAD = "/ids/ids/task/data/upload";
    private static final String PATH_QUERY = "/ids/ids/task/result/query";

    /**
     * Pure delegation; no state of this service is involved.
     */
    @Override
    public void executeBizAssociateSchemeTask(DynamicObject[] schemes, long orgId, String subServiceId, long userId,
            RequirePlanPushDownParams pushDownParams) {
        BizAssociateSchemeTaskExecutor.execute(schemes, orgId, subServiceId, userId, pushDownParams);
    }

    /**
     * 服务端任务 {taskId, taskName, taskType, appId, subServiceId, modelVersionId, enable} 按 taskId
     * 存为本地任务（number 为 taskId），已有则更新；保存后告知服务端
     */
    @Override
    public void syncNeedUpdateTaskList2K3Cloud(TenantDTO tenantDTO, long runByUserId, long orgId) {
        String tenantId = tenantDTO.getTenantId();
        JSONArray tasks = postForArray(orgId, PATH_TASK_LIST, params("tenantId", tenantId));
        // When the server returns no tasks, nothing is saved and no acknowledgement is posted.
        if (tasks.isEmpty()) {
            return;
        }
        // All tasks are built first and saved in one call, so the acknowledgement covers exactly
        // the task ids gathered in the same loop.
        List<DynamicObject> locals = new ArrayList<>();
        JSONArray taskIds = new JSONArray();
        for (Object o : tasks) {
            JSONObject task = (JSONObject) o;
            locals.add(localTask(task, tenantId, runByUserId, orgId));
            taskIds.add(task.getString("taskId"));
        }
        // Saving comes before the acknowledgement; if the save throws, the exception propagates
        // and the finish call is never sent.
        SaveServiceHelper.save(locals.toArray(new DynamicObject[0]));
        post(orgId, PATH_TASK_SYNCED, params("tenantId", tenantId, "taskIds", taskIds));
        log.info("synced {} task(s) of tenant {}", locals.size(), tenantId);
    }

    /**
     * A task is matched by tenant and number (the server task id); an existing record is updated
     * in place, and only a new one has its number set.
     */
    private static DynamicObject localTask(JSONObject task, String tenantId, long runByUserId, long orgId) {
        String taskId = task.getString("taskId");
        QFilter filter = new QFilter("tenantid", "=", tenantId).and("number", "=", taskId);
        DynamicObject local = BusinessDataServiceHelper.loadSingle(TaskUtils.TASK_ENTITY, filter.toArray());
        if (local == null) {
            local = BusinessDataServiceHelper.newDynamicObject(TaskUtils.TASK_ENTITY);
            local.set("number", taskId);
        }
        // 调度按这些参数执行 TaskExecutionJobPlugin
        JSONObject params = new JSONObject(true);
        params.put("orgId", orgId);
        params.put("taskType", task.getIntValue("taskType"));
        params.put("tenantId", tenantId);
        params.put("appId", task.getString("appId"));
        params.put("subServiceId", task.getString("subServiceId"));
        params.put("modelVersionId", task.getString("modelVersionId"));
        params.put("taskName", task.getString("taskName"));
        // name and taskname are both set from the same server taskName.
        local.set("name", task.getString("taskName"));
        local.set("taskname", task.getString("taskName"));
        local.set("tasktype", task.getIntValue("taskType"));
        local.set("tenantid", tenantId);
        local.set("org", orgId);
        local.set("appid", task.getString("appId"));
        local.set("subserviceid", task.getString("subServiceId"));
        local.set("modelversionid", task.getString("modelVersionId"));
        local.set("runbyuser", runByUserId);
        local.set("params", params.toJSONString());
        // A task is enabled unless the server sends enable explicitly as false; a missing or null
        // flag counts as enabled.
        local.set("enable", !Boolean.FALSE.equals(task.getBoolean("enable")));
        return local;
    }

    /**
     * 按应用的领域模型读取各表头实体的数据（模型字段），连同模型版本上传到服务端
     */
    @Override
    public void uploadData(long orgId, String modelVersionId, TenantDTO tenantDTO, String appId, String taskName, int executeType) {
        // Without a domain model for the app the upload stops after logging, and nothing is
        // posted.
        EntityCatalog catalog = Services.get(IDataappService.class).getModelData(orgId, tenantDTO.getTenantId(), appId);
        if (catalog == null) {
            log.info("upload task {} stopped: app {} has no model", taskName, appId);
            return;
        }
        JSONArray data = new JSONArray();
        // Entities come from a depth-first walk of the catalog tree, so their order in the upload
        // follows the catalog.
        for (Entity entity : EntityUtils.getHeadEntityList(catalog)) {
            List<Field> fields = CommonUtil.emptyIfNull(entity.getFields());
            // id is always selected but not copied into the rows; with fields a and b the select
            // list is "id,a,b".
            StringBuilder select = new StringBuilder("id");
            for (Field field : fields) {
                select.append(',').append(field.getKey());
            }
            JSONArray rows = new JSONArray();
            // No filter is passed, so the query is not narrowed to any subset of the entity's
            // records.
            for (DynamicObject record : QueryServiceHelper.query(entity.getKey(), select.toString(), null)) {
                JSONObject row = new JSONObject(true);
                for (Field field : fields) {
                    // Row keys are the model field keys, so the server sees the model's names, not
                    // the database columns.
                    row.put(field.getKey(), record.get(field.getKey()));
                }
                rows.add(row);
            }
            JSONObject item = new JSONObject(true);
            item.put("entity", entity.getKey());
            item.put("rows", rows);
            data.add(item);
        }
        // One request carries the data of every entity, together with the model version and
        // execute type.
        BaseResult result = post(orgId, PATH_UPLOAD, params("tenantId", tenantDTO.getTenantId(), "appId", appId,
                "modelVersionId", modelVersionId, "taskName", taskName, "executeType", executeType, "data", data));
        // Only the Chinese description of the result is logged; a null result is logged as null.
        log.info("upload task {}: {}", taskName, result == null ? null : result.getDescriptionCn());
    }

    /**
     * 向服务端查询订阅服务新产生的预测结果
     */
    @Override
    public void queryData(long orgId, String subServiceId, String appId, TenantDTO tenantDTO, String taskName, int executeType,
            int retryType, long runByUserId) {
        // The returned data is used only for the log line; the total field is read as an integer
        // and may be null.
        JSONObject data = postForObject(orgId, PATH_QUERY, params("tenantId", tenantDTO.getTenantId(), "subServiceId", subServiceId,
                "appId", appId, "taskName", taskName, "executeType", executeType, "retryType", retryType, "runByUserId", runByUserId));
        log.info("query task {} of {}: {}", taskName, subServiceId, data == null ? null : data.getInteger("total"));
    }
}
