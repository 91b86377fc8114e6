/*
 * Holds the single parameter scope for model results, keyed by the snake-case string
 * "model_result_parameter".
 */
package kd.ai.ids.core.enumtype;

/**
 * 订阅服务参数的作用范围
 */
public enum SubParameterScopeEnum {

    /** 模型结果参数 */
    MODEL_RESULT_PARAMETER("model_result_parameter");

    private final String key;

    SubParameterScopeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
