package kd.ai.ids.core.service;

import kd.ai.ids.core.entity.model.RequirePlanPushDownParams;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务执行：业务关联方案、数据上传与结果查询
 */
public interface ITaskExecuteService {

    /**
     * 执行业务关联方案（把预测结果写入方案的目标单据）
     *
     * @param schemes        业务关联方案（ids_biz_associate_scheme）
     * @param userId         执行人
     * @param pushDownParams 需求计划下推参数，不是下推时为 null
     */
    void executeBizAssociateSchemeTask(DynamicObject[] schemes, long orgId, String subServiceId, long userId,
                                       RequirePlanPushDownParams pushDownParams);

    /**
     * 把服务端需要更新的任务列表同步到本地任务表
     */
    void syncNeedUpdateTaskList2K3Cloud(TenantDTO tenantDTO, long runByUserId, long orgId);

    /**
     * 执行数据上传任务
     *
     * @param executeType 执行方式（ExecuteTypeEnum 的 key）
     */
    void uploadData(long orgId, String modelVersionId, TenantDTO tenantDTO, String appId, String taskName,
                    int executeType);

    /**
     * 执行预测结果查询任务
     *
     * @param executeType 执行方式（ExecuteTypeEnum 的 key）
     * @param retryType   重试方式（RetryTypeEnum 的 key）
     */
    void queryData(long orgId, String subServiceId, String appId, TenantDTO tenantDTO, String taskName,
                   int executeType, int retryType, long runByUserId);
}
