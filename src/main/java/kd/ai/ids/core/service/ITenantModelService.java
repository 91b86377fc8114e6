package kd.ai.ids.core.service;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;

/**
 * 租户领域模型
 */
public interface ITenantModelService {

    /**
     * IDS 租户领域模型的同步情况（已同步次数、是否需强制同步），取不到时为 null
     */
    TenantModelInfoDTO getTenantModelInfo(long orgId, String tenantId);

    /**
     * 把本地领域模型同步（上传）到服务端
     *
     * @param description    本次同步的触发说明
     * @param productVersion 当前产品版本
     */
    BaseResult syncTenantModel(long orgId, String description, String tenantId, String productVersion);
}
