/*
 * Two granularities for data marking, by forecast item or by bill, each keyed in lowercase.
 */
package kd.ai.ids.core.enumtype;

/**
 * 标注类型
 */
public enum MarkTypeEnum {

    /** 按预测对象标注 */
    ITEM("item"),
    /** 按单据标注 */
    BILL("bill");

    private final String id;

    MarkTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
