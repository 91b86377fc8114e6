/*
 * Gives a timed cache over a region keyed by account id, user id and global session id. It adds
 * batch reads, JSON parsing and clearing of that region.
 */
package kd.ai.ids.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.Caches;
import kd.bos.context.RequestContext;

/**
 * 会话缓存：同一用户会话内的页面共享（如各页面的 pageId、应用开关），可设置存活秒数
 */
public class SessionCache extends TimedCache {

    private SessionCache(Map<String, String> values) {
        super(values);
    }

    /**
     * 当前请求所属会话的缓存
     */
    public static SessionCache get() {
        RequestContext rc = RequestContext.get();
        // The parts are joined with "/", so one user in two sessions gets two regions; without a
        // request context the region is "session/".
        String session = rc == null ? "" : rc.getAccountId() + "/" + rc.getUid() + "/" + rc.getGlobalSessionId();
        return new SessionCache(Caches.region("session/" + session));
    }

    public List<String> mget(String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            out.add(get(key));
        }
        return out;
    }

    /**
     * 读取以 JSON 保存的值（JSONObject 或 JSONArray），没有时返回 null
     */
    @SuppressWarnings("unchecked")
    public <T> T getAsObject(String key) {
        String s = get(key);
        // Only null yields null here; unlike IdsPageCache, an empty value is not filtered out
        // before parsing.
        return s == null ? null : (T) JSON.parse(s);
    }

    public void clear() {
        // Empties the whole region, including entries written with no expiry.
        values.clear();
    }
}
