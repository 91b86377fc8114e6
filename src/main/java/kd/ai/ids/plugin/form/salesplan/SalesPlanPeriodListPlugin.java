/*
 * Drives the sales plan period list. Clicking a period number opens that period's sales plan bills
 * in a new tab. Two operations, regenerate and delete period, are first checked in
 * afterDoOperation, then confirmed by the user, and only carried out in confirmCallBack when the
 * answer is Yes. The page cache carries the tenant and the sub-service id between these two
 * handlers, so the regenerate callback depends on afterDoOperation having stored the sub-service
 * id. Deletion removes a period's sales plan bills before the period rows. Regeneration hands the
 * enabled association schemes to a background task.
 */
package kd.ai.ids.plugin.form.salesplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.ai.ids.core.enumtype.ModelConfigItemEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseListPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <b> 销售计划周期单据列表插件</b> <br/>
 */
public class SalesPlanPeriodListPlugin extends BaseListPlugin {

    private static final Log log = LogFactory.getLog(SalesPlanPeriodListPlugin.class);

    /**
     * Key of the list control; confirmCallBack reads the current selection from it rather than
     * from the operation arguments.
     */
    private static final String KEY_BILLLIST = "billlistap";
    private static final String KEY_TOOLBARAP = "toolbarap";

    /**
     * 重新生成销售计划单关联操作
     */
    private static final String KEY_RE_GENERATE = "regenerate";

    public static final String KEY_REFRESH = "refresh";

    /**
     * 删除销售计划单周期
     */
    public static final String KEY_DELETE_PERIOD = "deleteperiod";

    /**
     * Serves the tenant from the page cache as JSON. On a miss it asks ITenantService using the
     * request's org, tenant and account ids. The answer is cached only when it is non-null, so a
     * null result is looked up again on the next call.
     */
    public TenantDTO getTenantDTO() {
        String dtoStr = (String)this.getCache().get("tenantDTO");
        if (StringUtils.isEmpty(dtoStr)) {
            RequestContext requestContext = RequestContext.get();
            ITenantService tenantService = Services.get(ITenantService.class);
            TenantDTO tenantDTO = tenantService.getTenantDTO(requestContext.getOrgId(), requestContext.getTenantId(), requestContext.getAccountId());
            if (tenantDTO != null) {
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return (TenantDTO)JSON.parseObject(dtoStr, TenantDTO.class);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks are routed to this plugin in addition to the base class listeners.
        this.addItemClickListeners(new String[]{KEY_TOOLBARAP});
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the number column of a bill list row is taken over; other hyperlinks keep their
        // default behaviour.
        if ("number".equals(args.getFieldName())&&
                (Object)args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            // Cancelling stops the default action of opening the period bill itself, so only the
            // list below is shown.
            args.setCancel(true);

            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)(Object)args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = linkClickEvent.getCurrentRow();

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("ids_salesplan");
            listShowParameter.setCaption(currentRow.getName());
            // The clicked row's primary key and name are handed to the opened sales plan list as
            // custom parameters.
            listShowParameter.setCustomParam("periodid", currentRow.getPrimaryKeyValue());
            listShowParameter.setCustomParam("name",currentRow.getName());
            //设置当前选中实体
            listShowParameter.setSelectedEntity("ids_salesplan");
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        RequestContext rc = RequestContext.get();
        Object source = args.getSource();
        // Both custom operations arrive as Donothing sources; any other operation type falls
        // through untouched.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing)source;
            ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_RE_GENERATE)) {
                TenantDTO tenantDTO = this.getTenantDTO();
                String salesForecastAppId = this.dataAppService().getSalesForecastAppIdByPlatformCode();
                String subServiceId = this.dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
                // Cached so that the regenerate branch of confirmCallBack can reuse the
                // sub-service id after the user answers.
                this.getCache().put("subServiceId", subServiceId);

                // Selects the enabled association schemes (status equal to the YES key as text) of
                // the sales forecast app whose business object is the sales plan.
                QFilter qFilter = new QFilter("appid", "=", this.dataAppService().getSalesForecastAppIdByPlatformCode())
                        .and("bizobj", "=", "ids_salesplan")
                        .and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));
                DynamicObject[] bizAssociateSchemeDoArr = BusinessDataServiceHelper.load("ids_biz_associate_scheme",
                        "id,modeltypeid", qFilter.toArray());

                if (bizAssociateSchemeDoArr != null && bizAssociateSchemeDoArr.length > 0) {
                    // First pass with existed set to true collects titles that already belong to a
                    // period; any hit blocks the whole regeneration.
                    String existedBillTitles = getWillGeneratePeriodTitles(rc, subServiceId, bizAssociateSchemeDoArr, true);
                    if (StringUtils.isNotEmpty(existedBillTitles)) {
                        this.getView().showTipNotification(String.format("已存在名称为【%s】的销售计划周期，请先删除再生成", existedBillTitles));
                        return;
                    }

                    // Second pass lists every title that would be generated, so the confirmation
                    // shows the user exactly which periods will appear.
                    String billTitles = getWillGeneratePeriodTitles(rc, subServiceId, bizAssociateSchemeDoArr, false);
                    if (StringUtils.isNotEmpty(billTitles)) {
                        String msg = ResManager.loadKDString(String.format("将生成【%s】的销售计划周期，\r\n是否继续执行生成操作？", billTitles),
                                "SalesPlanPeriodListPlugin_1", "ai-ids-plugin");
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_RE_GENERATE, this);
                        // The callback id KEY_RE_GENERATE is how confirmCallBack tells this answer
                        // apart from a delete confirmation.
                        this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                                confirmCallBackListener, null, "");
                    }
                } else {
                    this.getView().showTipNotification("请先为业务对象【销售计划单】创建业务关联方案", 3000);
                }

            } else if (StringUtils.equalsIgnoreCase(operateKey ,KEY_DELETE_PERIOD)) {
                int selectRows = listSelectedData.size();

                String existsTitle = "";
                // Checks each selected period for require plan records and joins the blocked names
                // with commas. For example, if periods A and B both have records, the message
                // names "A,B" and nothing is deleted.
                for (ListSelectedRow listSelectedRow : listSelectedData) {
                    Object periodId = listSelectedRow.getPrimaryKeyValue();
                    String name = listSelectedRow.getName();

                    QFilter qFilter = new QFilter("periodid", "=", periodId);
                    boolean exists = QueryServiceHelper.exists("ids_requireplan", qFilter.toArray());
                    if (exists) {
                        existsTitle = StringUtils.isEmpty(existsTitle) ? name : String.format("%s,%s", existsTitle, name);
                    }

                }

                if (StringUtils.isNotEmpty(existsTitle)) {
                    this.getView().showTipNotification(String.format("【%s】已存在需求计划单下推记录，不允许删除", existsTitle));
                    return;
                }

                // The count shown is the number of selected rows, including periods that have no
                // sales plan bills.
                String msg = ResManager.loadKDString(String.format("所选%s个周期内所有销售计划单将被删除，\r\n是否继续执行删除操作？", selectRows),
                        "SalesPlanPeriodListPlugin_1", "ai-ids-plugin");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_DELETE_PERIOD, this);
                // The selected count is also passed as text in the last argument of the confirm
                // call.
                this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        confirmCallBackListener, null, selectRows + "");
            }


        }
    }

    /**
     * For each scheme, builds a config key from the sales plan prefix and the scheme's model type
     * id, then reads fitemvalue.fbilltitle from the model config. With existed set to true, a
     * title is kept only when the period service returns an id greater than 0; otherwise every
     * title is kept. Titles are joined by commas, and the result is "" when nothing qualifies.
     * Example: schemes titled X and Y, where only X exists as a period, give "X" in existed mode
     * and "X,Y" in the other mode.
     */
    private String getWillGeneratePeriodTitles(RequestContext rc, String subServiceId, DynamicObject[] bizAssociateSchemeDoArr, boolean existed) {
        //周期名称，existed 为 true 时只收集已存在的周期名称
        String billTitles = "";
        for (int i = 0 ; i < bizAssociateSchemeDoArr.length ; i++ ) {
            String fmodeltypeid = bizAssociateSchemeDoArr[i].getString("modeltypeid");
            //根据约定前缀 + 模型ID 构建配置项key，获取配置的单据标题
            String fitemKey = String.format("%s%s", ModelConfigItemEnum.SALES_PLAN_CONFIG_PREFIX.getId(), fmodeltypeid);
            JSONObject dataJo = this.commonService().getModelConfigItem(rc.getOrgId(), subServiceId, fitemKey);
            JSONObject configJo = dataJo.getJSONObject(fitemKey).getJSONObject("fitemvalue");
            String billTitle = configJo.getString("fbilltitle");

            if (existed) {
                Long periodId = this.salesPlanPeriodService().getPeriodIdByName(billTitle);
                if (periodId != null && periodId > 0) {
                    billTitles = StringUtils.isEmpty(billTitles) ? billTitle : String.format("%s,%s", billTitles, billTitle);
                }
            } else {
                billTitles = StringUtils.isEmpty(billTitles) ? billTitle : String.format("%s,%s", billTitles, billTitle);
            }
        }
        return billTitles;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        RequestContext rc = RequestContext.get();
        if (StringUtils.equalsIgnoreCase(callBackId, KEY_DELETE_PERIOD)) {
            // Any answer other than Yes leaves the data unchanged and skips the refresh.
            if (e.getResult() == MessageBoxResult.Yes) {
                // The selection is read again at callback time from the list control.
                BillList billList = (BillList)this.getControl(KEY_BILLLIST);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] pkArray = selectedRows.getPrimaryKeyValues();

                // Sales plan bills of the chosen periods go first, so no bill is left pointing at
                // a period row that has already been removed.
                QFilter periodQFilter = new QFilter("periodid", "in", pkArray);
                DeleteServiceHelper.delete("ids_salesplan", periodQFilter.toArray());

                QFilter qFilter = new QFilter("id", "in", pkArray);
                int delete = DeleteServiceHelper.delete("ids_salesplan_period", qFilter.toArray());
                // Success is reported only when every selected period row was deleted; the refresh
                // runs either way.
                if (pkArray.length == delete) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "Common_Operation_Success", "ai-ids-plugin"));
                }
                this.getView().invokeOperation(KEY_REFRESH);
            }
        } else if (StringUtils.equalsIgnoreCase(callBackId, KEY_RE_GENERATE)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Relies on the value cached by afterDoOperation in the regenerate branch.
                String subServiceId = (String)this.getCache().get("subServiceId");
                QFilter qFilter = new QFilter("appid", "=", this.dataAppService().getSalesForecastAppIdByPlatformCode())
                        .and("bizobj", "=", "ids_salesplan")
                        .and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));
                DynamicObject[] bizAssociateSchemeDoArr = BusinessDataServiceHelper.load("ids_biz_associate_scheme",
                        "id,modeltypeid", qFilter.toArray());

                if (bizAssociateSchemeDoArr != null && bizAssociateSchemeDoArr.length > 0) {
                    // The existing-title check is repeated here because a period with one of these
                    // titles may have been created while the dialog was open.
                    String existedBillTitles = getWillGeneratePeriodTitles(rc, subServiceId, bizAssociateSchemeDoArr, true);
                    if (StringUtils.isNotEmpty(existedBillTitles)) {
                        this.getView().showTipNotification(String.format("已存在名称为【%s】的销售计划周期，请先删除再生成", existedBillTitles));
                        return;
                    }

                    // Reloads the schemes by primary key with the full entity type, because the
                    // earlier load fetched only id and modeltypeid.
                    Object[] pkArray = new Object[bizAssociateSchemeDoArr.length];
                    for(int i = 0; i < bizAssociateSchemeDoArr.length; ++i) {
                        pkArray[i] = bizAssociateSchemeDoArr[i].getPkValue();
                    }
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("ids_biz_associate_scheme");
                    DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray, newDynamicObject.getDynamicObjectType());

                    // The scheme task runs on another thread, so this handler returns without
                    // waiting. The request context and sub-service id are captured for use inside
                    // the task.
                    ThreadUtils.execute(() ->{
                        log.info("regenerate salesplan start... {}", JSONObject.toJSONString(pkArray));

                        this.taskExecuteService().executeBizAssociateSchemeTask(selectedDynamicObjectArray, rc.getOrgId(), subServiceId, rc.getCurrUserId(),
                                null);
                        log.info("regenerate salesplan end.");
                    });

                    // Pauses 1.5 seconds before notifying and refreshing the list; the task may
                    // still be running after the refresh.
                    ThreadUtils.sleep(1500L);
                    this.getView().showSuccessNotification("重新生成已触发");
                    this.getView().invokeOperation(KEY_REFRESH);
                }
            }
        }
    }


}
