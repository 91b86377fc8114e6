package kd.ai.ids.core.query.clientproxy.gpt;

import java.util.List;

/**
 * 用选中的问答内容生成仪表盘的参数
 */
public class CreateDashboardQuery {

    private String tenantId;

    private String userId;

    private String sessionId;

    /**
     * 仪表盘名称
     */
    private String title;

    /**
     * 选中的内容
     */
    private List<Content> contentList;

    public CreateDashboardQuery() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Content> getContentList() {
        return contentList;
    }

    public void setContentList(List<Content> contentList) {
        this.contentList = contentList;
    }
}
