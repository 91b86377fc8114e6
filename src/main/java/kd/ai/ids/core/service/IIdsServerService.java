package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;

/**
 * IDS 服务端访问：以 JSON 向服务端接口发起请求
 */
public interface IIdsServerService {

    /**
     * 以 POST 方式把参数 JSON 发送到服务端地址 path（如 "/ids/ids/tenant/add"），返回服务端应答
     *
     * @param orgId  当前组织 id
     * @param path   服务端接口路径
     * @param params 请求参数
     * @return 服务端应答（errcode、descriptionCn、data），不为 null
     */
    BaseResult getBaseResultByPost(long orgId, String path, JSONObject params);
}
