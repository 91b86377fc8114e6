/*
 * Drives the list page for outlier-mark tags (entity ids_mark_outlier_tag), handling enable,
 * disable and delete from the toolbar. When the page is created, afterCreateNewData resolves a
 * sub-service id and stores it in the page cache; the disable branch later reads it back to ask
 * the outlier analysis service which tags are in use. Delete works in two steps: afterDoOperation
 * screens the rows, caches the deletable ids and opens a confirm box, and confirmCallBack deletes
 * those ids in a later request. The page cache is the only state shared between these steps.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.EnableEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataOutlierAnaService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 异常标记标签列表插件
 */
public class MarkOutlierTagListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(MarkOutlierTagListPlugin.class);

    /**
     * Page cache key for the JSON array of deletable primary keys, written before the confirm box
     * opens and read back in confirmCallBack.
     */
    private static final String KEY_PKID_LIST = "pkIdList";

    /**
     * 删除标签
     */
    private static final String KEY_BTN_DELETE_TAG = "deletetag";

    /**
     * 启用
     */
    private static final String KEY_BTN_ENABLE = "enable";

    /**
     * 禁用
     */
    private static final String KEY_BTN_DISABLE = "disable";

    /**
     * 刷新页面
     */
    private static final String KEY_BTN_REFRESH = "refresh";

    /**
     * 工具栏
     */
    private static final String KEY_TOOLBARAP = "toolbarap";

    /**
     * Each call fetches the service from the Services registry; the plugin keeps no reference of
     * its own.
     */
    public IDataappService dataAppService() {
        return (IDataappService) Services.get(IDataappService.class);
    }

    public ITenantService tenantService() {
        return (ITenantService) Services.get(ITenantService.class);
    }

    public IDataOutlierAnaService dataOutlierAnaService() {
        return (IDataOutlierAnaService) Services.get(IDataOutlierAnaService.class);
    }

    /**
     * Returns the value stored by afterCreateNewData, so disable checks depend on that step having
     * run for this page.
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
        // Registers the toolbar so its item clicks reach this plugin; the operations handled below
        // are then processed in afterDoOperation.
        this.addItemClickListeners(new String[]{KEY_TOOLBARAP});
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        RequestContext rc = RequestContext.get();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        RequestContext rc = RequestContext.get();
        // The tenant id passed on comes from this DTO, not directly from the request context.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        // Stored in the page cache so that later requests on the same page, such as a disable
        // check, can read it.
        this.getPageCache().put("subServiceId", subServiceId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        RequestContext rc = RequestContext.get();
        // Only Donothing operations are handled; their operate key picks the branch.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();
            // An empty selection stops here, before anything is loaded or the list is refreshed.
            if (listSelectedData == null || listSelectedData.size() == 0) {
                // 请选择要操作的数据
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin"));
                return;
            }
            Object[] pkArray = listSelectedData.getPrimaryKeyValues();
            // The blank object is built only to get the entity type needed to load the selected
            // rows.
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("ids_mark_outlier_tag");
            DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray, newDynamicObject.getDynamicObjectType());
            // Enable sets every selected row to the AVAIL key and saves it with no usage check.
            if (StringUtils.equalsIgnoreCase(KEY_BTN_ENABLE, operateKey)) {
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                    dynamicObject.set("status", EnableEnum.AVAIL.getKey());
                }
                SaveServiceHelper.save(selectedDynamicObjectArray);
                // 操作成功
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
            } else if (StringUtils.equalsIgnoreCase(KEY_BTN_DISABLE, operateKey)) {
                // Status is changed in memory first, but it is only persisted if no tag turns out
                // to be in use.
                List<String> fnumberList = new ArrayList<>(10);
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                    dynamicObject.set("status", EnableEnum.INVALID.getKey());
                    fnumberList.add(dynamicObject.getString("number"));
                }
                // The service is given the selected numbers and the cached sub-service id, and
                // returns the numbers that are already in use.
                List<String> usedNumberList = this.dataOutlierAnaService().checkTagUseDetail(rc, fnumberList, this.getSubServiceId());
                if (CollectionUtils.isNotEmpty(usedNumberList)) {
                    // %s已被使用，不允许禁用
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已被使用，不允许禁用", "MarkOutlierTagListPlugin_0", "ai-ids-plugin"), StringUtils.join(usedNumberList.toArray(), ",")), 10000);
                    return;
                }
                SaveServiceHelper.save(selectedDynamicObjectArray);
                // 操作成功
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
            } else if (StringUtils.equalsIgnoreCase(KEY_BTN_DELETE_TAG, operateKey)) {

                List<Long> pkIdList = new ArrayList<>(10);
                List<String> notAllowDeleteNumberList = new ArrayList<>(10);
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                    boolean status = dynamicObject.getBoolean("status");
                    boolean ispreinsdata = dynamicObject.getBoolean("ispreinsdata");
                    // An enabled or preset row blocks the whole delete. For example, if three rows
                    // are selected and one is enabled, its number is reported and no confirm box
                    // is shown.
                    if (status || ispreinsdata) {
                        notAllowDeleteNumberList.add(dynamicObject.getString("number"));
                        continue;
                    }
                    pkIdList.add(dynamicObject.getLong("id"));
                }
                if (!notAllowDeleteNumberList.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已启用或为预置数据，不允许删除", "MarkOutlierTagListPlugin_1", "ai-ids-plugin"), StringUtils.join(notAllowDeleteNumberList.toArray(), ",")), 10000);
                    return;
                }
                // The ids are cached because the confirmation answer arrives in a separate request
                // that no longer has the selection.
                if (CollectionUtils.isNotEmpty(pkIdList)) {
                    this.getPageCache().put(KEY_PKID_LIST, JSON.toJSONString(pkIdList));
                    String msg = ResManager.loadKDString("删除选中的记录后将无法恢复，\r\n确定要删除记录吗？", "MarkOutlierTagListPlugin_2", "ai-ids-plugin");
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_BTN_DELETE_TAG, this);
                    // The selection count is passed as the custom value so the callback can
                    // compare it with the number of cached ids.
                    this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener, null, selectedDynamicObjectArray.length + "");
                }

            }
            // This refresh runs after enable, after a successful disable, and after the delete
            // prompt opens, before the user has answered it.
            this.getView().invokeOperation(KEY_BTN_REFRESH);

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer to the delete prompt acts; any other answer leaves the data unchanged.
        if (StringUtils.equalsIgnoreCase(callBackId, KEY_BTN_DELETE_TAG) && e.getResult() == MessageBoxResult.Yes) {
            String customVaule = e.getCustomVaule();
            String pkIds = this.getPageCache().get(KEY_PKID_LIST);
            List<Long> pkIdList = JSONArray.parseArray(pkIds, Long.class);
            // The filter matches every cached id in a single in-condition.
            QFilter qFilter = new QFilter("id", "in", pkIdList);
            DeleteServiceHelper.delete("ids_mark_outlier_tag", qFilter.toArray());
            // The cached list is built from the same loaded array with no rows skipped, so with
            // four rows selected both counts are four and the success message appears.
            if (pkIdList.size() == Integer.parseInt(customVaule)) {
                // 操作成功
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
            }
            // Refreshes again after the delete so the removed rows disappear from the list.
            this.getView().invokeOperation(KEY_BTN_REFRESH);
        }
    }
}
