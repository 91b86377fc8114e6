package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.entity.model.RequirePlanPushDownParams;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务执行：任务同步、数据上传与结果查询；业务关联方案的执行见 BizAssociateSchemeTaskExecutor
 */
public class TaskExecuteServiceImpl extends AbstractIdsService implements ITaskExecuteService {

    @Override
    public void executeBizAssociateSchemeTask(DynamicObject[] schemes, long orgId, String subServiceId, long userId,
            RequirePlanPushDownParams pushDownParams) {
        BizAssociateSchemeTaskExecutor.execute(schemes, orgId, subServiceId, userId, pushDownParams);
    }

    @Override
    public void syncNeedUpdateTaskList2K3Cloud(TenantDTO tenantDTO, long runByUserId, long orgId) {
        throw new UnsupportedOperationException("syncNeedUpdateTaskList2K3Cloud");
    }

    @Override
    public void uploadData(long orgId, String modelVersionId, TenantDTO tenantDTO, String appId, String taskName, int executeType) {
        throw new UnsupportedOperationException("uploadData");
    }

    @Override
    public void queryData(long orgId, String subServiceId, String appId, TenantDTO tenantDTO, String taskName, int executeType,
            int retryType, long runByUserId) {
        throw new UnsupportedOperationException("queryData");
    }
}
