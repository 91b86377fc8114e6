/*
 * Base of the question-answer parameter classes. ChatContentListQuery extends it directly, and the
 * request and content queries extend it through GptRequestQuery and GptContentQuery, so tenant,
 * user and session ids travel with those calls.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 问答服务参数的公共部分：租户、用户与会话
 */
public class GptSessionQuery {

    private String tenantId;

    private String userId;

    private String sessionId;

    public GptSessionQuery() {
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
