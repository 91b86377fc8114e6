/*
 * Two dashboard origins coded as integers: 0 for preset and 1 for generated from chat.
 */
package kd.ai.ids.core.enumtype;

/**
 * 仪表盘类型
 */
public enum DashboardTypeEnum {

    /** 预置仪表盘 */
    PRESET(0),
    /** 由智能问答生成的仪表盘 */
    GPT(1);

    private final int key;

    DashboardTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
