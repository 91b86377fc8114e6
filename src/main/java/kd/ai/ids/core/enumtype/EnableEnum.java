/*
 * Availability as an int key. BillEnableEnum stores the same value 1 as a string.
 */
package kd.ai.ids.core.enumtype;

/**
 * 可用状态：1 可用，0 禁用
 */
public enum EnableEnum {

    /** 可用 */
    AVAIL(1),
    /** 禁用 */
    INVALID(0);

    private final int key;

    EnableEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
