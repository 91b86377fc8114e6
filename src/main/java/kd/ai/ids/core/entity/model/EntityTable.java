/*
 * Wraps a single table name as a bean; the name is null until set.
 */
package kd.ai.ids.core.entity.model;

/**
 * 领域模型中的实体表
 */
public class EntityTable {

    /**
     * 表（实体）名称
     */
    private String name;

    public EntityTable() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
