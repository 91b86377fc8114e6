/*
 * Resolves data-app ids and tenant subscriptions through the IDS server, caching both in the app
 * cache. App ids are keyed by platform code and app identifier. Subscription keys embed a
 * per-customer version counter kept in the same cache. removeSubserviceCache can therefore drop
 * one app's entry directly or, with no app id, raise the version so every older key is simply no
 * longer addressed. getSubServiceId and appIsOnline both go through getSubService and share its
 * cache. The other methods are direct server calls or enum lookups.
 */
package kd.ai.ids.core.service.impl;

import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.enumtype.AppIdentifierEnum;
import kd.ai.ids.core.enumtype.AppStatusEnum;
import kd.ai.ids.core.enumtype.DataappPvaEnum;
import kd.ai.ids.core.enumtype.DataappSalesForecastEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ILabelService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;

/**
 * 数据应用服务。平台租户的订阅信息在应用缓存中保留 60 秒，订阅变化后由
 * removeSubserviceCache 清除
 */
public class DataappServiceImpl extends AbstractIdsService implements IDataappService {

    /**
     * 订阅缓存的版本号：清除某平台租户的全部订阅缓存时递增，旧版本的缓存随之失效
     */
    private static String version(String customerId) {
        // A customer with no version entry reads as "0", so the first bump stores "1".
        String v = AppCache.get().get("subversion/" + customerId);
        return v == null ? "0" : v;
    }

    private static String subServiceKey(String customerId, String appId) {
        // Keys take the form subservice/customer/version/app. When the version moves from 0 to 1,
        // every key built with 0 is never read again.
        return String.format("subservice/%s/%s/%s", customerId, version(customerId), appId);
    }

    @Override
    public String getSalesForecastAppIdByPlatformCode() {
        return getAppIdByPlatformCode(AppIdentifierEnum.SSF.getKey());
    }

    @Override
    public String getAppIdByPlatformCode(String appIdentifier) {
        String platformCode = Services.get(ILabelService.class).getPlatformCode();
        String key = String.format("dataapp/%s/%s", platformCode, appIdentifier);
        // Because the platform code is part of the key, changing ids.platform.code makes the
        // lookup go to the server afresh.
        String appId = AppCache.get().get(key);
        if (appId == null) {
            JSONObject app = postForObject(0L, "/ids/clientproxy/dataapp/get", params("platformCode", platformCode, "appIdentifier", appIdentifier));
            appId = app == null ? null : app.getString("appId");
            // A null answer or a missing appId is not cached, so a failed lookup is retried on the
            // next call.
            if (appId != null) {
                AppCache.get().put(key, appId, CACHE_SECONDS);
            }
        }
        return appId;
    }

    @Override
    public String getSubServiceId(long orgId, String tenantId, String appId) {
        JSONObject sub = getSubService(orgId, tenantId, appId);
        return sub == null ? null : sub.getString("subServiceId");
    }

    @Override
    public JSONObject getSubService(long orgId, String tenantId, String appId) {
        // The entry is filed under the current context's tenant, not the tenantId argument that is
        // sent to the server. removeSubserviceCache finds it only when given that same value as
        // customerId.
        return cachedObject(subServiceKey(RequestContext.get().getTenantId(), appId), orgId,
                "/ids/ids/app/customer/sub/get", params("tenantId", tenantId, "appId", appId));
    }

    @Override
    public JSONObject getSubAppList(long orgId, String customerId, String tenantId) {
        return postForObject(orgId, "/ids/ids/app/customer/sub/list", params("customerId", customerId, "tenantId", tenantId));
    }

    @Override
    public boolean appIsOnline(long orgId, String tenantId, String appId) {
        JSONObject sub = getSubService(orgId, tenantId, appId);
        // Objects.equals keeps a missing status from being unboxed. A subscription without a
        // status simply counts as not online.
        return sub != null && Objects.equals(sub.getInteger("status"), AppStatusEnum.ONLINE.getKey());
    }

    @Override
    public boolean appIsSalesForecast(String appId) {
        return DataappSalesForecastEnum.getAllAppIdSet().contains(appId);
    }

    @Override
    public boolean appIsRfm(String appId) {
        // Comparing against the resolved RFM id can trigger a server lookup on a cache miss. A
        // null appId returns false without one.
        return appId != null && appId.equals(getAppIdByPlatformCode(AppIdentifierEnum.RFM.getKey()));
    }

    @Override
    public boolean appIsPva(String appId) {
        return DataappPvaEnum.getIdAppById(appId) != null;
    }

    @Override
    public BaseResult getConfigStatus(long orgId, String subServiceId) {
        return post(orgId, "/ids/clientproxy/subservice/config/status", params("subServiceId", subServiceId));
    }

    @Override
    public EntityCatalog getModelData(long orgId, String tenantId, String appId) {
        JSONObject data = postForObject(orgId, "/ids/clientproxy/dataapp/model/get", params("tenantId", tenantId, "appId", appId));
        return data == null ? null : data.toJavaObject(EntityCatalog.class);
    }

    @Override
    public void removeSubserviceCache(long orgId, String customerId, String appId) {
        if (appId == null) {
            // The new version is stored without the expiry used for app ids. Entries under older
            // versions are not deleted, only no longer addressed.
            AppCache.get().put("subversion/" + customerId, String.valueOf(Long.parseLong(version(customerId)) + 1));
        } else {
            // With an app id, only that app's entry under the current version is removed.
            AppCache.get().remove(subServiceKey(customerId, appId));
        }
    }
}
