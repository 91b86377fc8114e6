package kd.ai.ids.core.service;

import kd.bos.context.RequestContext;

/**
 * 服务协议
 */
public interface IAgreementService {

    /**
     * IDS 租户是否已同意服务协议
     *
     * @param rc       当前请求上下文
     * @param tenantId IDS 租户 id
     */
    boolean hasGrantAgreement(RequestContext rc, String tenantId);
}
