package kd.ai.ids.core.cache;

import java.util.Map;

import kd.bos.cache.Caches;
import kd.bos.context.RequestContext;

/**
 * 应用级缓存：同一数据中心的所有会话共享，可设置存活秒数
 */
public class AppCache {

    private final Map<String, String> values;

    private AppCache(Map<String, String> values) {
        this.values = values;
    }

    /**
     * 当前数据中心的缓存
     */
    public static AppCache get() {
        RequestContext rc = RequestContext.get();
        String account = rc == null ? "" : rc.getAccountId();
        return new AppCache(Caches.region("app/" + account));
    }

    /**
     * 取值，已过期或不存在时为 null
     */
    public String get(String key) {
        return TimedValues.get(values, key);
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    /**
     * 写入一个值，timeoutSeconds 秒后过期，0 表示不过期
     */
    public void put(String key, String value, int timeoutSeconds) {
        TimedValues.put(values, key, value, timeoutSeconds);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
