/*
 * Five model config item ids. The two prefix ids end with an underscore so a model type id can be
 * appended, for example "salesplan_config_" followed by that id. The three data-mark ids are used
 * as given.
 */
package kd.ai.ids.core.enumtype;

/**
 * 模型配置项标识；以 _PREFIX 结尾的须拼上模型类型 id
 */
public enum ModelConfigItemEnum {

    /** 需求计划配置（前缀） */
    REQUIRE_PLAN_CONFIG_PREFIX("requireplan_config_"),
    /** 销售计划配置（前缀） */
    SALES_PLAN_CONFIG_PREFIX("salesplan_config_"),
    /** 数据标注的预测维度类型 */
    DATAMARK_PRE_DIMEN_TYPE("datamark_predimentype"),
    /** 数据标注的过滤项 */
    DATAMARK_FILTER_ITEM("datamark_filteritem"),
    /** 数据标注的预测对象数据字段 */
    DATAMARK_PREDICT_ITEM_DATA_FIELDS("datamark_predictitem_datafields");

    private final String id;

    ModelConfigItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
