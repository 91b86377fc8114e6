package kd.ai.ids.core.service.dispatch;

import com.alibaba.fastjson.JSON;

import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;

/**
 * 微服务 ai.ids.CustomService：把参数原样发送到 IDS 服务端的任一接口（诊断用）
 */
public class CustomService {

    /**
     * 以当前组织向服务端接口 api（如 "/ids/clientproxy/helper/app/info"）POST 参数 JSON params，
     * 返回服务端应答（errcode、descriptionCn、data）的 JSON 字符串
     */
    public String getInfo(String api, String params) {
        // The org comes from the current request context. params must parse as a JSON object, or
        // parsing throws.
        return Services.get(IIdsServerService.class)
                .getBaseResultByPost(RequestContext.get().getOrgId(), api, JSON.parseObject(params)).toJSONObject().toJSONString();
    }
}
