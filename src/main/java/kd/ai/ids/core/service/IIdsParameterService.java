package kd.ai.ids.core.service;

import kd.ai.ids.core.response.parameter.IdsParameter;

/**
 * IDS 参数服务
 */
public interface IIdsParameterService {

    /**
     * 取组织的 IDS 参数（授权应用 id 与密钥、是否启用消息队列配置），不为 null
     */
    IdsParameter getIdsParameter(long orgId);
}
