/*
 * Gives subclasses one way to call the IDS server. post() sends each request through the shared
 * IIdsServerService. postForObject and postForArray treat any non-success answer as no data.
 * cachedObject adds an app-level cache on top of postForObject that stores the data as JSON text.
 */
package kd.ai.ids.core.service.impl;

import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;

/**
 * 访问 IDS 服务端的服务实现的公共部分
 */
public abstract class AbstractIdsService {

    /**
     * 服务端应答在应用缓存中保留的秒数
     */
    protected static final int CACHE_SECONDS = 60;

    /**
     * 由键值对组成请求参数：params("a", 1, "b", "x")
     */
    protected static JSONObject params(Object... pairs) {
        JSONObject jo = new JSONObject(true);
        // The bound i + 1 < length skips a trailing key that has no value. Each key must be a
        // String, or the cast throws.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            jo.put((String) pairs[i], pairs[i + 1]);
        }
        return jo;
    }

    /**
     * 查询对象转为请求参数
     */
    protected static JSONObject json(Object query) {
        // The query must serialize to a JSON object; a bean does, while an array or plain value
        // would fail the cast.
        return (JSONObject) JSON.toJSON(query);
    }

    protected BaseResult post(long orgId, String path, JSONObject params) {
        return Services.get(IIdsServerService.class).getBaseResultByPost(orgId, path, params);
    }

    protected static boolean isSuccess(BaseResult result) {
        // Objects.equals lets a null errcode count as failure without throwing.
        return result != null && Objects.equals(result.getErrcode(), BaseResult.SUCCESS);
    }

    /**
     * 成功时返回应答数据对象，否则为 null。数据经序列化再解析得到，值为 null 的键不保留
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
        return CommonUtil.emptyIfNull(isSuccess(result) ? result.getDataAsJSONArray() : null);
    }

    /**
     * 先取应用缓存中 key 的值；没有时请求服务端，成功的应答数据缓存 CACHE_SECONDS 秒
     */
    protected JSONObject cachedObject(String key, long orgId, String path, JSONObject params) {
        // The key alone decides a hit, so it must include the org and every parameter that changes
        // the answer. Each hit is parsed into a new object, so callers can change it without
        // touching the cache.
        String cached = AppCache.get().get(key);
        if (cached != null) {
            return JSON.parseObject(cached);
        }
        JSONObject data = postForObject(orgId, path, params);
        // A failed request caches nothing, so the next call asks the server again rather than
        // reusing the failure.
        if (data != null) {
            AppCache.get().put(key, data.toJSONString(), CACHE_SECONDS);
        }
        return data;
    }
}
