/*
 * Result of a SQL-style chat answer: the generated SQL text, how its execution went, and what it
 * produced. The executeStatus id tells whether the error text or the result parts apply. dataType
 * then chooses between the table and chart references. inlineData holds rows as a fastjson
 * JSONArray, and insight holds text about them. Every field is a nullable reference set only
 * through its setter.
 */
package kd.ai.ids.core.entity.model.gpt;

import com.alibaba.fastjson.JSONArray;

/**
 * SQL 类应答：生成的 SQL、执行状态和结果（表、图、内联数据、洞察）
 */
public class TaskResponseSql {

    /**
     * 生成的 SQL
     */
    private String gptContent;

    /**
     * 执行状态，取 SqlExecuteStatusEnum 的 id
     */
    private String executeStatus;

    /**
     * 执行失败的错误信息
     */
    private String error;

    /**
     * 结果类型（chart/table）
     */
    private String dataType;

    /**
     * table and chart are independent references, and a reader picks one by dataType.
     */
    private SqlTable table;

    private SqlChart chart;

    /**
     * 内联数据行
     */
    private JSONArray inlineData;

    /**
     * 洞察
     */
    private String insight;

    public TaskResponseSql() {
    }

    public String getGptContent() {
        return gptContent;
    }

    public void setGptContent(String gptContent) {
        this.gptContent = gptContent;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public SqlChart getChart() {
        return chart;
    }

    public void setChart(SqlChart chart) {
        this.chart = chart;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this object's data.
     */
    public JSONArray getInlineData() {
        return inlineData;
    }

    public void setInlineData(JSONArray inlineData) {
        this.inlineData = inlineData;
    }

    public String getInsight() {
        return insight;
    }

    public void setInsight(String insight) {
        this.insight = insight;
    }
}
