/*
 * Two app types whose keys group the sub-app list. Their declaration order sets the display order.
 */
package kd.ai.ids.core.enumtype;

/**
 * 应用类型：子应用列表按类型分组，类型 key 也是应用卡片上控件标识的后缀（不含下划线）。
 * 枚举顺序即页面上的展示顺序。
 */
public enum AppTypeEnum {

    /** 预测类应用（如智能销售预测） */
    PREDICT("predict"),
    /** 统计分析类应用（主题分析仪表盘） */
    STATISTICS("statistics");

    private final String key;

    AppTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * 按 key 查找，未知时返回 null
     */
    public static AppTypeEnum fromKey(String key) {
        // The stored key is the receiver of equals, so a null argument returns null instead of
        // throwing. Matching is case-sensitive, so for example "Predict" finds nothing.
        for (AppTypeEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
