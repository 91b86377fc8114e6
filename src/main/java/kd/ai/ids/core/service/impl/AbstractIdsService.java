package kd.ai.ids.core.service.impl;

import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.Services;

/**
 * 访问 IDS 服务端的服务实现的公共部分
 */
public abstract class AbstractIdsService {

    /**
     * 由键值对组成请求参数：params("a", 1, "b", "x")
     */
    protected static JSONObject params(Object... pairs) {
        JSONObject jo = new JSONObject(true);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            jo.put((String) pairs[i], pairs[i + 1]);
        }
        return jo;
    }

    /**
     * 查询对象转为请求参数
     */
    protected static JSONObject json(Object query) {
        return (JSONObject) JSON.toJSON(query);
    }

    protected BaseResult post(long orgId, String path, JSONObject params) {
        return Services.get(IIdsServerService.class).getBaseResultByPost(orgId, path, params);
    }

    protected static boolean isSuccess(BaseResult result) {
        return result != null && Objects.equals(result.getErrcode(), BaseResult.SUCCESS);
    }

    /**
     * 成功时返回应答数据对象，否则为 null
     */
    protected JSONObject postForObject(long orgId, String path, JSONObject params) {
        BaseResult result = post(orgId, path, params);
        return isSuccess(result) ? result.getDataAsJSONObject() : null;
    }

    /**
     * 成功时返回应答数据数组，否则为空数组
     */
    protected JSONArray postForArray(long orgId, String path, JSONObject params) {
        BaseResult result = post(orgId, path, params);
        JSONArray ja = isSuccess(result) ? result.getDataAsJSONArray() : null;
        return ja == null ? new JSONArray() : ja;
    }
}
