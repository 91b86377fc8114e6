package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 通用服务：订阅参数、模型配置项和授权客户端
 */
public interface ICommonService {

    /**
     * 取订阅服务在某参数范围下一个开关参数的值，未设置时为 false
     *
     * @param scope   参数范围（SubParameterScopeEnum 的 key）
     * @param paramId 参数 id（AppConfigParameterEnum 的 id）
     */
    boolean getBooleanValue(long orgId, String subServiceId, String scope, String paramId);

    /**
     * 取订阅服务的模型配置项，itemKeys 为以英文逗号分隔的一个或多个配置项 key；
     * 返回以 key 为键、值为 {fitemvalue: …} 的 JSON，取不到时为 null
     */
    JSONObject getModelConfigItem(long orgId, String subServiceId, String itemKeys);

    /**
     * 取授权客户端信息（是否启用 GPT、Superset 等），返回可转为 AuthorityClient 的 JSON
     */
    JSONObject getAuthorityClient(long orgId, long authorityAppId, String authorityAppSecret);
}
