/*
 * Holds the one topic-analysis app, with its "app_"-prefixed id and its display name.
 */
package kd.ai.ids.core.enumtype;

/**
 * 主题分析类数据应用：应用 id 与名称
 */
public enum DataappPvaEnum {

    /** 主题分析 */
    PVA("app_pva", "主题分析");

    private final String id;

    private final String name;

    DataappPvaEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 按应用 id 查找，未知时返回 null
     */
    public static DataappPvaEnum getIdAppById(String id) {
        // Case-sensitive match with the stored id as receiver. A null argument yields null, and
        // "APP_PVA" finds nothing.
        for (DataappPvaEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
