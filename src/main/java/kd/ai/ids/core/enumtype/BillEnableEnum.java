/*
 * One enabled status whose id is the string "1", the text form of EnableEnum.AVAIL's key.
 */
package kd.ai.ids.core.enumtype;

/**
 * 单据启用状态（status 字段的存储值，与 EnableEnum 的数值一致）
 */
public enum BillEnableEnum {

    /** 已启用 */
    ENABLE("1");

    private final String id;

    BillEnableEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
