/*
 * Response wrapper that carries the ChatContent entries of a session. The list stays null until
 * set.
 */
package kd.ai.ids.core.entity.model.gpt;

import java.util.List;

/**
 * 会话有效内容列表的应答数据
 */
public class ChatContentListResponseData {

    private List<ChatContent> contentList;

    public ChatContentListResponseData() {
    }

    public List<ChatContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<ChatContent> contentList) {
        this.contentList = contentList;
    }
}
