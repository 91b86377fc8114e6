/*
 * Fetches three kinds of server-held data for an organization: a boolean subscription parameter,
 * model configuration items and an authority client record, each by one post to its own path.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.ICommonService;

/**
 * 通用服务：订阅参数、模型配置项和授权客户端均取自服务端
 */
public class CommonServiceImpl extends AbstractIdsService implements ICommonService {

    @Override
    public boolean getBooleanValue(long orgId, String subServiceId, String scope, String paramId) {
        JSONObject data = postForObject(orgId, "/ids/clientproxy/subservice/parameter/get",
                params("subServiceId", subServiceId, "scope", scope, "paramId", paramId));
        // A missing response and a missing value field both read as false.
        return data != null && data.getBooleanValue("value");
    }

    @Override
    public JSONObject getModelConfigItem(long orgId, String subServiceId, String itemKeys) {
        // Returns the data object as is; the scheme executor then looks up each item key inside
        // it.
        return postForObject(orgId, "/ids/clientproxy/modelconfig/item/get", params("subServiceId", subServiceId, "itemKeys", itemKeys));
    }

    @Override
    public JSONObject getAuthorityClient(long orgId, long authorityAppId, String authorityAppSecret) {
        return postForObject(orgId, "/ids/clientproxy/authority/client/get",
                params("authorityAppId", authorityAppId, "authorityAppSecret", authorityAppSecret));
    }
}
