package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 查询问答结果数据洞察的参数
 */
public class GptInsightDataQuery extends GptRequestQuery {
}
