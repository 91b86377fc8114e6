/*
 * Reads the IDS connection parameters (app id, secret and message-queue switch) from the local
 * parameter entity, using one or two single-row queries.
 */
package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * IDS 参数：取自本地参数实体 ids_parameter（先取组织的，再取不分组织的）
 */
public class IdsParameterServiceImpl implements IIdsParameterService {

    @Override
    public IdsParameter getIdsParameter(long orgId) {
        IdsParameter parameter = new IdsParameter();
        String fields = "authorityappid,authorityappsecret,mqconfig";
        DynamicObject row = QueryServiceHelper.queryOne("ids_parameter", fields, new QFilter("org", "=", orgId).toArray());
        // The row with org 0 is the shared fallback, used only when the organisation has no row of
        // its own.
        if (row == null) {
            row = QueryServiceHelper.queryOne("ids_parameter", fields, new QFilter("org", "=", 0L).toArray());
        }
        // When neither row exists, the object comes back with its fields unset rather than as
        // null.
        if (row != null) {
            parameter.setAuthorityAppId(row.getString("authorityappid"));
            parameter.setAuthorityAppSecret(row.getString("authorityappsecret"));
            parameter.setMqConfig(row.getBoolean("mqconfig"));
        }
        return parameter;
    }
}
