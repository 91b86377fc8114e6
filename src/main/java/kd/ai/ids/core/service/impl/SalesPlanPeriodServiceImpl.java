/*
 * Looks up a sales-plan period id by its name in a local entity.
 */
package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.service.ISalesPlanPeriodService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售计划期间：取自本地实体 ids_salesplan_period
 */
public class SalesPlanPeriodServiceImpl implements ISalesPlanPeriodService {

    @Override
    public Long getPeriodIdByName(String name) {
        DynamicObject row = QueryServiceHelper.queryOne("ids_salesplan_period", "id", new QFilter("name", "=", name).toArray());
        // 0 stands for "no period with that name", so callers must not treat 0 as a real id.
        return row == null ? 0L : row.getLong("id");
    }
}
