/*
 * Forwards prediction-object requests to the IDS server: detail and configured lists, a
 * configuration check and the configuration itself. Each call serialises its query as the body,
 * posts it under a shared prefix and returns the server's BaseResult unchanged, with no local
 * checks or state.
 */
package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.query.data.PredictObjCheckQuery;
import kd.ai.ids.core.query.data.PredictObjConfigQuery;
import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IPredictObjService;

/**
 * 预测对象：当前与已配置的预测对象、配置检查与配置均在服务端
 */
public class PredictObjServiceImpl extends AbstractIdsService implements IPredictObjService {

    private static final String PREFIX = "/ids/clientproxy/predictobj/";

    @Override
    public BaseResult getPredictObjDetailList(long orgId, PredictObjListQuery query) {
        return post(orgId, PREFIX + "detail/list", json(query));
    }

    /**
     * Takes the same query type as the detail list but posts it to a different path.
     */
    @Override
    public BaseResult getPredictObjConfigList(long orgId, PredictObjListQuery query) {
        return post(orgId, PREFIX + "config/list", json(query));
    }

    @Override
    public BaseResult getPredictObjConfigCheck(long orgId, PredictObjCheckQuery query) {
        return post(orgId, PREFIX + "config/check", json(query));
    }

    @Override
    public BaseResult configPredictObj(long orgId, PredictObjConfigQuery query) {
        return post(orgId, PREFIX + "config", json(query));
    }
}
