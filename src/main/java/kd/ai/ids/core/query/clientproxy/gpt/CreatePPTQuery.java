package kd.ai.ids.core.query.clientproxy.gpt;

import java.util.List;

/**
 * 用选中的问答内容生成 PPT 的参数
 */
public class CreatePPTQuery {

    private String tenantId;

    private String userId;

    private String sessionId;

    /**
     * PPT 标题
     */
    private String title;

    /**
     * 选中的内容
     */
    private List<Content> contentList;

    /**
     * PPT 模板，可空
     */
    private String pptTemplate;

    /**
     * 下载请求 id，查询生成状态和下载时使用
     */
    private String downloadRequestId;

    public CreatePPTQuery() {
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

    public String getPptTemplate() {
        return pptTemplate;
    }

    public void setPptTemplate(String pptTemplate) {
        this.pptTemplate = pptTemplate;
    }

    public String getDownloadRequestId() {
        return downloadRequestId;
    }

    public void setDownloadRequestId(String downloadRequestId) {
        this.downloadRequestId = downloadRequestId;
    }
}
