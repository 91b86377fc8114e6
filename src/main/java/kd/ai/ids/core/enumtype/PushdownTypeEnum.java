/*
 * Two push-down modes whose ids also serve as operation keys. The selected variant appends
 * "selected" without a separator.
 */
package kd.ai.ids.core.enumtype;

/**
 * 销售计划下推方式（同时是操作标识）
 */
public enum PushdownTypeEnum {

    /** 按期间下推 */
    PUSHDOWN("pushdown"),
    /** 下推所选计划 */
    PUSHDOWN_SELECTED("pushdownselected");

    private final String id;

    PushdownTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
