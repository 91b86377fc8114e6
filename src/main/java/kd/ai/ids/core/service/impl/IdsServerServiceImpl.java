/*
 * Makes one JSON POST to the IDS server per call. The base address comes from a JVM system
 * property and the path is appended to it. Org and account are sent as headers, and the answer is
 * read fully and parsed into a BaseResult. A missing address, an I/O failure or an empty answer
 * comes back as a failed result rather than an exception.
 */
package kd.ai.ids.core.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IIdsServerService;
import kd.bos.context.RequestContext;

/**
 * 以 HTTP POST 访问 IDS 服务端，服务端地址取系统参数 ids.server.url
 */
public class IdsServerServiceImpl implements IIdsServerService {

    @Override
    public BaseResult getBaseResultByPost(long orgId, String path, JSONObject params) {
        String url = System.getProperty("ids.server.url");
        if (url == null || url.isEmpty()) {
            return BaseResult.fail("ids.server.url is not set", "未配置 IDS 服务地址");
        }
        try {
            // The path is appended as is, so the base address and path must together form a valid
            // URL, with exactly one slash between them.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The connection may take up to 5 seconds to open, and each read may wait up to 60
            // seconds for data.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("orgId", String.valueOf(orgId));
            RequestContext rc = RequestContext.get();
            // The account header is sent only when a request context exists, while the org header
            // is always sent.
            if (rc != null) {
                conn.setRequestProperty("accountId", rc.getAccountId());
            }
            // A null params object posts an empty JSON object.
            byte[] body = (params == null ? "{}" : JSON.toJSONString(params)).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // getInputStream throws on HTTP error status codes, so those answers end up in the
            // IOException branch.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                // The loop ends when read signals end of stream.
                for (int n; (n = in.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
                BaseResult result = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), BaseResult.class);
                return result != null ? result : BaseResult.fail("empty answer", "服务无应答");
            }
        } catch (IOException e) {
            return BaseResult.fail(e.toString(), "访问 IDS 服务失败");
        }
    }
}
