package kd.ai.ids.core.service;

import kd.ai.ids.core.entity.model.DataScore;

/**
 * 数据质量评估
 */
public interface IDataQualityService {

    /**
     * 实体（如 bos_org、sm_salorder）的数据条数
     */
    int count(String entityNumber);

    /**
     * 计算实体数据的质量评分：离散度、异常值、缺失值、数据量各项分与总分
     */
    DataScore calcScore(String entityNumber);
}
