package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.response.BaseResult;

/**
 * 数据应用服务：应用识别、订阅与子服务
 */
public interface IDataappService {

    /**
     * 当前平台编码下销售预测应用的应用 id
     */
    String getSalesForecastAppIdByPlatformCode();

    /**
     * 当前平台编码下某应用标识（AppIdentifierEnum 的 key，如 SSF、PVA）对应的应用 id
     */
    String getAppIdByPlatformCode(String appIdentifier);

    /**
     * IDS 租户订阅该应用的子服务 id，未订阅时为 null
     */
    String getSubServiceId(long orgId, String tenantId, String appId);

    /**
     * IDS 租户订阅该应用的子服务信息（subServiceId、showHomePage 等），未订阅时为 null
     */
    JSONObject getSubService(long orgId, String tenantId, String appId);

    /**
     * 租户可见的应用列表：以应用类型（AppTypeEnum 的 key）为键，值为应用 JSON 数组
     * （appId、appName、subServiceId、status 等）
     *
     * @param customerId 平台租户 id
     * @param tenantId   IDS 租户 id
     */
    JSONObject getSubAppList(long orgId, String customerId, String tenantId);

    /**
     * 应用对该 IDS 租户是否已上线
     */
    boolean appIsOnline(long orgId, String tenantId, String appId);

    /**
     * 应用是否为销售预测应用
     */
    boolean appIsSalesForecast(String appId);

    /**
     * 应用是否为 RFM 客户分析应用
     */
    boolean appIsRfm(String appId);

    /**
     * 应用是否为 PVA 主题分析应用
     */
    boolean appIsPva(String appId);

    /**
     * 订阅服务的配置状态（首页展示用）
     */
    BaseResult getConfigStatus(long orgId, String subServiceId);

    /**
     * 应用的领域模型目录（实体、表、字段），取不到时为 null
     */
    EntityCatalog getModelData(long orgId, String tenantId, String appId);

    /**
     * 清除平台租户的订阅缓存；appId 为 null 时清除该租户全部应用的缓存
     *
     * @param customerId 平台租户 id
     */
    void removeSubserviceCache(long orgId, String customerId, String appId);
}
