/*
 * Describes one selected question-answer item used when building a dashboard or PPT;
 * GptContentQuery holds a list of these. The two flags are boxed Booleans, so each may be null as
 * well as true or false, and the getters return them unchanged.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 生成仪表盘或 PPT 时选中的一条问答内容
 */
public class Content {

    /**
     * 内容标识（问答的 requestId）
     */
    private String index;

    /**
     * 是否选用数据
     */
    private Boolean selectData;

    /**
     * 是否选用洞察
     */
    private Boolean selectInsight;

    public Content() {
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public Boolean getSelectData() {
        return selectData;
    }

    public void setSelectData(Boolean selectData) {
        this.selectData = selectData;
    }

    public Boolean getSelectInsight() {
        return selectInsight;
    }

    public void setSelectInsight(Boolean selectInsight) {
        this.selectInsight = selectInsight;
    }
}
