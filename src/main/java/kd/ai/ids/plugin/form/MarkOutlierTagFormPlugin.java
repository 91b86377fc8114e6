/*
 * Maintains tag records for outlier marking. The number is generated from the tag type plus the
 * current time in milliseconds. A custom savetag operation runs a guarded save, and the form is
 * locked when the tag is already used. beforeBindData looks up the sales forecast sub service id
 * and stores it in the page cache, and getSubServiceId reads it back for the usage checks.
 */
package kd.ai.ids.plugin.form;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.DimFilterTypeEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description:数据标签配置
 */
public class MarkOutlierTagFormPlugin extends BaseFormPlugin{
    private static final String KEY_BTN_SAVE = "btnsave";

    private static final String KEY_SAVE_TAG = "savetag";

    private static final String KEY_SAVE = "save";
    /**
     * Returns null until beforeBindData has stored the id.
     */
    private String getSubServiceId() {
        return this.getPageCache().get("subServiceId");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addClickListeners(new String[]{KEY_BTN_SAVE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        final ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, "type")) {
            String type = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            // A new number is generated on every type change. For example, type "fcustid" at
            // millisecond 123 gives "tag-fcustid-123".
            this.getModel().setValue("number",String.format("%s%s-%s", "tag-",type,new Date().getTime()));
        }
    }

    /**
     * 操作后事件
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final Object source = args.getSource();
        RequestContext rc = RequestContext.get();
        if (source instanceof Donothing) {
            final Donothing donothing = (Donothing) source;
            final String operateKey = donothing.getOperateKey();
            // savetag is a do-nothing operation that gates the real save: checks run here first,
            // and then "save" is invoked.
            if (StringUtils.equalsIgnoreCase(KEY_SAVE_TAG, operateKey)) {
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                // Only a stored record with a positive Long key is checked; a new record skips
                // straight to save.
                if (dynamicObject != null &&  dynamicObject.getPkValue() !=null && (Long) dynamicObject.getPkValue() > 0){
                    // Reloaded from the database so that the enabled check uses the stored status,
                    // not the value being edited on the form.
                    DynamicObject tagDo = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), dynamicObject.getDynamicObjectType());
                    if (tagDo.getBoolean("status")){
                        String msg = ResManager.loadKDString("数据标签已被启用，不允许编辑", "MarkOutlierTagFormPlugin_1",
                                "ai-ids-plugin", new Object[]{});
                        this.getView().showTipNotification(msg);
                        return;
                    }

                    // 判断所维护的标签是否已经在应用使用到
                    final String fnumber = dynamicObject.getString("number");
                    // Returns the numbers among the given ones that the sub service already uses;
                    // any hit blocks the save.
                    final List<String> usedNumberList = dataOutlierAnaService().checkTagUseDetail(rc, Collections.singletonList(fnumber), getSubServiceId());
                    if (CollectionUtils.isNotEmpty(usedNumberList)) {
                        String msg = ResManager.loadKDString("数据标签已被使用，不允许编辑", "MarkOutlierTagFormPlugin_0",
                                "ai-ids-plugin", new Object[]{});
                        this.getView().showTipNotification(msg);
                        return;
                    }
                }
                this.getView().invokeOperation(KEY_SAVE);
            }
        }
    }

    /**
     * Left empty on purpose, so the default values are set in afterCreateNewData instead.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 将默认部分动作写在afterCreateNewData方法中
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        RequestContext rc = RequestContext.get();
        final TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        final String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        // The sub service is resolved through the tenant of the current org, tenant and account,
        // plus the sales forecast app id.
        final String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        this.getPageCache().put("subServiceId", subServiceId);

        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (dynamicObject != null){

            // 判断所维护的标签是否已经在应用使用到
            final String fnumber = dynamicObject.getString("number");
            final List<String> usedNumberList = dataOutlierAnaService().checkTagUseDetail(rc, Collections.singletonList(fnumber), getSubServiceId());
            if (CollectionUtils.isNotEmpty(usedNumberList)) {
                // A used tag gets its editable fields and the save button disabled, in addition to
                // the warning shown below.
                this.getView().setEnable(false,new String[]{"number","type","name", "allowtimeconfig","description"});
                this.getView().setEnable(false,new String[]{KEY_BTN_SAVE});
                String msg = ResManager.loadKDString("数据标签已被使用，不允许编辑", "MarkOutlierTagFormPlugin_0",
                        "ai-ids-plugin", new Object[]{});
                this.getView().showTipNotification(msg);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with the FINVORGID type and a number built in the same
        // tag-type-millis form as in propertyChanged.
        this.getModel().setValue("type",DimFilterTypeEnum.FINVORGID.getId());
        this.getModel().setValue("number",String.format("%s%s-%s", "tag-",DimFilterTypeEnum.FINVORGID.getId(),new Date().getTime()));
    }
}
