package kd.ai.ids.core.service;

/**
 * 销售计划期间
 */
public interface ISalesPlanPeriodService {

    /**
     * 按名称（单据标题）找销售计划期间的 id，没有时为 null 或 0
     */
    Long getPeriodIdByName(String name);
}
