/*
 * Form plugin for the new-product bill that sets the submit, audit, submit-and-new and save
 * toolbar buttons from the bill's billstatus, both when data is loaded and after every operation.
 * Status A enables submit, submit-and-new and save, and disables audit. Status B enables only
 * audit, and status C disables all four. After an operation that leaves status C, it also reloads
 * the stored bill and copies the auditor and audit date into the model, so the form shows the
 * values written by the audit operation plugin's separate save. Any other status leaves the
 * buttons unchanged.
 */
package kd.ai.ids.plugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class NewProductBillViewOperationPlugin extends AbstractBillPlugIn {
    private static final String BILL_FORM_ID = "ids_new_product";

    /**
     * 提交按钮
     */
    public static final String FORM_BAR_SUBMIT_TAG = "bar_submit";

    /**
     * 审核按钮
     */
    public static final String FORM_BAR_AUDIT_TAG = "bar_audit";

    /**
     * 提交并新增按钮
     */
    public static final String FORM_BAR_SUBMITANDNEW_TAG = "bar_submitandnew";

    /**
     * 保存
     */
    public static final String FORM_BAR_SAVE_TAG = "bar_save";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The casts require that this plugin is attached to a bill form, whose view and model
        // implement these interfaces.
        IBillView billView = (IBillView) this.getView();
        IBillModel billModel = (IBillModel) this.getModel();

        //读取单据状态，根据单据状态更新相关信息
        DynamicObject dynamicObject = billModel.getDataEntity();
        String billStatus = dynamicObject.getString("billstatus");
        String operateKey = args.getOperateKey();

        // Status codes are compared case-sensitively; a value other than A, B or C changes no
        // button.
        if(StringUtils.equals(billStatus, "A")){
            //提交、保存、提交并新增设置可用
            billView.setEnable(true, new String[]{FORM_BAR_SUBMIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_AUDIT_TAG});
            billView.setEnable(true, new String[]{FORM_BAR_SUBMITANDNEW_TAG});
            billView.setEnable(true, new String[]{FORM_BAR_SAVE_TAG});
        }else if(StringUtils.equals(billStatus, "C")){
            //提交、保存、提交并新增设置不可用
            billView.setEnable(false, new String[]{FORM_BAR_SUBMIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_AUDIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SUBMITANDNEW_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SAVE_TAG});

            //读取审核人和审核日期
            Object pk = dynamicObject.getPkValue();
            // The form model does not hold the auditor and date saved by the operation plugin, so
            // they are read from the stored bill by primary key.
            DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, BILL_FORM_ID);
            // The auditor is read as a whole referenced object and set into the model as that
            // object.
            DynamicObject auditor = entity.getDynamicObject("auditor");
            Object auditdate = entity.get("auditdate");
            //赋值审核人和审核日期
            billModel.setValue("auditor", auditor);
            billModel.setValue("auditdate", auditdate);
        }else if(StringUtils.equals(billStatus, "B")){
            //提交、保存、提交并新增设置不可用
            billView.setEnable(false, new String[]{FORM_BAR_SUBMIT_TAG});
            billView.setEnable(true, new String[]{FORM_BAR_AUDIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SUBMITANDNEW_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SAVE_TAG});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        IBillView billView = (IBillView) this.getView();
        IBillModel billModel = (IBillModel) this.getModel();

        //读取单据状态，根据单据状态更新相关信息
        DynamicObject dynamicObject = billModel.getDataEntity();
        String billStatus = dynamicObject.getString("billstatus");
        if(StringUtils.equals(billStatus, "A")){
            //提交、保存、提交并新增设置可用
            billView.setEnable(true, new String[]{FORM_BAR_SUBMIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_AUDIT_TAG});
            billView.setEnable(true, new String[]{FORM_BAR_SUBMITANDNEW_TAG});
            billView.setEnable(true, new String[]{FORM_BAR_SAVE_TAG});
        }else if(StringUtils.equals(billStatus, "C")){
            //提交、保存、提交并新增设置不可用
            billView.setEnable(false, new String[]{FORM_BAR_SUBMIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_AUDIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SUBMITANDNEW_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SAVE_TAG});

        }else if(StringUtils.equals(billStatus, "B")){
            //提交、保存、提交并新增设置不可用
            billView.setEnable(false, new String[]{FORM_BAR_SUBMIT_TAG});
            billView.setEnable(true, new String[]{FORM_BAR_AUDIT_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SUBMITANDNEW_TAG});
            billView.setEnable(false, new String[]{FORM_BAR_SAVE_TAG});
        }
    }
}
