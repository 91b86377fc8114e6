/*
 * Three filter control types keyed by all-lowercase names such as "basedataedit". This enum itself
 * has no lookup method.
 */
package kd.ai.ids.core.enumtype;

/**
 * 仪表盘过滤项的控件类型（比较时忽略大小写）
 */
public enum ControlTypeEnum {

    /** 多选基础资料 */
    MUL_BASEDATA_EDIT("mulbasedataedit"),
    /** 基础资料 */
    BASEDATA_EDIT("basedataedit"),
    /** 下拉列表 */
    COMBO_EDIT("comboedit");

    private final String key;

    ControlTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
