/*
 * Reuses every filter, paging and sorting field of FilterItemQuery and adds only the list type
 * string.
 */
package kd.ai.ids.core.query.data;

/**
 * 数据标注明细查询参数，在过滤项查询之上增加列表类型
 */
public class DataMarkFilterItemQuery extends FilterItemQuery {

    /**
     * 列表类型，取 DataMarkListType 的 id
     */
    private String listType;

    public DataMarkFilterItemQuery() {
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }
}
