/*
 * Five requirement-plan indicators keyed by lowercase field-style ids. FFILLQTY has the same id,
 * "ffillqty", as SalesplanIndicatorEnum.FFILLQTY, so both map to one string.
 */
package kd.ai.ids.core.enumtype;

/**
 * 需求计划指标（指标分录 indicator 的取值）
 */
public enum RequireplanIndicatorEnum {

    /** 采纳量 */
    FADOPTQTY("fadoptqty"),
    /** 预测销量 */
    FPREQTY("fpreqty"),
    /** 需求量（填报数量） */
    FFILLQTY("ffillqty"),
    /** 均价 */
    FAVGPRICE("favgprice"),
    /** 金额 */
    FAMOUNT("famount");

    private final String id;

    RequireplanIndicatorEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
