/*
 * Static string helpers that trim the multi-value separator from both ends of a text, take the
 * last two labels of an address's host, and build a login address that carries a target as an
 * encoded next parameter. parseTopDomain relies on parseHost, and getSupersetRedirectUrl relies on
 * parseOrigin and urlEncode; none of them keeps state.
 */
package kd.ai.ids.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * 字符串工具
 */
public final class StrUtils {

    /**
     * 多选值的分隔符
     */
    private static final String SPLIT_CHAR = ",";

    private StrUtils() {
    }

    /**
     * 去掉字符串首尾的分隔符 ","，如 ",a,b," 为 "a,b"；null 原样返回
     */
    public static String trimSplitChar(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        // Each loop steps over whole separators, and the second loop stops at begin. So "," alone
        // gives begin 1, end 1 and the empty string, and ",,a,b," gives begin 2, end 5 and "a,b".
        while (begin < end && str.startsWith(SPLIT_CHAR, begin)) {
            begin += SPLIT_CHAR.length();
        }
        while (end > begin && str.startsWith(SPLIT_CHAR, end - SPLIT_CHAR.length())) {
            end -= SPLIT_CHAR.length();
        }
        return str.substring(begin, end);
    }

    /**
     * 从地址中取顶级域名（主机名的最后两段），如 "https://a.b.example.com:8080/ierp" 为 "example.com"；
     * IP、单段主机名（如 localhost）原样返回主机名，地址为空或无法解析时返回空串
     */
    public static String parseTopDomain(String url) {
        String host = parseHost(url);
        // A host made only of digits and dots (IPv4), or one holding a colon (a bracketed IPv6
        // host), is returned whole, as is the empty string from a failed parse.
        if (host.isEmpty() || host.matches("[0-9.]+") || host.contains(":")) {
            return host;
        }
        String[] parts = host.split("\\.");
        if (parts.length <= 2) {
            return host;
        }
        // For host a.b.c.d the split gives four parts and the result is c.d.
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    /**
     * Superset 登录后跳转到 next 的地址："&lt;next 的协议、主机与端口&gt;/login/?next=&lt;编码后的 next&gt;"，
     * 如 next 为 "http://localhost:8088/superset/welcome/" 时为
     * "http://localhost:8088/login/?next=http%3A%2F%2Flocalhost%3A8088%2Fsuperset%2Fwelcome%2F"
     */
    public static String getSupersetRedirectUrl(String next) {
        // A null target counts as empty: the origin and the encoded value are then both empty,
        // which gives just /login/?next=.
        if (next == null) {
            next = "";
        }
        return String.format("%s/login/?next=%s", parseOrigin(next), urlEncode(next));
    }

    private static String parseHost(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        String text = url.trim();
        // Without a scheme, URI reads the text as a path with no host, so a bare host:port/path
        // gets an http prefix before parsing.
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        try {
            String host = new URI(text).getHost();
            return host == null ? "" : host;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * 地址的协议、主机与端口，如 "http://localhost:8088"；无法解析时为空串
     */
    private static String parseOrigin(String url) {
        try {
            URI uri = new URI(url.trim());
            if (uri.getScheme() == null || uri.getHost() == null) {
                return "";
            }
            // getPort is -1 when the address names no port, and then no port is appended.
            String port = uri.getPort() < 0 ? "" : ":" + uri.getPort();
            return uri.getScheme() + "://" + uri.getHost() + port;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    private static String urlEncode(String text) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the wrapping exception is not
            // expected in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
