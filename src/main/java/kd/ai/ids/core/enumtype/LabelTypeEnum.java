/*
 * Holds the one tenant label type, keyed "source", whose value names a sub-platform.
 */
package kd.ai.ids.core.enumtype;

/**
 * 租户标签类型
 */
public enum LabelTypeEnum {

    /** 租户来源（子平台编码） */
    SOURCE("source");

    private final String key;

    LabelTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
