package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 查询问答任务应答的参数
 */
public class TaskResponseQuery extends GptRequestQuery {
}
