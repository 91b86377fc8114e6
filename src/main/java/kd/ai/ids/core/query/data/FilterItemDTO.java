/*
 * Id-and-name pair that FilterItemQuery uses for the selected forecast value type; both fields are
 * plain strings that start null.
 */
package kd.ai.ids.core.query.data;

/**
 * 单值过滤项：id 与显示名称（如预测值类型）
 */
public class FilterItemDTO {

    private String id;

    private String name;

    public FilterItemDTO() {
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
