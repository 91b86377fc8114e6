/*
 * Whether a field is incremental, as int key 1 or 0, in the same way as YesNoEnum.
 */
package kd.ai.ids.core.enumtype;

/**
 * 是否增量字段（1 是，0 否）
 */
public enum IncrementFieldEnum {

    /** 是 */
    YES(1),
    /** 否 */
    NO(0);

    private final int key;

    IncrementFieldEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
