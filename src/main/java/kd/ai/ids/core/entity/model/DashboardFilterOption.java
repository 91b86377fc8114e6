/*
 * Pairs a display text with an Object value as one dropdown entry; the value keeps whatever type
 * it was given or parsed as.
 */
package kd.ai.ids.core.entity.model;

/**
 * 下拉过滤条件的一个选项
 */
public class DashboardFilterOption {

    /**
     * 显示文本
     */
    private String name;

    /**
     * 选项值
     */
    private Object value;

    public DashboardFilterOption() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
