/*
 * Provides small null-handling helpers, stack-trace capture as text, and a switch read from a JVM
 * system property.
 */
package kd.ai.ids.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * 通用工具
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    public static JSONArray emptyIfNull(JSONArray ja) {
        // Each null input gets a new array, so a caller may add to the result without affecting
        // other callers.
        return ja == null ? new JSONArray() : ja;
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public static JSONArray nullIfEmpty(JSONArray ja) {
        // Maps both null and an empty array to null, the reverse of emptyIfNull.
        return ja == null || ja.isEmpty() ? null : ja;
    }

    public static String getStackTrace(Throwable e) {
        // Captures the full printed trace, including causes, as one string.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * 是否使用模拟数据（系统参数 ids.use.mock，默认否）
     */
    public static boolean useMock() {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; a missing property means false.
        return Boolean.getBoolean("ids.use.mock");
    }
}
