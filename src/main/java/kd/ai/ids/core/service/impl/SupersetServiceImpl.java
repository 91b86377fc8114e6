/*
 * Fetches from the server the session data that an embedded BI dashboard needs, posting only the
 * tenant id for the given organisation.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.ISupersetService;

/**
 * BI 服务会话：嵌入仪表盘所需的域名、地址与令牌取自服务端
 */
public class SupersetServiceImpl extends AbstractIdsService implements ISupersetService {

    @Override
    public JSONObject getSession(long orgId, String tenantId) {
        return postForObject(orgId, "/ids/clientproxy/superset/session", params("tenantId", tenantId));
    }
}
