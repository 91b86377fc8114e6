/*
 * Coerces an arbitrary value into a fastjson JSONObject, choosing the conversion by the value's
 * runtime type.
 */
package kd.ai.ids.core.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON 工具
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * 把对象转为 JSONObject：JSONObject 原样返回，字符串按 JSON 文本解析，Map 与其他对象按属性转换；
     * null 或空字符串返回 null
     */
    @SuppressWarnings("unchecked")
    public static JSONObject parseObj(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof String) {
            String text = ((String) obj).trim();
            // Surrounding whitespace is trimmed first, so a blank string also yields null.
            return text.isEmpty() ? null : JSON.parseObject(text);
        }
        if (obj instanceof Map) {
            return new JSONObject((Map<String, Object>) obj);
        }
        // Any other object is converted through fastjson's property mapping and cast to
        // JSONObject.
        return (JSONObject) JSON.toJSON(obj);
    }
}
