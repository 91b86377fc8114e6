/*
 * Provides one array of sales-plan field keys; a field whose key is not in it is never treated as
 * hideable.
 */
package kd.ai.ids.core.constants;

/**
 * 销售计划字段标识常量
 */
public final class SalesplanFieldKeyConst {

    /**
     * 可隐藏的字段：业务关联方案未映射的字段不显示。
     * 组织、仓库、客户是下推需求计划的分组维度，始终显示。
     */
    public static final String[] CAN_HIDE_FIELD_LIST = {"bosuserid", "bizoperatorid", "supplier",
            "base1level", "base2level", "base3level", "materialid"};

    private SalesplanFieldKeyConst() {
    }
}
