/*
 * Reads a tenant's model-sync information from the server and sends model-sync requests with a
 * description and product version.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.ai.ids.core.service.ITenantModelService;

/**
 * 租户模型：同步信息与同步请求均在服务端
 */
public class TenantModelServiceImpl extends AbstractIdsService implements ITenantModelService {

    @Override
    public TenantModelInfoDTO getTenantModelInfo(long orgId, String tenantId) {
        JSONObject data = postForObject(orgId, "/ids/ids/tenant/model/info", params("tenantId", tenantId));
        // Returns null when the server gives no data; otherwise the JSON is bound onto
        // TenantModelInfoDTO.
        return data == null ? null : data.toJavaObject(TenantModelInfoDTO.class);
    }

    @Override
    public BaseResult syncTenantModel(long orgId, String description, String tenantId, String productVersion) {
        // Returns the raw result, so success or failure is for the caller to check.
        return post(orgId, "/ids/ids/tenant/model/sync",
                params("description", description, "tenantId", tenantId, "productVersion", productVersion));
    }
}
