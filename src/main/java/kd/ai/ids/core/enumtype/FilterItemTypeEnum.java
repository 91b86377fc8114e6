/*
 * Holds the one filter item type, dimension, keyed by the string "dim".
 */
package kd.ai.ids.core.enumtype;

/**
 * 过滤项类型
 */
public enum FilterItemTypeEnum {

    /** 维度 */
    DIM("dim");

    private final String id;

    FilterItemTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
