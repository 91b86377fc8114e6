/*
 * Forwards chat features to the IDS server: user messages, task responses, insight data, chat
 * history, dashboard and PPT creation, and PPT status and download links. Most methods serialise
 * their query object as the body, post it under one shared prefix and return the server's
 * BaseResult unchanged. Only getPPTDownloadUrl builds its body from two named values and unwraps a
 * single field. No state is kept between calls.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.clientproxy.gpt.ChatContentListQuery;
import kd.ai.ids.core.query.clientproxy.gpt.CreateDashboardQuery;
import kd.ai.ids.core.query.clientproxy.gpt.CreatePPTQuery;
import kd.ai.ids.core.query.clientproxy.gpt.GetPPTStatusQuery;
import kd.ai.ids.core.query.clientproxy.gpt.GptInsightDataQuery;
import kd.ai.ids.core.query.clientproxy.gpt.TaskResponseQuery;
import kd.ai.ids.core.query.clientproxy.gpt.UserMessageQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IGPTService;

/**
 * 智能问答：消息、应答、洞察、仪表盘与 PPT 生成均在服务端
 */
public class GPTServiceImpl extends AbstractIdsService implements IGPTService {

    /**
     * All eight endpoints here are relative to this prefix, so changing it moves them together.
     */
    private static final String PREFIX = "/ids/clientproxy/gpt/";

    @Override
    public BaseResult userMessage(long orgId, UserMessageQuery query) {
        return post(orgId, PREFIX + "message", json(query));
    }

    @Override
    public BaseResult taskResponse(long orgId, TaskResponseQuery query) {
        return post(orgId, PREFIX + "task/response", json(query));
    }

    @Override
    public BaseResult gptInsightData(long orgId, GptInsightDataQuery query) {
        return post(orgId, PREFIX + "insight", json(query));
    }

    @Override
    public BaseResult chatContentList(long orgId, ChatContentListQuery query) {
        return post(orgId, PREFIX + "content/list", json(query));
    }

    @Override
    public BaseResult createDashboard(long orgId, CreateDashboardQuery query) {
        return post(orgId, PREFIX + "dashboard/create", json(query));
    }

    @Override
    public BaseResult createPPT(long orgId, CreatePPTQuery query) {
        return post(orgId, PREFIX + "ppt/create", json(query));
    }

    @Override
    public BaseResult getPPTStatus(long orgId, GetPPTStatusQuery query) {
        return post(orgId, PREFIX + "ppt/status", json(query));
    }

    @Override
    public String getPPTDownloadUrl(long orgId, String sessionId, String downloadRequestId) {
        // Returns null both when the server sends no data object and when that object has no url
        // field.
        JSONObject data = postForObject(orgId, PREFIX + "ppt/url", params("sessionId", sessionId, "downloadRequestId", downloadRequestId));
        return data == null ? null : data.getString("url");
    }
}
