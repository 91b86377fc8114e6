/*
 * Reads result configuration and paged result data of a sub-service's models from the IDS server.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IModelResultService;

/**
 * 模型结果：结果配置与结果数据取自服务端
 */
public class ModelResultServiceImpl extends AbstractIdsService implements IModelResultService {

    @Override
    public JSONArray getResultConfig(long orgId, String subServiceId) {
        return postForArray(orgId, "/ids/clientproxy/modelresult/config", params("subServiceId", subServiceId));
    }

    @Override
    public JSONObject getResultPage(long orgId, String subServiceId, String modeltypeid, String resultType, String filter,
                                    JSONObject customParams, int pageIndex, int pageSize) {
        // resultType goes out under the lower-case key resulttype, unlike the camel-case keys
        // around it. customParams is nested as a JSON object, and the page values are not checked
        // here.
        return postForObject(orgId, "/ids/clientproxy/modelresult/list", params("subServiceId", subServiceId,
                "modeltypeid", modeltypeid, "resulttype", resultType, "filter", filter, "customParams", customParams,
                "pageIndex", pageIndex, "pageSize", pageSize));
    }
}
