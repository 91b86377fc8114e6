/*
 * Three new-product forecast states keyed by lowercase strings: processing first, then success or
 * fail.
 */
package kd.ai.ids.core.enumtype;

/**
 * 新品预测状态
 */
public enum PredictStatusEnum {

    /** 预测中 */
    PROCESSING("processing"),
    /** 成功 */
    SUCCESS("success"),
    /** 失败 */
    FAIL("fail");

    private final String key;

    PredictStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
