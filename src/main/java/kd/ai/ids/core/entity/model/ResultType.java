/*
 * One kind of model result, with its id, its name and the ResultField entries it contains.
 * ResultConfig groups these.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 模型结果类型及其字段
 */
public class ResultType {

    private String id;

    private String name;

    /**
     * Null until setFields is called. The list passed in is stored as given.
     */
    private List<ResultField> fields;

    public ResultType() {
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

    public List<ResultField> getFields() {
        return fields;
    }

    public void setFields(List<ResultField> fields) {
        this.fields = fields;
    }
}
