package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 查询会话中有效问答内容的参数
 */
public class ChatContentListQuery extends GptSessionQuery {
}
