/*
 * Fetches tenant information and tenant extras from the server. Tenant lookups go through
 * cachedObject under a key built from customer and account ids, and clearCache removes that same
 * key from the application cache so the next lookup goes back to the server.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.entity.model.TenantExtra;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;

/**
 * IDS 租户服务：租户信息取自服务端，在应用缓存中保留 60 秒
 */
public class TenantServiceImpl extends AbstractIdsService implements ITenantService {

    /**
     * For example, customer C1 and account A1 give "tenant/C1/A1"; a null id is formatted as the
     * text "null", so it still yields a key.
     */
    private static String cacheKey(String customerId, String accountId) {
        return String.format("tenant/%s/%s", customerId, accountId);
    }

    @Override
    public TenantDTO getTenantDTO(long orgId, String customerId, String accountId) {
        // The account id is sent to the server as dataCenterId.
        JSONObject data = cachedObject(cacheKey(customerId, accountId), orgId, "/ids/ids/tenant/get",
                params("customerId", customerId, "dataCenterId", accountId));
        return data == null ? null : data.toJavaObject(TenantDTO.class);
    }

    @Override
    public void clearCache(long orgId, String customerId, String accountId) {
        AppCache.get().remove(cacheKey(customerId, accountId));
    }

    @Override
    public TenantExtra getTenantExtra(String tenantId) {
        // Passes organisation 0 because no organisation id is given to this method.
        JSONObject data = postForObject(0L, "/ids/ids/tenant/extra/get", params("tenantId", tenantId));
        return data == null ? null : data.toJavaObject(TenantExtra.class);
    }
}
