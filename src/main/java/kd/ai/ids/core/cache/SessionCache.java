package kd.ai.ids.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.Caches;
import kd.bos.context.RequestContext;

/**
 * 会话缓存：同一用户会话内的页面共享（如各页面的 pageId、应用开关）
 */
public class SessionCache {

    private final Map<String, String> values;

    private SessionCache(Map<String, String> values) {
        this.values = values;
    }

    /**
     * 当前请求所属会话的缓存
     */
    public static SessionCache get() {
        RequestContext rc = RequestContext.get();
        String session = rc == null ? "" : rc.getAccountId() + "/" + rc.getUid() + "/" + rc.getGlobalSessionId();
        return new SessionCache(Caches.region("session/" + session));
    }

    public String get(String key) {
        return values.get(key);
    }

    public List<String> mget(String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            out.add(values.get(key));
        }
        return out;
    }

    public <T> T getAsObject(String key, Class<T> clazz) {
        String s = values.get(key);
        return s == null ? null : JSON.parseObject(s, clazz);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }
}
