package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 查询问答任务应答的参数
 */
public class TaskResponseQuery {

    private String tenantId;

    private String userId;

    private String sessionId;

    private String requestId;

    public TaskResponseQuery() {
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

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
