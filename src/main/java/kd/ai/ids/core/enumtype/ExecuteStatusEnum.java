/*
 * Three async task states keyed 0 to 2. Because 0 means executing, an unset server value reads as
 * still running.
 */
package kd.ai.ids.core.enumtype;

/**
 * 异步任务的执行状态（服务端 executeStatus，缺省 0 即执行中）
 */
public enum ExecuteStatusEnum {

    /** 执行中 */
    EXECUTING(0),
    /** 成功 */
    SUCCESS(1),
    /** 失败 */
    FAIL(2);

    private final int key;

    ExecuteStatusEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
