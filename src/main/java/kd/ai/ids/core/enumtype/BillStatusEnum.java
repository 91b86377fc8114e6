/*
 * Defines only the audited bill status, stored as the single-letter code "C".
 */
package kd.ai.ids.core.enumtype;

/**
 * 单据状态（billstatus：A 暂存，B 已提交，C 已审核）
 */
public enum BillStatusEnum {

    /** 已审核 */
    AUDITED("C");

    private final String id;

    BillStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
