/*
 * Adds a title and a list of selected Content items to the session fields of GptSessionQuery.
 * CreateDashboardQuery and CreatePPTQuery build on it, and title names the dashboard or the PPT
 * respectively.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

import java.util.List;

/**
 * 用选中的问答内容生成仪表盘或 PPT 的参数
 */
public class GptContentQuery extends GptSessionQuery {

    /**
     * 仪表盘名称或 PPT 标题
     */
    private String title;

    /**
     * 选中的内容
     */
    private List<Content> contentList;

    public GptContentQuery() {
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
