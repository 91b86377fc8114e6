/*
 * Narrows GptSessionQuery to one message by request id; TaskResponseQuery, GptInsightDataQuery and
 * UserMessageQuery extend it.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 针对会话中一次问答（以 requestId 标识）的参数
 */
public class GptRequestQuery extends GptSessionQuery {

    /**
     * 问答消息的请求 id
     */
    private String requestId;

    public GptRequestQuery() {
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
