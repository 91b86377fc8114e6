/*
 * Describes one field of a business object as a bean: its name, caption, owning entity and a
 * java.sql.Types code. fieldType is a primitive int, so an unset value reads as 0, which is
 * Types.NULL and in none of the AppConstants groups.
 */
package kd.ai.ids.core.entity.model;

/**
 * 业务对象字段：字段名、标题、所在实体和数据库类型
 */
public class BizObjField {

    /**
     * 字段名，分录字段为 "分录.字段"
     */
    private String fieldName;

    /**
     * 字段标题
     */
    private String fieldCaption;

    /**
     * 所在实体名
     */
    private String entryEntity;

    /**
     * 数据库类型（java.sql.Types）
     */
    private int fieldType;

    public BizObjField() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldCaption() {
        return fieldCaption;
    }

    public void setFieldCaption(String fieldCaption) {
        this.fieldCaption = fieldCaption;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public int getFieldType() {
        return fieldType;
    }

    /**
     * Compare the value with the AppConstants type lists; for example, Types.BIGINT is found in
     * LONG_LIST.
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
