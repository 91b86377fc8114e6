package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 模型结果
 */
public interface IModelResultService {

    /**
     * 子服务的结果配置：各结果的类型与字段，可转为 List&lt;ResultConfig&gt;
     */
    JSONArray getResultConfig(long orgId, String subServiceId);

    /**
     * 子服务一种算法、一种结果类型的结果数据的一页
     *
     * @param filter       过滤条件（如 "fvalue1 > 0 and fcustid = 601"），可为空
     * @param customParams 业务关联方案的自定义参数，可为 null
     * @param pageIndex    页码，从 1 开始
     * @return {total: 结果总行数, rows: [{结果字段: 值}]}，取不到时为 null
     */
    JSONObject getResultPage(long orgId, String subServiceId, String modeltypeid, String resultType, String filter,
                             JSONObject customParams, int pageIndex, int pageSize);
}
