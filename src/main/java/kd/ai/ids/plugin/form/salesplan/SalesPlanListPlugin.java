/*
 * Drives the sales plan list page: it warns when business association schemes are missing, blocks
 * state-changing operations on plans already pushed to a requirement plan, and pushes plans of the
 * chosen period down into a requirement plan. A push starts in afterDoOperation, which opens a
 * modal dialog; closedCallBack reads the dialog result and the model configuration, then runs the
 * scheme task and the entry sync on a background thread. The sync sums the plans' fill quantities
 * per org, warehouse, customer and material into matching requirement plan entries, writes push
 * history and, when any entry matched, deletes the unmatched ones. Separately, beforeBindData
 * works out which columns to hide and rename and caches that for beforeCreateListColumns, while
 * filterContainerInit defaults the period filter and adjusts the fast filters. The page cache
 * carries the tenant, the selected ids and the column settings between these events.
 */
package kd.ai.ids.plugin.form.salesplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.constants.SalesplanFieldKeyConst;
import kd.ai.ids.core.entity.model.RequirePlanPushDownParams;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.ModelConfigItemEnum;
import kd.ai.ids.core.enumtype.PushdownTypeEnum;
import kd.ai.ids.core.enumtype.RequireplanIndicatorEnum;
import kd.ai.ids.core.enumtype.SalesplanIndicatorEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.form.BaseListPlugin;
import kd.ai.ids.plugin.helper.BizAssociateSchemeHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 销售计划单
 *
 */
public class SalesPlanListPlugin extends BaseListPlugin {
    /**
     * Used mainly by the background push thread to log the start and end of each stage.
     */
    private static final Log log = LogFactory.getLog(SalesPlanListPlugin.class);

    /**
     * Toolbar control whose item clicks registerListener subscribes to.
     */
    private static final String KEY_TOOLBARAP = "toolbarap";

    /**
     * Operate key for pushing the whole period; also reused as the close callback action id that
     * closedCallBack matches for both push kinds.
     */
    private static final String KEY_PUSH_DOWN = "pushdown";

    /**
     * Operate key for pushing only the selected rows; this kind also requires every selected plan
     * to be audited and caches their ids.
     */
    private static final String KEY_PUSH_DOWN_SELECTED = "pushdownselected";

    /**
     * Cache key for a JSON object mapping list field keys to captions, written by
     * accordBizAssociateSchemeHideField and read by beforeCreateListColumns.
     */
    private static final String KEY_FIELDKEY_RENAME_MAP = "fieldkey_rename_map";

    /**
     * Cache key for a JSON array of list field keys whose columns beforeCreateListColumns drops.
     */
    private static final String KEY_HIDE_FIELD_KEY_LIST = "hide_column_list";

    /**
     * Returns the tenant for the current org, tenant and account, memoized in the page cache as
     * JSON so later calls on the same page skip the service call; a null result is not cached, so
     * the next call asks the service again.
     */
    public TenantDTO getTenantDTO() {
        String s = getCache().get("tenantDTO");
        if (StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
            if (tenantDTO != null) {
                getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }
            return tenantDTO;
        } else {
            return JSON.parseObject(s, TenantDTO.class);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(KEY_TOOLBARAP);
    }

    /**
     * The check only shows a tip for 10 seconds; creating the data goes on even when no scheme is
     * available.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        // 检查当前业务对象是否存在业务关联方案
        if (!BizAssociateSchemeHelper.bizobjHasAvailScheme("ids_salesplan")) {
            // 不存在，提醒
            getView().showTipNotification("【销售计划单】暂未配置可用的业务关联方案，功能可能无法正常使用", 10000);
        }
    }

    public void afterCreateNewData(EventObject e) {
    }

    /**
     * Submit, UnSubmit, Audit, UnAudit and Delete are cancelled in three cases: no period is
     * chosen in the filter, the period has a whole-period push record, or any selected plan has
     * its own push record. Every other operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();

        // Every operation needs a period chosen in the list filter; without one, the checked
        // operations below are cancelled, and others are only warned about.
        DynamicObject periodDo = getCurrPeriodDo();
        if (periodDo == null) {
            getView().showTipNotification("请先选择单据名称");
            if (source instanceof UnSubmit || source instanceof UnAudit || source instanceof Delete
                    || source instanceof Submit || source instanceof Audit) {
                args.setCancel(true);
            }
            return;
        }

        // 已存在下推记录不允许操作
        if (source instanceof UnSubmit
                || source instanceof UnAudit
                || source instanceof Delete
                || source instanceof Submit
                || source instanceof Audit
        ) {
            // 根据当前周期ID和销售计划ID判断
            QFilter periodQFilter = new QFilter("periodid", "=", periodDo.getPkValue());
            // saveSalesplanPushHis writes a periodid only for a whole-period push, so one such
            // record locks every plan of the period, selected or not.
            boolean existsPeriodPushDown = QueryServiceHelper.exists(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId(), periodQFilter.toArray());
            if (existsPeriodPushDown) {
                getView().showErrorNotification("选中单据均已存在需求计划单下推记录，不允许操作");
                args.setCancel(true);
            } else {
                // With no rows selected the per-plan check is skipped and the operation is not
                // cancelled here.
                Object[] idList = ((DefaultEntityOperate) source).getListSelectedData().getPrimaryKeyValues();
                if (idList != null && idList.length > 0) {
                    // 检查当前选中的销售计划是否在已存在的下推记录中
                    QFilter qFilter = new QFilter("salesplanid", "in", idList);
                    // Push records carry a salesplanid only when the push was for selected rows,
                    // so this finds plans pushed individually.
                    DynamicObjectCollection salesplanPushHisDoc = QueryServiceHelper.query(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId(),
                            "salesplanid",
                            qFilter.toArray()
                    );

                    List<Long> existsIdList = new ArrayList<>();
                    List<String> existsBillnoList = new ArrayList<>();
                    if (salesplanPushHisDoc != null && salesplanPushHisDoc.size() > 0) {
                        for (DynamicObject salesplanPushHisDo : salesplanPushHisDoc) {
                            existsIdList.add(salesplanPushHisDo.getLong("salesplanid"));
                        }
                        // A second query turns the pushed ids into bill numbers for the message;
                        // if none of those plans can be found, no message is shown and the
                        // operation is not cancelled.
                        QFilter existsSalesplanQFilter = new QFilter("id", "in", existsIdList);
                        DynamicObjectCollection salesplanDoc = QueryServiceHelper.query(IdsFormIdEnum.IDS_SALESPLAN.getId(),
                                "billno",
                                existsSalesplanQFilter.toArray()
                        );
                        if (salesplanDoc != null && salesplanDoc.size() > 0) {
                            for (DynamicObject salesplanDo : salesplanDoc) {
                                String billno = salesplanDo.getString("billno");
                                existsBillnoList.add(billno);
                            }

                            String existsBillnos;
                            int maxShowSize = 10;
                            int existsCount = existsBillnoList.size();
                            // At most ten numbers are listed; for example 13 pushed plans show the
                            // first ten joined by commas followed by the total count 13.
                            if (existsCount > maxShowSize) {
                                existsBillnos = String.format("【%s】等%s张单据", String.join(",", existsBillnoList.subList(0, maxShowSize)), existsCount);
                            } else {
                                existsBillnos = String.join(",", existsBillnoList);
                            }

                            getView().showErrorNotification(String.format("%s已存在需求计划单下推记录，不允许操作", existsBillnos));
                            args.setCancel(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Reads the first value of the list filter on periodid.id, parses it as a long id and loads
     * that period; returns null when the filter is absent or its first value is empty. Only the
     * first value counts when several periods are chosen.
     */
    private DynamicObject getCurrPeriodDo() {
        DynamicObject periodDo = null;

        // 获取当前周期ID
        ControlFilters filters = ((IListView) getView()).getControlFilters();
        List<Object> filterList = filters.getFilter("periodid.id");
        if (filterList != null && filterList.size() > 0) {
            String s = (String) filterList.get(0);
            if (StringUtils.isNotEmpty(s)) {
                Long periodId = Long.parseLong(s);
                periodDo = BusinessDataServiceHelper.loadSingle(periodId, "ids_salesplan_period");
            }
        }

        return periodDo;
    }

    /**
     * Only Donothing operations with one of the two push keys are handled; they open the push
     * dialog after the scheme and audit checks pass.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_PUSH_DOWN)
                    || StringUtils.equalsIgnoreCase(operateKey, KEY_PUSH_DOWN_SELECTED)
            ) {
                // 检查当前业务对象是否存在业务关联方案
                if (!BizAssociateSchemeHelper.bizobjHasAvailScheme("ids_requireplan_entry")) {
                    // 不存在，提醒
                    getView().showTipNotification("请先为业务对象【需求计划单明细】创建业务关联方案", 10000);
                    return;
                }

                // Without a chosen period the dialog is simply not opened and no message is shown.
                DynamicObject periodDo = getCurrPeriodDo();
                if (periodDo != null) {
                    Long periodId = (Long) periodDo.getPkValue();
                    String periodName = periodDo.getString("name");

                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ids_salesplan_push_dlg");
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("periodid", periodId);
                    customParams.put("name", periodName);
                    // 下推方式
                    customParams.put("pushdownType", operateKey);
                    if (StringUtils.equalsIgnoreCase(operateKey, KEY_PUSH_DOWN_SELECTED)) {
                        // 校验选中的单据是否全是已审核状态
                        Object[] idList = donothing.getListSelectedData().getPrimaryKeyValues();
                        ORM orm = ORM.create();
                        QFilter qFilter = new QFilter("id", "in", idList).and("billstatus", "!=", BillStatusEnum.AUDITED.getId());
                        int unauditCount = orm.count(getClass().getName(), "ids_salesplan", "id", qFilter.toArray());
                        if (unauditCount > 0) {
                            getView().showTipNotification(String.format("选中记录中存在%s张单据未审核，请先审核再下推", unauditCount));
                            return;
                        }

                        // The dialog returns only the push type, so the selected ids are kept here
                        // for closedCallBack, which reads them only for a selected-row push; a
                        // whole-period push leaves any earlier entry in place but ignores it.
                        getCache().put("idList", Arrays.asList(idList));
                    }
                    showParameter.setCustomParams(customParams);

                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // Both push kinds share this action id; closedCallBack tells them apart by the
                    // pushdownType the dialog hands back.
                    showParameter.setCloseCallBack(new CloseCallBack(this, KEY_PUSH_DOWN));
                    getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Runs only when the push dialog closes with data whose status is true: it gathers the dialog
     * values, the model config for the chosen model type and the enabled requirement-entry
     * schemes, then starts the push in the background and notifies the user.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Captured on the page thread; the background task reads the org and user from this
        // object.
        RequestContext rc = RequestContext.get();

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equalsIgnoreCase(actionId, KEY_PUSH_DOWN) && returnData != null) {
            JSONObject resultJo = JsonUtils.parseObj(returnData);

            // 是否确认下推
            if (resultJo.getBooleanValue("status")) {
                String fmodeltypeid = resultJo.getString("modeltypeid");
                String billTitle = resultJo.getString("billtitle");
                Long periodId = resultJo.getLong("periodid");
                String adoptqtyIndicator = resultJo.getString("adoptqtyindicator");
                String pushdownType = resultJo.getString("pushdownType");

                List<Long> idList = null;
                // idList stays null for a whole-period push, which later means all plans of the
                // period are synced and a period-level push record is written.
                if (StringUtils.equalsIgnoreCase(pushdownType, PushdownTypeEnum.PUSHDOWN_SELECTED.getId())) {
                    idList = getCache().getAsList("idList", Long.class);
                }

                // 获取AI销量预测的subnumber
                // 查询【需求计划】参数
                String subServiceId = dataAppService().getSubServiceId(
                        rc.getOrgId(),
                        this.getTenantDTO().getTenantId(),
                        dataAppService().getSalesForecastAppIdByPlatformCode()
                );
                // The config item key is the require-plan prefix followed by the model type id
                // from the dialog.
                String fitemKey = String.format("%s%s", ModelConfigItemEnum.REQUIRE_PLAN_CONFIG_PREFIX.getId(), fmodeltypeid);
                JSONObject dataJo = commonService().getModelConfigItem(
                        rc.getOrgId(), subServiceId, fitemKey
                );

                // fpreperiods lists the forecast periods; its size decides how many value columns,
                // value1 to valueN, are summed and copied in the sync.
                JSONObject configJo = dataJo.getJSONObject(fitemKey).getJSONObject("fitemvalue");
                JSONArray fpreperiodsJa = configJo.getJSONArray("fpreperiods");

                // 获取需求计划单明细启用的业务关联方案
                QFilter schemeQFilter = new QFilter("appid", "=", dataAppService().getSalesForecastAppIdByPlatformCode())
                        .and("bizobj", "=", "ids_requireplan_entry")
                        .and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));
                // Loads every enabled scheme for requirement plan entries in the sales forecast
                // app, with no filter on model type; when none are found nothing runs and no
                // message is shown.
                DynamicObject[] bizAssociateSchemeDoArr = BusinessDataServiceHelper.load("ids_biz_associate_scheme",
                        "id,modeltypeid",
                        schemeQFilter.toArray()
                );
                if (bizAssociateSchemeDoArr != null && bizAssociateSchemeDoArr.length > 0) {

                    Object[] pkArray = new Object[bizAssociateSchemeDoArr.length];
                    for (int i = 0; i < bizAssociateSchemeDoArr.length; i++) {
                        pkArray[i] = bizAssociateSchemeDoArr[i].getPkValue();
                    }

                    // The first load fetched only id and modeltypeid, so the schemes are reloaded
                    // by primary key with the full scheme type for the task.
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("ids_biz_associate_scheme");

                    DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray, newDynamicObject.getDynamicObjectType());

                    RequirePlanPushDownParams requirePlanPushDownParams = new RequirePlanPushDownParams();
                    requirePlanPushDownParams.setPeriodId(periodId);
                    requirePlanPushDownParams.setBillTitle(billTitle);
                    requirePlanPushDownParams.setAdoptqtyindicator(adoptqtyIndicator);
                    requirePlanPushDownParams.setSelectedIdList(idList);

                    // The scheme task runs before the entry sync, which loads the requirement plan
                    // by bill title and period and returns early when none exists, so the order of
                    // these two calls matters.
                    ThreadUtils.execute(() -> {
                        log.info("pushdown requireplan start... {}", JSONObject.toJSONString(pkArray));
                        log.info("pushdown requireplan executeBizAssociateSchemeTask start...");
                        // 执行同步需求计划
                        taskExecuteService()
                                .executeBizAssociateSchemeTask(
                                        selectedDynamicObjectArray,
                                        rc.getOrgId(),
                                        subServiceId,
                                        rc.getCurrUserId(),
                                        requirePlanPushDownParams
                                );
                        log.info("pushdown requireplan executeBizAssociateSchemeTask end.");

                        log.info("pushdown requireplan syncRequirePlanEntryFromSalsePlan start...");
                        // 同步需求计划明细
                        syncRequirePlanEntryFromSalsePlan(billTitle, periodId, fpreperiodsJa, requirePlanPushDownParams);
                        log.info("pushdown requireplan syncRequirePlanEntryFromSalsePlan end.");

                        log.info("pushdown requireplan end.");
                    });

                    // The page thread pauses 1.5 seconds before notifying; the notification
                    // confirms only that the push started, not that it finished.
                    ThreadUtils.sleep(1500L);

                    getView().showSuccessNotification("下推已成功触发，请稍后前往【需求计划单】中查看", 3000);
                }
            }
        }
    }

    /**
     * 填充采用量默认值
     *
     * @param requirePlanEntryDo
     * @param requirePlanPushDownParams
     * @param requirePlanDo
     */
    private void fillAdoptqtyDefaultValue(DynamicObject requirePlanEntryDo,
                                          RequirePlanPushDownParams requirePlanPushDownParams,
                                          DynamicObject requirePlanDo) {
        // Copies the chosen source quantity into the adopt-quantity indicator row of one
        // requirement entry, value1 to valueN, and saves the entry. N comes from config_tag of the
        // requirement plan itself, not from the dialog's model config. Nothing happens when the
        // requirement plan is null; with no entry or no forecast periods it returns before saving.
        if (requirePlanDo != null) {
            if (requirePlanEntryDo == null) {
                return;
            }
            JSONObject configJo = JSONObject.parseObject(requirePlanDo.getString("config_tag"));
            JSONArray fpreperiodsJa = configJo.getJSONArray("fpreperiods");
            if (fpreperiodsJa == null || fpreperiodsJa.size() == 0) {
                // 未给预测周期，直接返回
                return;
            }
            // The entry holds one indicator row per indicator id; each row stores its per-period
            // values in fields named value1, value2 and so on.
            DynamicObjectCollection reqIndicatorEntryDoc = requirePlanEntryDo.getDynamicObjectCollection("ids_req_indicator_entry");
            if (reqIndicatorEntryDoc != null && reqIndicatorEntryDoc.size() > 0) {
                String adoptqtyindicator = requirePlanPushDownParams.getAdoptqtyindicator();
                int adoptqtyIndex = -1;
                DynamicObject preqtyIndicatorEntryDo = null;
                DynamicObject fillqtyIndicatorEntryDo = null;
                int amountIndex = -1;
                DynamicObject avgpriceIndicatorEntryDo = null;
                // Adopt quantity and amount are remembered by index because they are written to,
                // the others as objects because they are read from; if an indicator appears twice,
                // the later row wins.
                for (int i = 0; i < reqIndicatorEntryDoc.size(); i++) {
                    DynamicObject reqIndicatorEntryDo = reqIndicatorEntryDoc.get(i);
                    String indicator = reqIndicatorEntryDo.getString("indicator");
                    if (StringUtils.equalsIgnoreCase(indicator, RequireplanIndicatorEnum.FADOPTQTY.getId())) {
                        adoptqtyIndex = i;
                    } else if (StringUtils.equalsIgnoreCase(indicator, RequireplanIndicatorEnum.FPREQTY.getId())) {
                        preqtyIndicatorEntryDo = reqIndicatorEntryDo;
                    } else if (StringUtils.equalsIgnoreCase(indicator, RequireplanIndicatorEnum.FFILLQTY.getId())) {
                        fillqtyIndicatorEntryDo = reqIndicatorEntryDo;
                    } else if (StringUtils.equalsIgnoreCase(indicator, RequireplanIndicatorEnum.FAVGPRICE.getId())) {
                        avgpriceIndicatorEntryDo = reqIndicatorEntryDo;
                    } else if (StringUtils.equalsIgnoreCase(indicator, RequireplanIndicatorEnum.FAMOUNT.getId())) {
                        amountIndex = i;
                    }
                }
                // Forecast choice: each period's forecast value goes to the adopt row, and null
                // goes there when the entry has no forecast row.
                if (StringUtils.equalsIgnoreCase(adoptqtyindicator, RequireplanIndicatorEnum.FPREQTY.getId())) {
                    // 预测销量
                    for (int i = 0; i < fpreperiodsJa.size(); i++) {
                        // Period index 0 maps to field value1, index 1 to value2, and so on.
                        String valueFieldKey = String.format("%s%s", "value", i + 1);
                        BigDecimal preValue = null;
                        if (preqtyIndicatorEntryDo != null) {
                            preValue = preqtyIndicatorEntryDo.getBigDecimal(valueFieldKey, true);
                        }
                        reqIndicatorEntryDoc.get(adoptqtyIndex).set(valueFieldKey, preValue);
                    }
                } else if (StringUtils.equalsIgnoreCase(adoptqtyindicator, RequireplanIndicatorEnum.FFILLQTY.getId())) {
                    // 需求量，同时按均价重算金额
                    for (int i = 0; i < fpreperiodsJa.size(); i++) {
                        String valueFieldKey = String.format("%s%s", "value", i + 1);
                        BigDecimal fillValue = null;
                        if (fillqtyIndicatorEntryDo != null) {
                            fillValue = fillqtyIndicatorEntryDo.getBigDecimal(valueFieldKey, true);
                        }
                        BigDecimal avgpriceValue = null;
                        if (avgpriceIndicatorEntryDo != null) {
                            avgpriceValue = avgpriceIndicatorEntryDo.getBigDecimal(valueFieldKey, true);
                        }
                        BigDecimal amountValue = null;
                        if (fillValue != null && avgpriceValue != null) {
                            // Amount is fill quantity times average price rounded half up to 2
                            // places; for example 3 times 12.345 gives 37.035, stored as 37.04. If
                            // either value is missing the amount is set to null.
                            amountValue = fillValue.multiply(avgpriceValue).setScale(2, RoundingMode.HALF_UP);
                        }
                        reqIndicatorEntryDoc.get(adoptqtyIndex).set(valueFieldKey, fillValue);
                        reqIndicatorEntryDoc.get(amountIndex).set(valueFieldKey, amountValue);
                    }
                }
            }

            // 保存明细主键对应的其他指标字段
            SaveServiceHelper.save(
                    new DynamicObject[]{
                            requirePlanEntryDo
                    }
            );
        }
    }

    /**
     * Loads the requirement plan for the bill title and period, sums the fill-quantity values of
     * the period's sales plans, or only the selected ones, per org, warehouse, customer and
     * material, and writes those sums into the matching requirement entries. Each matched entry
     * then gets its adopt quantity filled; push records are saved and entries of the plan that
     * matched no group are deleted.
     */
    private void syncRequirePlanEntryFromSalsePlan(String billTitle,
                                                   Long periodId,
                                                   JSONArray fpreperiodsJa,
                                                   RequirePlanPushDownParams requirePlanPushDownParams) {
        log.info("sync requireplanentry from salesplan start... billTitle:{}, periodId:{}", billTitle, periodId);

        // Bill title plus period identifies the requirement plan; loadSingle takes a single match.
        QFilter requirePlanQFilter = new QFilter("billtitle", "=", billTitle).and("periodid", "=", periodId);
        DynamicObject requirePlanDo = BusinessDataServiceHelper.loadSingle("ids_requireplan",
                requirePlanQFilter.toArray()
        );
        if (requirePlanDo == null) {
            log.info("replainPlan not found with billTitle : {}, periodId : {}.", billTitle, periodId);
            return;
        }
        long requireplanid = (Long) requirePlanDo.getPkValue();

        // Builds ",ids_salesplan_entry.ids_salesplan_indicator.value1" through value12; the
        // leading comma lets it be appended straight after groupByFields as the query's select
        // list.
        String salesplanSubEntryValueFields = "";
        for (int i = 0; i < 12; i++) {
            String valueFieldKey = String.format("%s.%s.value%s"
                    , "ids_salesplan_entry"
                    , "ids_salesplan_indicator"
                    , i + 1);
            salesplanSubEntryValueFields = String.format("%s,%s", salesplanSubEntryValueFields, valueFieldKey);
        }
        // The same key names both the Algo context and the ORM input below.
        String algoKey = String.format("kd.ai.ids.plugin.form.salesplan.SalesPlanListPlugin.%s", "pushDownRequirePlan");
        Algo algo = Algo.create(algoKey);

        // 查询所有的销售计划
        QFilter salesPlanQFilter = new QFilter("periodid", "=", periodId);

        List<Long> selectedIdList = requirePlanPushDownParams.getSelectedIdList();
        // A selected-row push narrows the query to the chosen plan ids; otherwise every plan of
        // the period is summed.
        if (CollectionUtils.isNotEmpty(selectedIdList)) {
            salesPlanQFilter.and("id", "in", selectedIdList);
        }

        // Rows sharing period, org, warehouse, customer, material and indicator form one group;
        // for example two plans with value1 fill quantities 10 and 5 for the same dimensions give
        // sumvalue1 = 15.
        String groupByFields = "periodid,orgid,warehouseid,custid,ids_salesplan_entry.materialid,ids_salesplan_entry.ids_salesplan_indicator.indicator";
        String[] groupByFieldArr = groupByFields.split(",");

        DataSet salesplanDataSet = algo.createDataSet(
                new Input[]{
                        new OrmInput(
                                algoKey,
                                "ids_salesplan",
                                groupByFields + salesplanSubEntryValueFields,
                                salesPlanQFilter.toArray()
                        )
                }
        );
        GroupbyDataSet groupbyDataSet = salesplanDataSet.groupBy(groupByFieldArr);
        // Only the first N value columns are summed, N being the number of forecast periods; with
        // 3 periods the sums are sumvalue1 to sumvalue3.
        for (int i = 0; i < fpreperiodsJa.size(); i++) {
            String sumField = String.format("%s.%s.value%s"
                    , "ids_salesplan_entry"
                    , "ids_salesplan_indicator"
                    , i + 1);
            String sumFieldAlias = String.format("sumvalue%s", i + 1);
            groupbyDataSet.sum(sumField, sumFieldAlias);
        }

        List<Long> realSyncRequirePlanEntryIdList = new ArrayList<>();

        // finish yields one row per group, each carrying the group fields and the sumvalue
        // aliases.
        DataSet groupByFinishDateSet = groupbyDataSet.finish();
        while (groupByFinishDateSet.hasNext()) {
            Row row = groupByFinishDateSet.next();

            String indicator = row.getString(String.format("%s.%s.%s", "ids_salesplan_entry", "ids_salesplan_indicator", "indicator"));
            // Only fill-quantity groups are pushed; groups of every other indicator are skipped.
            if (!StringUtils.equalsIgnoreCase(indicator, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                continue;
            }

            long orgid = row.getLong("orgid");
            long warehouseid = row.getLong("warehouseid");
            long custid = row.getLong("custid");
            long materialid = row.getLong(String.format("%s.%s", "ids_salesplan_entry", "materialid"));


            List<BigDecimal> valueList = new ArrayList<>(fpreperiodsJa.size());
            for (int i = 0; i < fpreperiodsJa.size(); i++) {
                String sumFieldAlias = String.format("sumvalue%s", i + 1);
                valueList.add(row.getBigDecimal(sumFieldAlias));
            }

            // 获取需求计划明细数据
            QFilter requirePlanEntryQFilter = new QFilter("requireplanid", "=", requireplanid)
                    .and("orgid", "=", orgid)
                    .and("warehouseid", "=", warehouseid)
                    .and("custid", "=", custid)
                    .and("materialid", "=", materialid);
            // A group updates only an existing requirement entry with the same four dimensions in
            // this plan; a group with no such entry writes nothing.
            DynamicObject preObjRequirePlanEntryDo = BusinessDataServiceHelper.loadSingle("ids_requireplan_entry", requirePlanEntryQFilter.toArray());
            if (preObjRequirePlanEntryDo != null) {
                // Matched entry ids are collected so that the cleanup below keeps them.
                realSyncRequirePlanEntryIdList.add((Long) preObjRequirePlanEntryDo.getPkValue());

                // 需求指标明细
                DynamicObjectCollection reqIndicatorEntryDoc = preObjRequirePlanEntryDo.getDynamicObjectCollection("ids_req_indicator_entry");
                if (reqIndicatorEntryDoc != null && reqIndicatorEntryDoc.size() > 0) {
                    for (DynamicObject reqIndicatorEntryDo : reqIndicatorEntryDoc) {
                        String entryIndicator = reqIndicatorEntryDo.getString("indicator");
                        // Only the entry's fill-quantity indicator row receives the sums, value1
                        // to valueN, taken in period order from valueList.
                        if (!StringUtils.equalsIgnoreCase(entryIndicator, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                            continue;
                        }

                        for (int i = 0; i < fpreperiodsJa.size(); i++) {
                            reqIndicatorEntryDo.set(String.format("%s%s", "value", i + 1), valueList.get(i));
                        }
                    }
                }
                // 保存明细主键对应的其他指标字段
                SaveServiceHelper.save(
                        new DynamicObject[]{
                                preObjRequirePlanEntryDo
                        }
                );

                // 填充采用量默认值
                fillAdoptqtyDefaultValue(preObjRequirePlanEntryDo, requirePlanPushDownParams, requirePlanDo);
            }
        }

        // 保存已下推记录
        saveSalesplanPushHis(periodId, requireplanid, selectedIdList);

        // 删除需求计划单里面无效的明细（实际同步的明细的ID以外的所有数据）
        if (realSyncRequirePlanEntryIdList != null && realSyncRequirePlanEntryIdList.size() > 0) {
            // Every other entry of this requirement plan is deleted; when no group matched, the
            // delete is skipped and all existing entries stay.
            QFilter requirePlanEntryQFilter = new QFilter("requireplanid", "=", requireplanid).and("id", "not in", realSyncRequirePlanEntryIdList);
            DeleteServiceHelper.delete("ids_requireplan_entry", requirePlanEntryQFilter.toArray());
        }

        log.info("sync requireplanentry from salesplan end. billTitle:{}, periodId:{}", billTitle, periodId);
    }

    /**
     * 保存已下推记录
     *
     * @param periodId
     * @param requireplanid
     * @param selectedIdList
     */
    private void saveSalesplanPushHis(Long periodId, long requireplanid, List<Long> selectedIdList) {
        // 保存已下推记录
        DynamicObject[] salesplanPushHisDoArr = new DynamicObject[CollectionUtils.isNotEmpty(selectedIdList) ? selectedIdList.size() : 1];
        // A selected-row push writes one record per selected plan with its salesplanid; a
        // whole-period push writes a single record with the periodid. beforeDoOperation queries
        // exactly these two fields to lock plans.
        if (CollectionUtils.isNotEmpty(selectedIdList)) {
            for (int i = 0; i < selectedIdList.size(); i++) {
                Long salesplanid = selectedIdList.get(i);

                DynamicObject salesplanPushHisDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId());
                salesplanPushHisDo.set("salesplanid", salesplanid);
                salesplanPushHisDo.set("requireplanid", requireplanid);
                salesplanPushHisDoArr[i] = salesplanPushHisDo;
            }
        } else {
            DynamicObject salesplanPushHisDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId());
            salesplanPushHisDo.set("periodid", periodId);
            salesplanPushHisDo.set("requireplanid", requireplanid);
            salesplanPushHisDoArr[0] = salesplanPushHisDo;
        }
        SaveServiceHelper.save(salesplanPushHisDoArr);
    }

    /**
     * Rebuilds the column list: columns whose field key is in the cached hide list are dropped,
     * and the rest keep their order, with captions taken from the cached rename map when it has
     * their key. Only ListColumn instances can be renamed; other column kinds keep their caption.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // 重置列名
        JSONObject fieldKeyRenameJo = getCache().getAsObject(KEY_FIELDKEY_RENAME_MAP);
        // The hide list is expected to be cached before the columns are built. If beforeBindData
        // found no scheme, nothing was cached and no column is hidden.
        List<String> hideFieldKeyList = getCache().getAsList(KEY_HIDE_FIELD_KEY_LIST, String.class);
        List<IListColumn> newColumns = new ArrayList<>();
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn listColumn : columns) {
            String fieldKey = listColumn.getListFieldKey();
            // Hide-list entries use the dotted list field key form, such as materialid.number,
            // which is what getListFieldKey returns.
            if (!hideFieldKeyList.contains(fieldKey)) {
                if (fieldKeyRenameJo != null) {
                    if (fieldKeyRenameJo.containsKey(fieldKey)) {
                        if (listColumn instanceof ListColumn) {
                            ListColumn textColumn = (ListColumn) listColumn;
                            textColumn.setCaption(new LocaleString(fieldKeyRenameJo.getString(fieldKey)));
                        }
                    }
                }
                newColumns.add(listColumn);
            }
        }

        args.setListColumns(newColumns);
    }

    /**
     * Takes the period from the show parameter or, failing that, the period of the latest plan,
     * then uses the model type of whichever single plan loadSingle returns for that period to set
     * up the column hiding and renaming.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long periodId = (Long) formShowParameter.getCustomParam("periodid");
        if (periodId == null){
            periodId = getLastPeriodId();
        }
        QFilter qFilter = new QFilter("periodid", "=", periodId);
        DynamicObject salesplanDo = BusinessDataServiceHelper.loadSingle("ids_salesplan", qFilter.toArray());
        if (salesplanDo != null) {
            String fmodeltypeid = salesplanDo.getString("modeltypeid");

            // 根据机器学习模型ID获取页签中对应的字段名
            accordBizAssociateSchemeHideField(fmodeltypeid, periodId);
        }
    }

    /**
     * Returns the period of the plan with the largest id, loading at most one row ordered by id
     * descending; null when no plan exists or that plan has no period.
     */
    private Long getLastPeriodId(){
        Long periodId = null;
        DynamicObject[] lastSingleSalesplanDoArr = BusinessDataServiceHelper.load(
                "ids_salesplan",
                "id,periodid",
                null,
                "id desc",
                1
        );
        if (lastSingleSalesplanDoArr != null && lastSingleSalesplanDoArr.length > 0){
            DynamicObject periodDo = lastSingleSalesplanDoArr[0].getDynamicObject("periodid");
            if (periodDo != null){
                periodId = (Long)periodDo.getPkValue();
            }
        }

        return periodId;
    }

    /**
     * 业务关联方案不存在的字段需要隐藏掉，同时重命名指定列的列名
     *
     * @param fmodeltypeid
     * @param periodId
     */
    private void accordBizAssociateSchemeHideField(String fmodeltypeid, long periodId) {
        // Gathers captions and hidden columns from two sources: the period's forecast periods
        // label and hide the twelve value columns, and the model type's sales plan scheme decides
        // which optional fields stay visible and what they are called. Columns are hidden on the
        // view at once and recorded for the cache.
        BillList list = getControl("billlistap");
        IFormView formView = list.getView();

        Map<String, String> fieldKeyRenameMap = new HashMap<>();
        List<String> hideFieldKeyList = new ArrayList<>();
        // With 3 forecast periods, value1 to value3 take the period labels as captions and value4
        // to value12 are hidden; 12 is the fixed number of value columns.
        DynamicObject salesplanPeriodDo = BusinessDataServiceHelper.loadSingle(periodId, "ids_salesplan_period");
        if (salesplanPeriodDo != null) {
            JSONObject configJo = JSONObject.parseObject(salesplanPeriodDo.getString("config_tag"));
            JSONArray fpreperiodsJa = configJo.getJSONArray("fpreperiods");
            if (fpreperiodsJa != null && fpreperiodsJa.size() > 0) {
                for (int i = 0; i < fpreperiodsJa.size(); i++) {
                    String period = fpreperiodsJa.getString(i);
                    fieldKeyRenameMap.put(String.format("%s%s", "value", i + 1), period);
                }
                for (int i = fpreperiodsJa.size(); i < 12; i++) {
                    String fieldKey = String.format("%s%s", "value", i + 1);
                    formView.setVisible(false, new String[]{fieldKey});
                    hideFieldKeyList.add(fieldKey);
                }
            }
        }
        DynamicObject bizAssociateSchemeDo = getCurrentBizAssociateSchemeDo(fmodeltypeid);
        if (bizAssociateSchemeDo != null) {
            DynamicObjectCollection fieldMappingDoc = bizAssociateSchemeDo.getDynamicObjectCollection("field_mapping_entry");
            List<String> needShowFieldList = new ArrayList<>(10);
            if (fieldMappingDoc != null && fieldMappingDoc.size() > 0) {
                for (DynamicObject fieldMappingDo : fieldMappingDoc) {
                    String quoteField = fieldMappingDo.getString("quotefield");
                    String bizobjField = fieldMappingDo.getString("bizobjfield");
                    if (StringUtils.isEmpty(quoteField) || StringUtils.isEmpty(bizobjField)) {
                        // 没有选择指标，跳过
                        continue;
                    }

                    // Only the last path segment is used as the field id; for example a mapping of
                    // a.b.custid yields custid.
                    String[] splitArr = bizobjField.split("\\.");
                    String realBizobjFieldId = splitArr[splitArr.length - 1];
                    String renameField = fieldMappingDo.getString("renamefield");
                    if (StringUtils.isNotEmpty(renameField)) {
                        fieldKeyRenameMap.put(realBizobjFieldId, renameField);
                        // Both the plain key and the .name key are renamed because base data
                        // columns appear in the list as field.name.
                        fieldKeyRenameMap.put(String.format("%s.name", realBizobjFieldId), renameField);

                        if (StringUtils.equalsIgnoreCase(realBizobjFieldId, "bizoperatorid")) {
                            fieldKeyRenameMap.put(String.format("%s.operatorname", realBizobjFieldId), renameField);
                        }
                    }
                    needShowFieldList.add(realBizobjFieldId);
                }
            }
            // 取当前固定好的需要隐藏的字段
            List<String> needHideFieldList = new ArrayList<>(Arrays.asList(SalesplanFieldKeyConst.CAN_HIDE_FIELD_LIST));
            needHideFieldList.removeAll(needShowFieldList);

            for (String hideField : needHideFieldList) {
                // The view control is addressed with an underscore key such as custid_name, while
                // the cached column key uses the dotted form custid.name.
                formView.setVisible(false, new String[]{String.format("%s_name", hideField)});
                hideFieldKeyList.add(String.format("%s.name", hideField));
            }

            if (needHideFieldList.contains("bizoperatorid")) {
                formView.setVisible(false, new String[]{String.format("%s_operatorname", "bizoperatorid")});
                hideFieldKeyList.add(String.format("%s.operatorname", "bizoperatorid"));
            }

            // Material brings its extra columns along, so number, model and base unit name are
            // hidden with it.
            if (needHideFieldList.contains("materialid")) {
                formView.setVisible(false, new String[]{String.format("%s_number", "materialid")});
                formView.setVisible(false, new String[]{String.format("%s_%s", "materialid", "modelnum")});
                formView.setVisible(false, new String[]{String.format("%s_%s_name", "materialid", "baseunit")});
                hideFieldKeyList.add(String.format("%s.number", "materialid"));
                hideFieldKeyList.add(String.format("%s.%s", "materialid", "modelnum"));
                hideFieldKeyList.add(String.format("%s.%s.name", "materialid", "baseunit"));
            }

            // Both values are cached only in this branch, so the period labels and hidden value
            // columns reach beforeCreateListColumns only when a scheme is found.
            getCache().put(KEY_FIELDKEY_RENAME_MAP, JSONObject.toJSONString(fieldKeyRenameMap));
            getCache().put(KEY_HIDE_FIELD_KEY_LIST, JSONObject.toJSONString(hideFieldKeyList));
        }
    }

    /**
     * Finds the enabled scheme of the sales forecast app for the sales plan object and the given
     * model type; loadSingle returns null when none matches.
     */
    private DynamicObject getCurrentBizAssociateSchemeDo(String fmodeltypeid) {
        // 取当前模型类型关联的业务关联方案
        QFilter qFilter = new QFilter("appid", "=", dataAppService().getSalesForecastAppIdByPlatformCode())
                .and("bizobj", "=", "ids_salesplan")
                .and("modeltypeid", "=", fmodeltypeid)
                .and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));
        DynamicObject bizAssociateSchemeDo = BusinessDataServiceHelper.loadSingle("ids_biz_associate_scheme", qFilter.toArray());

        return bizAssociateSchemeDo;
    }

    /**
     * Picks the period the same way as beforeBindData, sets its id as the period filter's default
     * value and adjusts the fast filters; with no period at all, the filters are left as they are.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long periodId = (Long) formShowParameter.getCustomParam("periodid");
        if (periodId == null){
            periodId = getLastPeriodId();
        }
        if (periodId != null) {
            FilterColumn periodFilter = args.getFilterColumn("periodid.number");
            periodFilter.setDefaultValue(String.valueOf(periodId));

            initFastFilterColumn(args, periodId);
        }
    }

    /**
     * Applies the scheme's renames to the fast filter captions and removes the bosuserid and
     * bizoperatorid filters when the scheme does not map those fields. Nothing changes when the
     * period has no plan or the model type has no enabled scheme.
     */
    private void initFastFilterColumn(FilterContainerInitArgs args, Long periodId) {
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        QFilter qFilter = new QFilter("periodid", "=", periodId);
        DynamicObject salesplanDo = BusinessDataServiceHelper.loadSingle("ids_salesplan", qFilter.toArray());
        if (salesplanDo != null) {
            Map<String, String> fieldKeyRenameMap = new HashMap<>();
            List<String> needShowFieldList = new ArrayList<>(10);
            String fmodeltypeid = salesplanDo.getString("modeltypeid");
            DynamicObject bizAssociateSchemeDo = getCurrentBizAssociateSchemeDo(fmodeltypeid);
            if (bizAssociateSchemeDo != null) {
                DynamicObjectCollection fieldMappingDoc = bizAssociateSchemeDo.getDynamicObjectCollection("field_mapping_entry");
                if (fieldMappingDoc != null && fieldMappingDoc.size() > 0) {
                    for (DynamicObject fieldMappingDo : fieldMappingDoc) {
                        String quoteField = fieldMappingDo.getString("quotefield");
                        String bizobjField = fieldMappingDo.getString("bizobjfield");
                        if (StringUtils.isEmpty(quoteField) || StringUtils.isEmpty(bizobjField)) {
                            // 没有选择指标，跳过
                            continue;
                        }

                        String[] splitArr = bizobjField.split("\\.");
                        String realBizobjFieldId = splitArr[splitArr.length - 1];
                        String renameField = fieldMappingDo.getString("renamefield");
                        if (StringUtils.isNotEmpty(renameField)) {
                            fieldKeyRenameMap.put(realBizobjFieldId, renameField);
                            fieldKeyRenameMap.put(String.format("%s.name", realBizobjFieldId), renameField);
                            if (StringUtils.equalsIgnoreCase(realBizobjFieldId, "bizoperatorid")) {
                                fieldKeyRenameMap.put(String.format("%s.operatorname", realBizobjFieldId), renameField);
                            }
                        }
                        needShowFieldList.add(realBizobjFieldId);
                    }
                }
                int bosuseridIndex = -1;
                int bizoperatoridIndex = -1;
                for (int i = 0; i < fastFilterColumns.size(); i++) {
                    FilterColumn filterColumn = fastFilterColumns.get(i);
                    String fieldName = filterColumn.getFieldName();
                    if (fieldKeyRenameMap.containsKey(fieldName)) {
                        filterColumn.setCaption(new LocaleString(fieldKeyRenameMap.get(fieldName)));
                    }

                    // Matching uses contains, so a field name such as bosuserid.name counts; when
                    // several columns match, the last index wins.
                    if (StringUtils.contains(fieldName, "bosuserid")) {
                        bosuseridIndex = i;
                    } else if (StringUtils.contains(fieldName, "bizoperatorid")) {
                        bizoperatoridIndex = i;
                    }
                }
                // For example with bosuserid at index 1 and bizoperatorid at 3, removing index 1
                // moves bizoperatorid to 2, which the decrement accounts for before the second
                // removal.
                if (!needShowFieldList.contains("bosuserid") && bosuseridIndex >= 0) {
                    fastFilterColumns.remove(bosuseridIndex);
                    // 移除后其后的列下标前移
                    if (bizoperatoridIndex > bosuseridIndex) {
                        bizoperatoridIndex--;
                    }
                }
                if (!needShowFieldList.contains("bizoperatorid") && bizoperatoridIndex >= 0) {
                    fastFilterColumns.remove(bizoperatoridIndex);
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
