package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.entity.model.RequirePlanPushDownParams;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 执行业务关联方案：按方案的字段映射把应用结果写入业务对象
 */
final class BizAssociateSchemeTaskExecutor {

    private BizAssociateSchemeTaskExecutor() {
    }

    static void execute(DynamicObject[] schemes, long orgId, String subServiceId, long userId, RequirePlanPushDownParams pushDownParams) {
        throw new UnsupportedOperationException("executeBizAssociateSchemeTask");
    }
}
