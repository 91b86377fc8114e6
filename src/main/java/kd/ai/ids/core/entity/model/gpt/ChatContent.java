/*
 * Describes one selectable question-and-answer entry in a chat session. It is identified by a
 * request id and its row number in the answer entries. It also holds a title and two flags:
 * whether the answer has table or chart data, and whether it has an insight.
 * ChatContentListResponseData carries lists of these.
 */
package kd.ai.ids.core.entity.model.gpt;

/**
 * 会话中一条可选用的问答内容（生成仪表盘或 PPT 时选择）
 */
public class ChatContent {

    /**
     * 内容标识（问答的 requestId）
     */
    private String index;

    /**
     * 问答分录中的行号
     */
    private Integer msgIndex;

    /**
     * 标题
     */
    private String title;

    /**
     * 是否有数据（表或图）
     */
    private Boolean hasData;

    /**
     * 是否有洞察
     */
    private Boolean hasInsight;

    /**
     * The fields are boxed and start null, so a missing flag is not the same as false and needs a
     * null check before unboxing.
     */
    public ChatContent() {
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public Integer getMsgIndex() {
        return msgIndex;
    }

    public void setMsgIndex(Integer msgIndex) {
        this.msgIndex = msgIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getHasData() {
        return hasData;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public Boolean getHasInsight() {
        return hasInsight;
    }

    public void setHasInsight(Boolean hasInsight) {
        this.hasInsight = hasInsight;
    }
}
