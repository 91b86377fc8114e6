package kd.ai.ids.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 应用级缓存：同一数据中心的所有会话共享，可设置存活秒数
 */
public class AppCache {

    private static final Map<String, Map<String, Object[]>> ACCOUNTS = new ConcurrentHashMap<>();

    private final Map<String, Object[]> values;

    private AppCache(Map<String, Object[]> values) {
        this.values = values;
    }

    /**
     * 当前数据中心的缓存
     */
    public static AppCache get() {
        RequestContext rc = RequestContext.get();
        String account = rc == null ? "" : rc.getAccountId();
        return new AppCache(ACCOUNTS.computeIfAbsent(String.valueOf(account), k -> new ConcurrentHashMap<>()));
    }

    /**
     * 取值，已过期或不存在时为 null
     */
    public String get(String key) {
        Object[] v = values.get(key);
        if (v == null) {
            return null;
        }
        if ((Long) v[1] > 0 && System.currentTimeMillis() > (Long) v[1]) {
            values.remove(key);
            return null;
        }
        return (String) v[0];
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    /**
     * 写入一个值，timeoutSeconds 秒后过期，0 表示不过期
     */
    public void put(String key, String value, int timeoutSeconds) {
        long expire = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
        values.put(key, new Object[]{value, expire});
    }

    public void remove(String key) {
        values.remove(key);
    }
}
