package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.NewProductBatchGetPredictDataQuery;

/**
 * 新品预测
 */
public interface INewProductService {

    /**
     * 按预测请求 id 批量取新品预测结果，list 中每项为 {requestId, predictStatus, predictData}
     */
    JSONObject batchGetPredictData(long orgId, String subServiceId, NewProductBatchGetPredictDataQuery query);
}
