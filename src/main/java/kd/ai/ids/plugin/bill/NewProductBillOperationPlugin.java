/*
 * Runs inside the operation transaction for each selected new-product bill, reloading the stored
 * bill by primary key and writing its audit fields according to the operation key. On audit, a
 * bill in status exit is changed only when a matching record exists in ids_new_product_exit: that
 * record is deleted, then the bill is set back to normal and stamped with the current user and
 * time. A bill in any other status is simply stamped. On unaudit, the auditor is set to 0 and the
 * audit date is cleared. Every write goes through saveEntity, and other operation keys change
 * nothing.
 */
package kd.ai.ids.plugin.bill;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class NewProductBillOperationPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(NewProductBillOperationPlugin.class);
    /**
     * 停产
     */
    public static final String QUIT_STATUS_EXIT = "exit";
    /**
     * 正常
     */
    public static final String QUIT_STATUS_NORMAL = "normal";


    /**
     * Form id used both to reload each bill and to save it, so both calls act on the same bill
     * form.
     */
    private static final String BILL_FORM_ID = "ids_new_product";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Bills are handled one at a time, so a KDBizException thrown by saveEntity stops the loop
        // and the remaining bills are not processed.
        Arrays.stream(dynamicObjects).forEach(new Consumer<DynamicObject>() {
            @Override
            public void accept(DynamicObject dynamicObject) {
                //当前操作key
                String operationKey = e.getOperationKey();
                //根据前台传的参数加载单据
                Object pk = dynamicObject.getPkValue();
                // Changes are made on this copy loaded from storage by primary key, not on the
                // entity passed in by the operation.
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, BILL_FORM_ID);
                // Operation keys are compared case-sensitively, so only the exact keys audit and
                // unaudit take effect.
                if (StringUtils.equals(operationKey, "audit")) {
                    //判断是否停产
                    String exitStatus = entity.getString("status");
                    if (StringUtils.equals(exitStatus, QUIT_STATUS_EXIT)) {
                        Object productCode = entity.get("newproductcode");
                        logger.info("new product exit,new product code : {}", productCode);
                        //这里需要去查询临时停产表，如果存在，则删除记录重新恢复正常状态
                        DynamicObject productExitEntity = BusinessDataServiceHelper.loadSingle("ids_new_product_exit", new QFilter[]{new QFilter("newproductcode", "=", productCode)});
                        // If the status is exit but no exit record matches, nothing is saved, so
                        // the bill keeps status exit and gets no auditor or audit date.
                        if (productExitEntity != null) {
                            //删除临时停产表相关记录
                            int code = DeleteServiceHelper.delete("ids_new_product_exit", new QFilter[]{new QFilter("newproductcode", "=", productCode)});
                            logger.info("delete result code:{}", code);
                            entity.set("status", QUIT_STATUS_NORMAL);
                            //修改审核人，审核时间
                            long userId = UserServiceHelper.getCurrentUserId();
                            entity.set("auditor", userId);
                            entity.set("auditdate", new Date());
                            saveEntity(entity);
                        }
                    }else{
                        //修改审核人，审核时间
                        long userId = UserServiceHelper.getCurrentUserId();
                        entity.set("auditor", userId);
                        entity.set("auditdate", new Date());
                        saveEntity(entity);
                    }
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    //清空审核人，审核时间
                    long userId = UserServiceHelper.getCurrentUserId();
                    entity.set("auditor", 0);
                    entity.set("auditdate", null);
                    saveEntity(entity);
                }
            }
        });
    }

    /**
     * Saves one bill through the save operation of BILL_FORM_ID with default options, and turns a
     * failed result into a KDBizException carrying the result message, which propagates out of
     * beginOperationTransaction.
     */
    private static void saveEntity(DynamicObject entity) {
        OperationResult result = SaveServiceHelper.saveOperate(BILL_FORM_ID, new DynamicObject[]{entity}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }


}
