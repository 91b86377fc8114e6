/*
 * Two fixed outlier tag types. Dimension tags have no constant because they use the dimension
 * field key as their type.
 */
package kd.ai.ids.core.enumtype;

/**
 * 异常标签类别（标签的 type）；维度类标签直接用维度字段标识
 */
public enum OutlierTagTypeEnum {

    /** 单据标签 */
    BILL("bill"),
    /** 日期标签 */
    DATE("date");

    private final String key;

    OutlierTagTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
