/*
 * Checks whether a business object has at least one enabled association scheme record.
 */
package kd.ai.ids.plugin.helper;

import kd.ai.ids.core.enumtype.BillEnableEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAssociateSchemeHelper {

    /**
     * 判断业务对象是否有启用可用的关联规则
     *
     * @param bizobj 业务对象
     * @return 有：true
     */
    public static boolean bizobjHasAvailScheme(String bizobj) {
        // Rows must match bizobj and carry the enabled status; one such row is enough for true.
        QFilter qFilter = new QFilter("bizobj", "=", bizobj)
                .and("status", "=", BillEnableEnum.ENABLE.getId());
        return QueryServiceHelper.exists("ids_biz_associate_scheme", qFilter.toArray());
    }
}
