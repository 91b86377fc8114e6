/*
 * Keeps a per-page working copy of the shared region "page/<pageId>". Reads and writes go to the
 * local map, and every written or removed key is recorded in changed. saveChanges pushes only
 * those keys to the shared region. restore reloads the region and then re-applies unsaved edits,
 * so another instance for the same page sees this one's edits only after saveChanges here and
 * restore there. release drops the whole region and both local sets.
 */
package kd.ai.ids.core.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.Caches;

/**
 * 页面缓存：以页面 id 区分。读写先作用于本对象，saveChanges 后才写入共享缓存，
 * 其他持有同一页面缓存的对象 restore 后可见；release 在页面释放时清除该页面的全部缓存
 */
public class IdsPageCache {

    private final String pageId;

    private final Map<String, String> local = new HashMap<>();

    /**
     * Keys written or removed since the last saveChanges; a key whose local value is absent marks
     * a pending delete.
     */
    private final Set<String> changed = new HashSet<>();

    public IdsPageCache(String pageId) {
        this.pageId = pageId;
        restore();
    }

    public String getPageId() {
        return pageId;
    }

    private Map<String, String> shared() {
        return Caches.region("page/" + pageId);
    }

    /**
     * 重新读取共享缓存，未保存的本地修改保留
     */
    public void restore() {
        // Pending edits are copied first because local is cleared next; a removed key is stored
        // with a null value.
        Map<String, String> pending = new HashMap<>();
        for (String key : changed) {
            pending.put(key, local.get(key));
        }
        local.clear();
        local.putAll(shared());
        for (Map.Entry<String, String> e : pending.entrySet()) {
            // A null pending value marks a removal, so the key is dropped even if the shared
            // region still holds it.
            if (e.getValue() == null) {
                local.remove(e.getKey());
            } else {
                local.put(e.getKey(), e.getValue());
            }
        }
    }

    public String get(String key) {
        return local.get(key);
    }

    /**
     * 写入一个值：字符串原样保存，其他对象保存为 JSON
     */
    public void put(String key, Object value) {
        // Strings are stored as they are. Null is stored as a null entry, which later reads and
        // saveChanges treat as absent. Any other object becomes its JSON text, e.g. a list of 1
        // and 2 becomes "[1,2]".
        local.put(key, value == null || value instanceof String ? (String) value : JSON.toJSONString(value));
        changed.add(key);
    }

    public void remove(String key) {
        local.remove(key);
        changed.add(key);
    }

    /**
     * 读取以 JSON 保存的对象，没有时返回 null
     */
    public <T> T getAsObject(String key, Class<T> clazz) {
        String s = get(key);
        return s == null || s.isEmpty() ? null : JSON.parseObject(s, clazz);
    }

    /**
     * 写入多个值
     */
    public void put(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * 读取以 JSON 保存的值（JSONObject 或 JSONArray），没有时返回 null
     */
    @SuppressWarnings("unchecked")
    public <T> T getAsObject(String key) {
        String s = get(key);
        return s == null || s.isEmpty() ? null : (T) JSON.parse(s);
    }

    /**
     * 读取以 JSON 保存的列表，没有时返回空列表
     */
    public <T> List<T> getAsList(String key, Class<T> clazz) {
        String s = get(key);
        // Unlike the other readers, a missing or empty value yields a new empty list rather than
        // null.
        return s == null || s.isEmpty() ? new ArrayList<>() : JSON.parseArray(s, clazz);
    }

    /**
     * 读取以 JSON 保存的数组，没有时返回 null
     */
    public JSONArray getAsArray(String key) {
        String s = get(key);
        return s == null || s.isEmpty() ? null : JSON.parseArray(s);
    }

    /**
     * 把本地修改写入共享缓存
     */
    public void saveChanges() {
        Map<String, String> shared = shared();
        // Only keys touched locally are sent, so entries that other instances saved for untouched
        // keys are not overwritten.
        for (String key : changed) {
            String value = local.get(key);
            if (value == null) {
                shared.remove(key);
            } else {
                shared.put(key, value);
            }
        }
        // After clearing, local and shared are in step, and a second call without new edits writes
        // nothing.
        changed.clear();
    }

    /**
     * 清除该页面的全部缓存
     */
    public void release() {
        // Local state is cleared too, so this instance no longer re-applies old edits on restore.
        Caches.removeRegion("page/" + pageId);
        local.clear();
        changed.clear();
    }
}
