/*
 * Two display forms of a chat answer, keyed "table" and "chart", the same values TaskResponseSql
 * uses in its dataType.
 */
package kd.ai.ids.core.enumtype.gpt;

/**
 * 问答结果的展示形式
 */
public enum DataChartTypeEnum {

    /** 表格 */
    TABLE("table"),
    /** 图表 */
    CHART("chart");

    private final String id;

    DataChartTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
