/*
 * Two sales-plan indicators whose ids form the prefix of period-numbered field keys.
 */
package kd.ai.ids.core.enumtype;

/**
 * 销售计划指标：既是指标分录 indicator 的取值，也是分录字段标识的前缀（后接期间序号）
 */
public enum SalesplanIndicatorEnum {

    /** 填报数量 */
    FFILLQTY("ffillqty"),
    /** 填报金额 */
    FFILLAMOUNT("ffillamount");

    private final String id;

    SalesplanIndicatorEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * 指标 id：字段标识以 "%s%s" 拼接指标与期间序号时用到
     */
    @Override
    public String toString() {
        // Because this returns the id and not the constant name, String.format("%s%s", FFILLQTY,
        // 3) yields "ffillqty3".
        return id;
    }
}
