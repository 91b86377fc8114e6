/*
 * Three scheduled task kinds keyed 0 to 2: common maintenance, data upload and forecast result
 * query.
 */
package kd.ai.ids.core.enumtype;

/**
 * 调度任务类型
 */
public enum TaskTypeEnum {

    /** 通用维护任务 */
    COMMON(0),
    /** 数据上传任务 */
    UPLOAD(1),
    /** 预测结果查询任务 */
    QUERY(2);

    private final int key;

    TaskTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
