/*
 * Response to a data-insight request: a data type id that tells how to read the payload, and a
 * text part that holds the message.
 */
package kd.ai.ids.core.entity.model.gpt;

/**
 * 数据洞察应答
 */
public class InsightResponseData {

    /**
     * 数据类型，取 MsgDataTypeEnum 的 id
     */
    private String dataType;

    private TaskResponseText text;

    public InsightResponseData() {
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public TaskResponseText getText() {
        return text;
    }

    public void setText(TaskResponseText text) {
        this.text = text;
    }
}
