/*
 * Wraps a region map in which each value is stored as expiry millis, a bar, then the value. Reads
 * check the expiry and delete stale entries on the spot.
 */
package kd.ai.ids.core.cache;

import java.util.Map;

/**
 * 带存活时间的缓存（应用缓存、会话缓存的公共部分）：值以 "过期时刻|值" 保存在一个缓存区域中，
 * 过期时刻为 0 表示不过期
 */
abstract class TimedCache {

    /** 缓存区域 */
    final Map<String, String> values;

    TimedCache(Map<String, String> values) {
        this.values = values;
    }

    /**
     * 取值，已过期（并删除）或不存在时为 null
     */
    public String get(String key) {
        String v = values.get(key);
        if (v == null) {
            return null;
        }
        // Only the first bar splits off the prefix, so a value that itself contains bars, such as
        // "0|a|b", still reads back as "a|b".
        int bar = v.indexOf('|');
        long expire = Long.parseLong(v.substring(0, bar));
        // An expiry of 0 never lapses; any other entry is gone once the clock passes it.
        if (expire > 0 && System.currentTimeMillis() > expire) {
            values.remove(key);
            return null;
        }
        return v.substring(bar + 1);
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    /**
     * 写入一个值，timeoutSeconds 秒后过期，0 表示不过期；值为 null 时删除
     */
    public void put(String key, String value, int timeoutSeconds) {
        if (value == null) {
            values.remove(key);
        } else {
            // The 1000L keeps the product in long range. For example, 60 seconds written at millis
            // 1000 stores "61000|value".
            long expire = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            values.put(key, expire + "|" + value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
