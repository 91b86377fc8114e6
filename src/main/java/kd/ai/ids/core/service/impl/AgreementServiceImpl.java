/*
 * Asks the server, for the caller's organization, whether a tenant has granted the service
 * agreement; no response or no granted field counts as not granted.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IAgreementService;
import kd.bos.context.RequestContext;

/**
 * 服务协议：签署情况取自服务端
 */
public class AgreementServiceImpl extends AbstractIdsService implements IAgreementService {

    @Override
    public boolean hasGrantAgreement(RequestContext rc, String tenantId) {
        JSONObject data = postForObject(rc.getOrgId(), "/ids/clientproxy/agreement/info/get", params("tenantId", tenantId));
        return data != null && data.getBooleanValue("granted");
    }
}
