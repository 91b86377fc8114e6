/*
 * Mutable bean for one filter attached to a dashboard request; GetDashboardQuery carries a list of
 * these. The value is typed as Object so that either a single value or a list can be set, and
 * readers must check its runtime type before use.
 */
package kd.ai.ids.core.query.clientproxy;

/**
 * 取仪表盘时带的一个过滤条件
 */
public class GetDashboardFilterQuery {

    /**
     * 过滤字段 id
     */
    private String fieldId;

    /**
     * 控件类型，取 ControlTypeEnum 的 key
     */
    private String controlType;

    /**
     * 过滤值：单值或值列表
     */
    private Object value;

    public GetDashboardFilterQuery() {
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
