/*
 * Id-and-name pair for one filter dimension, shaped like FilterItemDTO; both fields start null
 * until set.
 */
package kd.ai.ids.core.query.label;

/**
 * 过滤项标签（维度）：标签 id 与显示名称
 */
public class LabelItem {

    private String id;

    private String name;

    public LabelItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
