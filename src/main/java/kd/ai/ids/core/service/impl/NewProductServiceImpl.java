/*
 * Fetches new-product predictions in batches from the IDS server.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.NewProductBatchGetPredictDataQuery;
import kd.ai.ids.core.service.INewProductService;

/**
 * 新品预测：批量取预测数据
 */
public class NewProductServiceImpl extends AbstractIdsService implements INewProductService {

    @Override
    public JSONObject batchGetPredictData(long orgId, String subServiceId, NewProductBatchGetPredictDataQuery query) {
        JSONObject params = json(query);
        // subServiceId is set after the query is serialised, so it replaces any field of that name
        // the query carries.
        params.put("subServiceId", subServiceId);
        return postForObject(orgId, "/ids/clientproxy/newproduct/predict/batch", params);
    }
}
