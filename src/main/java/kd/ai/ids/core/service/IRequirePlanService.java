package kd.ai.ids.core.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 需求计划
 */
public interface IRequirePlanService {

    /**
     * 加载需求计划的数据：dic 为各维度（组织、仓库、客户）字典，data 为按物料与维度汇总的各指标值
     *
     * @param dims   参与汇总的预测维度
     * @param params 额外条件（如 materialid），可为空
     */
    JSONObject loadingRequireData(long requirePlanId, List<String> dims, Map<String, Object> params);

    /**
     * 预测对象在日期区间内的标注分析数据 {errcode, values}
     */
    JSONObject loadMarkAnaData(String fpredimentypeCode, String fpretimetype, String startDate, String endDate);
}
