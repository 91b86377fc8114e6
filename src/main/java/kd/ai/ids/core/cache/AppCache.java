/*
 * Gives a timed cache over the shared region named "app/" plus the current account id. With no
 * request context the region is just "app/", and every such caller shares it.
 */
package kd.ai.ids.core.cache;

import java.util.Map;

import kd.bos.cache.Caches;
import kd.bos.context.RequestContext;

/**
 * 应用级缓存：同一数据中心的所有会话共享，可设置存活秒数
 */
public class AppCache extends TimedCache {

    private AppCache(Map<String, String> values) {
        super(values);
    }

    /**
     * 当前数据中心的缓存
     */
    public static AppCache get() {
        RequestContext rc = RequestContext.get();
        String account = rc == null ? "" : rc.getAccountId();
        return new AppCache(Caches.region("app/" + account));
    }
}
