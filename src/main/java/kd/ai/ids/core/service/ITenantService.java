package kd.ai.ids.core.service;

import kd.ai.ids.core.entity.model.TenantExtra;
import kd.ai.ids.core.response.server.TenantDTO;

/**
 * IDS 租户服务：当前平台租户、数据中心对应的 IDS 租户信息
 */
public interface ITenantService {

    /**
     * 取平台租户 customerId 与数据中心 accountId 对应的 IDS 租户（可缓存），尚未开通租户时返回 null
     */
    TenantDTO getTenantDTO(long orgId, String customerId, String accountId);

    /**
     * 清除 getTenantDTO 对该租户、数据中心的缓存，下次查询重新取服务端数据
     */
    void clearCache(long orgId, String customerId, String accountId);

    /**
     * 取 IDS 租户的扩展信息（如是否需要重建通用任务），没有时返回 null
     */
    TenantExtra getTenantExtra(String tenantId);
}
