/*
 * Holds only the normal, non-retry mode of a query task, keyed 0.
 */
package kd.ai.ids.core.enumtype;

/**
 * 查询任务的重试方式
 */
public enum RetryTypeEnum {

    /** 正常执行 */
    NORMAL(0);

    private final int key;

    RetryTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
