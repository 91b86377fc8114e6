/*
 * Parameter bean for saving one label, keyed by its type and key, with a display name and an
 * enabled state. enable is a boxed Integer holding an EnableEnum key, so any integer or null can
 * be set, and no range check is made here.
 */
package kd.ai.ids.core.query.label;

/**
 * 标签保存参数：标签类型、标签编码、标签名称和启用状态
 */
public class LabelQuery {

    /**
     * 标签类型，如 "&lt;平台编码&gt;_customer"
     */
    private String labelType;

    private String labelKey;

    private String labelName;

    /**
     * 启用状态，取 EnableEnum 的 key
     */
    private Integer enable;

    public LabelQuery() {
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }
}
