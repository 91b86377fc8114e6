package kd.ai.ids.core.service;

import kd.ai.ids.core.query.data.PredictObjCheckQuery;
import kd.ai.ids.core.query.data.PredictObjConfigQuery;
import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;

/**
 * 预测对象配置
 */
public interface IPredictObjService {

    /**
     * 预测对象明细列表：data 为 {fields, result: {records, total}}
     */
    BaseResult getPredictObjDetailList(long orgId, PredictObjListQuery query);

    /**
     * 已配置的预测对象列表：data 为 {records, current}
     */
    BaseResult getPredictObjConfigList(long orgId, PredictObjListQuery query);

    /**
     * 检查预测对象是否参与预测：data 为 [{fpredimentypeCode, fispredict}]
     */
    BaseResult getPredictObjConfigCheck(long orgId, PredictObjCheckQuery query);

    /**
     * 增加或取消预测对象（ActionEnum 的 id）
     */
    BaseResult configPredictObj(long orgId, PredictObjConfigQuery query);
}
