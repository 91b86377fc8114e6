package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;

import kd.ai.ids.core.service.IModelResultService;

/**
 * 模型结果：结果配置取自服务端
 */
public class ModelResultServiceImpl extends AbstractIdsService implements IModelResultService {

    @Override
    public JSONArray getResultConfig(long orgId, String subServiceId) {
        return postForArray(orgId, "/ids/clientproxy/modelresult/config", params("subServiceId", subServiceId));
    }
}
