/* Stand-in for the platform: the screen. Every view logs here what a person would see; Host prints it after each command. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Screen {

    private static final List<String> LINES = new ArrayList<>();

    private Screen() {
    }

    /** Logs a line for a page (null for no page). */
    public static synchronized void log(String pageId, String line) {
        String form = pageId == null ? null : Session.formIdOf(pageId);
        LINES.add(form == null ? line : "[" + form + "] " + line);
    }

    /** The lines logged since the last take. */
    public static synchronized List<String> take() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    /** True when a line logged since the last take contains the text. */
    public static synchronized boolean has(String text) {
        for (String line : LINES) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** True for an object of a class that has no text of its own (a data object): it shows as JSON. */
    private static boolean plain(Object value) {
        try {
            return value.getClass().getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** A value as a short text for the screen. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            Object name = o.getValues().containsKey("name") ? o.get("name") : o.get("number");
            return name == null ? String.valueOf(o.getPkValue()) : String.valueOf(name);
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Object[]) {
            return text(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                items.add(text(o));
            }
            return items.toString();
        }
        if (value instanceof Map && !(value instanceof com.alibaba.fastjson.JSONObject)) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = e.getValue();
                boolean data = v != null && (plain(v) || v instanceof Collection && !((Collection<?>) v).isEmpty()
                        && ((Collection<?>) v).iterator().next() != null && plain(((Collection<?>) v).iterator().next()));
                items.add(e.getKey() + "=" + (data ? com.alibaba.fastjson.JSON.toJSONString(v) : String.valueOf(v)));
            }
            return "{" + String.join(", ", items) + "}";
        }
        if (value == null) {
            return "null";
        }
        String s = value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString()
                : plain(value) ? com.alibaba.fastjson.JSON.toJSONString(value) : value.toString();
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }
}
