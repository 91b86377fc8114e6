/*
 * Extends GptContentQuery, so it inherits tenant, user, session, title and selected contents, and
 * adds an optional template and a download request id. GetPPTStatusQuery carries a field of the
 * same name for status lookups.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 用选中的问答内容生成 PPT 的参数（title 为 PPT 标题）
 */
public class CreatePPTQuery extends GptContentQuery {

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
