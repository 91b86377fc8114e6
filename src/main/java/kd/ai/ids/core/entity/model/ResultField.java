/*
 * Id and name of one model result field, listed inside a ResultType. Both stay null until set.
 */
package kd.ai.ids.core.entity.model;

/**
 * 模型结果字段
 */
public class ResultField {

    private String id;

    private String name;

    public ResultField() {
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
