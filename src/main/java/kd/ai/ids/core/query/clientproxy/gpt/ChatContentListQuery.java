package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 查询会话中有效问答内容的参数
 */
public class ChatContentListQuery {

    private String tenantId;

    private String userId;

    private String sessionId;

    public ChatContentListQuery() {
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
