/*
 * Pairs a dimension label id with its selected codes as one comma-separated string, for example
 * "A01,A02" for two codes, or the "-1" sentinel when nothing is chosen.
 */
package kd.ai.ids.core.query.data;

/**
 * 某一维度标签的过滤值
 */
public class FilterItemValuesDTO {

    /**
     * 维度标签 id
     */
    private String labelId;

    /**
     * 选中的编码，逗号分隔；"-1" 表示未选择
     */
    private String values;

    public FilterItemValuesDTO() {
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }
}
