package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 用选中的问答内容生成仪表盘的参数（title 为仪表盘名称）
 */
public class CreateDashboardQuery extends GptContentQuery {
}
