/*
 * Two scopes for the data-mark list, each keyed by a lowercase string id.
 */
package kd.ai.ids.core.enumtype;

/**
 * 数据标注列表的查询范围
 */
public enum DataMarkListType {

    /** 仅已标注 */
    MARKED("marked"),
    /** 全部 */
    ALL("all");

    private final String id;

    DataMarkListType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
