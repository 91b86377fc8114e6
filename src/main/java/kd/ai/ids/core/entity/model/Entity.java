/*
 * Describes one domain-model entity, either a header or an entry, with its table name, increment
 * field key and fields. children holds nested entities of the same type, so a header and its
 * entries form a tree walked through getChildren. Neither list is initialized, so both fields and
 * children stay null until set.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 领域模型中的实体（单据头或分录），可有下级实体
 */
public class Entity {

    private String id;

    /**
     * 实体标识
     */
    private String key;

    /**
     * 实体名称
     */
    private String name;

    /**
     * 所属单据实体的 id
     */
    private String entityId;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 增量字段的标识
     */
    private String incrementField;

    /**
     * 字段
     */
    private List<Field> fields;

    /**
     * 下级实体
     */
    private List<Entity> children;

    public Entity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Keeps the caller's list by reference, so adding to it later also changes this entity's
     * fields.
     */
    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<Entity> getChildren() {
        return children;
    }

    /**
     * Also kept by reference. Each child is itself an Entity, so a walk recurses through
     * getChildren until it reaches a null or empty list.
     */
    public void setChildren(List<Entity> children) {
        this.children = children;
    }
}
