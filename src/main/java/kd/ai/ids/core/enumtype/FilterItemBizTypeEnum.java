/*
 * Three business ids for filter item controls. The outlier variant extends the "model_ana" id of
 * plain model analysis.
 */
package kd.ai.ids.core.enumtype;

/**
 * 过滤项控件的业务标识
 */
public enum FilterItemBizTypeEnum {

    /** 模型分析 */
    MODEL_ANA("model_ana"),
    /** 模型分析-异常标注 */
    MODEL_ANA_OUTLIER("model_ana_outlier"),
    /** 物料销售分析 */
    MATERIAL_SALE("material_sale");

    private final String id;

    FilterItemBizTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
