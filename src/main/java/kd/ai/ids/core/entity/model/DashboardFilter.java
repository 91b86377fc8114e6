/*
 * Describes one dashboard filter as a bean that fastjson can fill from a Dashboard's ffilters
 * array. It records which field is filtered and which control shows the filter. It also records
 * the base data entity and property that values come from, plus defaults and dropdown options.
 * Every field is a reference type and stays null when absent from the JSON.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 仪表盘过滤条件：对应的控件、过滤字段、默认值和下拉选项
 */
public class DashboardFilter {

    /**
     * 过滤字段 id
     */
    private String fieldId;

    /**
     * 显示名称
     */
    private String name;

    /**
     * 控件标识
     */
    private String controlId;

    /**
     * 控件类型，取 ControlTypeEnum 的 key
     */
    private String controlType;

    /**
     * 基础资料实体标识
     */
    private String entityId;

    /**
     * 取值的基础资料属性
     */
    private String property;

    /**
     * 组织控件的组织职能，可空
     */
    private String orgFuncId;

    /**
     * 是否必录
     */
    private Boolean mustInput;

    /**
     * 默认值（基础资料属性值或下拉值）
     */
    private List<Object> defaultValues;

    /**
     * 下拉选项
     */
    private List<DashboardFilterOption> options;

    public DashboardFilter() {
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getControlType() {
        return controlType;
    }

    /**
     * Holds a ControlTypeEnum key as a String, not the enum itself, so compare by key.
     */
    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(String orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    /**
     * Boxed Boolean, so callers must handle null as well as true and false.
     */
    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /**
     * Elements are plain Object, so values parsed from JSON keep whatever number or string type
     * the parser produced; compare them with that in mind.
     */
    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public List<DashboardFilterOption> getOptions() {
        return options;
    }

    /**
     * The list is kept by reference, not copied, so later changes to it show in this filter.
     */
    public void setOptions(List<DashboardFilterOption> options) {
        this.options = options;
    }
}
