/*
 * Handles toolbar operations on the list of association scheme records stored in entity
 * ids_biz_associate_scheme. After a Donothing operation completes, afterDoOperation reloads the
 * selected rows by primary key. Depending on the operation key, it either sets their status to the
 * enabled or disabled value and saves them, or submits them to the task execution service for the
 * current org, sub-service and user. Any handled operation with a non-empty selection ends by
 * invoking refresh so the list shows the new state. Unlike BaseListPlugin subclasses, this class
 * takes its three services into fields at construction and uses no page cache.
 */
package kd.ai.ids.plugin.form;

import java.util.EventObject;

import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联维度场景方案界面
 *
 */
public class BizAssociateSchemeListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(BizAssociateSchemeListPlugin.class);

    /**
     * Compared case-insensitively against Donothing.getOperateKey(). An operation whose key
     * matches none of enable, disable or execute still reaches the refresh at the end.
     */
    private static final String KEY_BTN_ENABLE = "enable";
    private static final String KEY_BTN_DISABLE = "disable";
    private static final String KEY_BTN_EXECUTE = "execute";
    private static final String KEY_BTN_REFRESH = "refresh";
    private static final String KEY_TOOLBARAP = "toolbarap";

    /**
     * Resolved once per plugin instance at construction, unlike the per-call lookups in
     * BaseListPlugin.
     */
    private final ITaskExecuteService taskExecuteService = Services.get(ITaskExecuteService.class);
    private final ITenantService tenantService = Services.get(ITenantService.class);
    private final IDataappService dataappService = Services.get(IDataappService.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_TOOLBARAP);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        RequestContext.get();
    }

    public void afterCreateNewData(EventObject eventobject) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        RequestContext rc = RequestContext.get();
        // Only Donothing operation sources are handled here. Any other source gets only the
        // superclass handling.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing)source;
            String operateKey = donothing.getOperateKey();
            ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();
            // A missing or empty selection shows a tip and returns before the refresh, so nothing
            // is loaded, saved or executed.
            if (listSelectedData == null || listSelectedData.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin"));
                return;
            }

            Object[] pkArray = listSelectedData.getPrimaryKeyValues();
            // A blank object of the entity is created only to obtain its DynamicObjectType, which
            // load needs in order to read the selected rows by their primary keys.
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("ids_biz_associate_scheme");
            DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray, newDynamicObject.getDynamicObjectType());

            // Enable and disable differ only in the status value they write. Both save the whole
            // array in one call and then report success.
            if (StringUtils.equalsIgnoreCase(KEY_BTN_ENABLE, operateKey)) {
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                    dynamicObject.set("status", EnableEnum.AVAIL.getKey());
                }
                SaveServiceHelper.save(selectedDynamicObjectArray);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
            } else if (StringUtils.equalsIgnoreCase(KEY_BTN_DISABLE, operateKey)) {
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                    dynamicObject.set("status", EnableEnum.INVALID.getKey());
                }
                SaveServiceHelper.save(selectedDynamicObjectArray);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
            } else if (StringUtils.equalsIgnoreCase(KEY_BTN_EXECUTE, operateKey)) {
                // 调用执行方法
                TenantDTO tenantDTO = tenantService.getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
                String salesForecastAppId = dataappService.getSalesForecastAppIdByPlatformCode();
                // The sub-service id is looked up with the org id from the request context, the
                // tenant id from the resolved TenantDTO and the sales forecast app id.
                String subServiceId = dataappService.getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
                // Passes the loaded rows with the org, sub-service and current user. Execute shows
                // no success notification; only the refresh below follows.
                taskExecuteService.executeBizAssociateSchemeTask(selectedDynamicObjectArray, rc.getOrgId(), subServiceId, rc.getCurrUserId(), null);
            }

            // Reached for every operation key once a selection exists, so the list reloads after
            // enable, disable, execute or any other Donothing operation.
            this.getView().invokeOperation(KEY_BTN_REFRESH);
        }
    }

}
