/*
 * Reply to a chat task, carrying a SQL part and a text part. The dataType id tells a reader which
 * of the two to look at.
 */
package kd.ai.ids.core.entity.model.gpt;

/**
 * 问答任务应答：按数据类型给出 SQL 或文本结果
 */
public class TaskResponseData {

    /**
     * 数据类型，取 MsgDataTypeEnum 的 id
     */
    private String dataType;

    /**
     * Both parts are plain nullable references. Nothing in this class ensures that only the part
     * matching dataType is set.
     */
    private TaskResponseSql sql;

    private TaskResponseText text;

    public TaskResponseData() {
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public TaskResponseSql getSql() {
        return sql;
    }

    public void setSql(TaskResponseSql sql) {
        this.sql = sql;
    }

    public TaskResponseText getText() {
        return text;
    }

    public void setText(TaskResponseText text) {
        this.text = text;
    }
}
