/*
 * Two actions on forecast objects, each carrying the lowercase string id used for it.
 */
package kd.ai.ids.core.enumtype;

/**
 * 预测对象配置的动作
 */
public enum ActionEnum {

    /** 加入预测 */
    ADD("add"),
    /** 取消预测 */
    DELETE("delete");

    private final String id;

    ActionEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
