package kd.ai.ids.core.service;

import kd.ai.ids.core.query.clientproxy.gpt.ChatContentListQuery;
import kd.ai.ids.core.query.clientproxy.gpt.CreateDashboardQuery;
import kd.ai.ids.core.query.clientproxy.gpt.CreatePPTQuery;
import kd.ai.ids.core.query.clientproxy.gpt.GetPPTStatusQuery;
import kd.ai.ids.core.query.clientproxy.gpt.GptInsightDataQuery;
import kd.ai.ids.core.query.clientproxy.gpt.TaskResponseQuery;
import kd.ai.ids.core.query.clientproxy.gpt.UserMessageQuery;
import kd.ai.ids.core.response.BaseResult;

/**
 * 智能问数助手（对话、洞察、生成仪表盘与 PPT）
 */
public interface IGPTService {

    /**
     * 发送用户消息，受理后按 requestId 轮询 taskResponse
     */
    BaseResult userMessage(long orgId, UserMessageQuery query);

    /**
     * 取一条消息的处理结果（SQL 表格/图表或文本）；处理中时 errcode 为 201
     */
    BaseResult taskResponse(long orgId, TaskResponseQuery query);

    /**
     * 取一条消息结果的数据洞察
     */
    BaseResult gptInsightData(long orgId, GptInsightDataQuery query);

    /**
     * 会话中有效的消息内容列表
     */
    BaseResult chatContentList(long orgId, ChatContentListQuery query);

    /**
     * 用选中的消息内容生成仪表盘，data 为 {dashboardId, dashboardUUID}
     */
    BaseResult createDashboard(long orgId, CreateDashboardQuery query);

    /**
     * 用选中的消息内容生成 PPT，按 downloadRequestId 查询进度
     */
    BaseResult createPPT(long orgId, CreatePPTQuery query);

    /**
     * PPT 生成状态，data 为 {executeStatus}
     */
    BaseResult getPPTStatus(long orgId, GetPPTStatusQuery query);

    /**
     * 已生成 PPT 的下载地址
     *
     * @param sessionId 会话 id，可为 null
     */
    String getPPTDownloadUrl(long orgId, String sessionId, String downloadRequestId);
}
