package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;

/**
 * 模型结果
 */
public interface IModelResultService {

    /**
     * 子服务的结果配置：各结果的类型与字段，可转为 List&lt;ResultConfig&gt;
     */
    JSONArray getResultConfig(long orgId, String subServiceId);
}
