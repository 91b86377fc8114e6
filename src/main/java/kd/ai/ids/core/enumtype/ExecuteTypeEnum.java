/*
 * Holds only the scheduled execution type, keyed 1. Key 0 has no constant.
 */
package kd.ai.ids.core.enumtype;

/**
 * 任务的执行方式（0 为手动执行，插件不引用）
 */
public enum ExecuteTypeEnum {

    /** 定时执行 */
    CRONTAB(1);

    private final int key;

    ExecuteTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
