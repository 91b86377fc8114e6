/*
 * Two dimension filter types whose ids double as field keys, for example "finvorgid" for inventory
 * organization.
 */
package kd.ai.ids.core.enumtype;

/**
 * 维度过滤类型：取值即对应字段的标识
 */
public enum DimFilterTypeEnum {

    /** 库存组织 */
    FINVORGID("finvorgid"),
    /** 供应商 */
    FSUPPLIER("fsupplier");

    private final String id;

    DimFilterTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
