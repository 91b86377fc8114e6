/*
 * Describes one field of a domain-model entity with four text properties: a key, a description, a
 * field name and a field type. The type here is free text, unlike the java.sql.Types code in
 * BizObjField.
 */
package kd.ai.ids.core.entity.model;

/**
 * 领域模型实体的字段
 */
public class Field {

    /**
     * 字段标识
     */
    private String key;

    /**
     * 字段说明
     */
    private String name;

    /**
     * 字段名
     */
    private String fieldName;

    /**
     * 字段类型
     */
    private String fieldType;

    public Field() {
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

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
