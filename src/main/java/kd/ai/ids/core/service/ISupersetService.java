package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONObject;

/**
 * Superset 报表服务
 */
public interface ISupersetService {

    /**
     * 取 IDS 租户登录 Superset 的会话 {supersetDomain, topDomain, session}
     */
    JSONObject getSession(long orgId, String tenantId);
}
