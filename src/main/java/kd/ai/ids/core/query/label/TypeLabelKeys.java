/*
 * Groups label keys under a single label type, one instance per type; keys of different types need
 * separate instances.
 */
package kd.ai.ids.core.query.label;

import java.util.List;

/**
 * 某一标签类型下的标签编码列表（创建租户时作为租户标签提交）
 */
public class TypeLabelKeys {

    private String labelType;

    private List<String> labelKeyList;

    public TypeLabelKeys() {
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public List<String> getLabelKeyList() {
        return labelKeyList;
    }

    public void setLabelKeyList(List<String> labelKeyList) {
        this.labelKeyList = labelKeyList;
    }
}
