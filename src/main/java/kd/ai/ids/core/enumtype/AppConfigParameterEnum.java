/*
 * Six switch parameters of a subscribed service. Each carries the snake-case id that is looked up
 * to read its boolean value.
 */
package kd.ai.ids.core.enumtype;

/**
 * 应用配置参数：订阅服务（子服务）下的开关参数，按参数标识读取布尔值。
 * 标识同时用作会话缓存的键。
 */
public enum AppConfigParameterEnum {

    /** 启用新品预测 */
    ENABLE_NEW_PRODUCT_FORECAST("enable_new_product_forecast"),
    /** 启用新品实时预测 */
    ENABLE_NS_REALTIME_PREDICT("enable_ns_realtime_predict"),
    /** 启用销售计划 */
    ENABLE_SALESPLAN("enable_salesplan"),
    /** 启用需求计划 */
    ENABLE_REQUIREPLAN("enable_requireplan"),
    /** 标注时启用权重 */
    ENABLE_MARK_WEIGHT("enable_mark_weight"),
    /** 启用标注误差分析 */
    ENABLE_MARK_ERROR("enable_mark_error");

    /**
     * The id is also a session cache key, so renaming it changes both the lookup and the key of
     * any cached entry.
     */
    private final String id;

    AppConfigParameterEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
