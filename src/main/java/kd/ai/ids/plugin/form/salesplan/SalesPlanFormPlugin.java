/*
 * Drives a sales plan bill form whose entry rows hold per-period quantity and amount fields for up
 * to twelve slots, backed by an indicator sub-entry with value1..value12 per indicator. When the
 * form binds, it fills the model type dropdown from result configs fetched for the tenant's
 * sub-service, and hides or renames fields according to the enabled business association scheme.
 * It then copies each stored sub-entry value into the matching entry field and labels or hides
 * period columns from the period's config. Editing a quantity or amount slot derives the paired
 * value from the row price and mirrors both into the sub-entry, and caches the typed value so the
 * batch fill toolbar item can copy it down to later rows. A page cache shares the tenant,
 * sub-service id, result config, an init flag and the last typed values between these events, and
 * save, submit, audit, unaudit, unsubmit and delete are cancelled once push-down history exists.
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
import java.util.Optional;

import kd.ai.ids.core.constants.SalesplanFieldKeyConst;
import kd.ai.ids.core.entity.model.ResultConfig;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.SalesplanIndicatorEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Form plugin whose event handlers communicate only through the page cache keys below and the bill
 * model.
 */
public class SalesPlanFormPlugin extends BaseFormPlugin {

    /**
     * Prefix of the entry grid's period column group keys, suffixed with the slot number 1 to 12,
     * for example "periodgroupap3".
     */
    private static final String KEY_PERIOD_GROUP_AP_PREFIX = "periodgroupap";
    /**
     * Cache key for a flag that beforeBindData sets while it writes sub-entry values into the
     * entry, so propertyChanged does not recalculate during loading.
     */
    private static final String KEY_IS_INIT_PAGE_DATA = "is_init_page_data";
    private static final String KEY_ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String KEY_BATCHFILLENTRY = "batchfillentry";
    /**
     * Cache keys for the last value typed into a quantity or an amount period field, stored as a
     * plain decimal string and read back by the batch fill in itemClick.
     */
    private static final String KEY_FILLQTY_NEWVALUE = "fillqtyNewValue";
    private static final String KEY_FILLAMOUNT_NEWVALUE = "fillAmountNewValue";

    /**
     * Reads the tenant from the page cache as JSON; on a miss it asks the tenant service with the
     * request's org, tenant and account ids and caches only a non-null answer, so a null answer is
     * asked for again on the next call.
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

    /**
     * Sub-service id cached by initFmodeltypeidComEdit; null until that has run.
     */
    private String getSubServiceId() {
        return this.getCache().get("subServiceId");
    }

    private String getResultConfig() {
        return this.getCache().get("resultConfig");
    }

    /**
     * A missing or empty flag reads as false, so propertyChanged recalculates unless
     * beforeBindData has explicitly stored "true".
     */
    private boolean getIsInitPageData() {
        String isInit = getCache().get(KEY_IS_INIT_PAGE_DATA);
        return StringUtils.isNotEmpty(isInit) ? Boolean.parseBoolean(isInit) : false;
    }

    @Override
    public void initialize() {
        super.initialize();

        // The listener below runs on each data bind of the entry grid, so period headers and
        // hidden columns are reapplied every time rows are rebound.
        EntryGrid entryGrid = this.getView().getControl("ids_salesplan_entry");
        BillView billView = (BillView) this.getView();
        entryGrid.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                // The default listener behaviour runs first, then the period column setup is
                // applied on top of it.
                EntryGridBindDataListener.super.entryGridBindData(e);

                resetEntryTableConfig(billView);
            }
        });

    }

    /**
     * 根据期间配置，设置表格头部期间名称和隐藏未用到的期间列
     */
    private void resetEntryTableConfig(BillView billView) {
        // A new, unsaved bill has no pkId and keeps the default headers and all twelve columns;
        // otherwise the stored bill and its period record are loaded to read the period config.
        BillShowParameter billShowParameter = (BillShowParameter) billView.getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        String entityId = billShowParameter.getFormId();

        EntryGrid entryGrid = this.getView().getControl("ids_salesplan_entry");
        SubEntryGrid indicatorSubEntryGrid = this.getView().getControl("ids_salesplan_indicator");
        if (pkId != null) {
            DynamicObject salesplanDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            if (salesplanDo != null) {
                DynamicObject periodDo = salesplanDo.getDynamicObject("periodid");
                if (periodDo != null) {
                    // The period primary key is cast to long before loading the
                    // ids_salesplan_period record.
                    long periodId = (long) periodDo.getPkValue();
                    DynamicObject salesplanPeriodDo = BusinessDataServiceHelper.loadSingle(periodId, "ids_salesplan_period");
                    // config_tag is a JSON object whose "fpreperiods" array lists the period names
                    // in slot order.
                    JSONObject configJo = JSONObject.parseObject(salesplanPeriodDo.getString("config_tag"));
                    JSONArray fpreperiodsJa = configJo.getJSONArray("fpreperiods");
                    if (fpreperiodsJa != null && fpreperiodsJa.size() > 0) {
                        for (int i = 0; i < fpreperiodsJa.size(); i++) {
                            String period = fpreperiodsJa.getString(i);
                            // Each header gets its slot as a T offset; for names ["P1","P2"] the
                            // headers become "P1(T+1)" and "P2(T+2)" on columns
                            // periodgroupap1/value1 and periodgroupap2/value2.
                            period = String.format("%s(T+%s)", period, i + 1);
                            LocaleString periodLocaleString = new LocaleString(period);
                            entryGrid.setColumnProperty(String.format("%s%s", KEY_PERIOD_GROUP_AP_PREFIX, i + 1),
                                "header", periodLocaleString);

                            indicatorSubEntryGrid.setColumnProperty(String.format("%s%s", "value", i + 1), "header", periodLocaleString);
                        }

                        // 根据配置，隐藏未用到的期间
                        for (int i = fpreperiodsJa.size(); i < 12; i++) {
                            // Slots run to a fixed twelve; with three configured periods, slots 4
                            // to 12 are hidden in both the entry grid and the indicator sub-entry.
                            // An empty or missing array hides nothing.
                            billView.setVisible(false, new String[]{String.format("%s%s", KEY_PERIOD_GROUP_AP_PREFIX, i + 1), String.format("%s%s", "value", i + 1)});
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Listening on the advanced toolbar lets a click on its batchfillentry item reach
        // itemClick.
        this.addItemClickListeners(new String[]{KEY_ADVCONTOOLBARAP});
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes check, so closing the form does not prompt.
        e.setCheckDataChange(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only these six operations are guarded; any other operation passes through untouched.
        if (source instanceof UnSubmit
                || source instanceof UnAudit
                || source instanceof Delete
                || source instanceof Submit
                || source instanceof Audit
                || source instanceof Save) {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object pkId = billShowParameter.getPkId();
            // A bill without a pkId has never been stored, so it cannot have push-down history and
            // is not checked.
            if (pkId != null) {
                // The stored bill is reloaded to read its period, so the period check uses the
                // saved value rather than an unsaved edit.
                DynamicObject salesplanDo = BusinessDataServiceHelper.loadSingle(pkId, this.getView().getEntityId());
                // 判断当前期间是否已执行下推动作
                QFilter periodQFilter = new QFilter("periodid", "=",
                        salesplanDo.getDynamicObject("periodid").getPkValue());
                // History for the same period blocks the operation even when it was recorded for a
                // different sales plan bill.
                boolean existsPeriodPushDown = QueryServiceHelper.exists(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId(), periodQFilter.toArray());

                // 判断销售计划单是否已进行下推
                QFilter qFilter = new QFilter("salesplanid", "=", pkId);
                // The per-bill history query runs only when the per-period check found nothing.
                if (existsPeriodPushDown
                        || QueryServiceHelper.exists(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId(), qFilter.toArray())) {
                    this.getView().showErrorNotification("该单据已存在需求计划单下推记录，不允许操作");
                    // Cancelling stops the operation after the error notification is shown.
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // Batch fill copies the last typed quantity or amount into the focused period slot of the
        // focused row and every row after it.
        if (StringUtils.equalsIgnoreCase(operationKey, KEY_BATCHFILLENTRY)) {
            EntryGrid entryGrid = this.getView().getControl("ids_salesplan_entry");

            // 获取当前行以及当前列
            // 单据分录当前行
            int focusRowIndex = this.getModel().getEntryCurrentRowIndex("ids_salesplan_entry");
            // 选中单元格控件元素标识
            String focusField = entryGrid.getEntryState().getFocusField();
            String fillqtyStr = getCache().get(KEY_FILLQTY_NEWVALUE);
            String fillamountStr = getCache().get(KEY_FILLAMOUNT_NEWVALUE);
            // With no focused row or no focused cell there is nothing to fill, so the state is
            // logged and the click ends.
            if (focusRowIndex < 0 || StringUtils.isEmpty(focusField)) {
                log.info("focusRowIndex:{}, focusField:{}, fillqtyStr:{}, fillamountStr:{}", focusRowIndex, focusField, fillqtyStr, fillamountStr);
                return;
            }

            // An empty cached string means the last edit cleared the field; the matching value is
            // then null and that indicator is left unchanged.
            BigDecimal fillqtyNewValue = StringUtils.isNotEmpty(fillqtyStr) ? new BigDecimal(fillqtyStr) : null;
            BigDecimal fillamountNewValue = StringUtils.isNotEmpty(fillamountStr) ? new BigDecimal(fillamountStr) : null;

            // 期间索引,即列明加框的值
            String name = focusField;
            // The period slot is the whole number after the indicator in the focused field key. For
            // example, "ffillqty3" writes "value3" and "ffillqty12" writes "value12".
            String index = name.replaceFirst("^\\D+", "");
            // Stops when the focused field carries no slot number or is neither a quantity nor an
            // amount field.
            if (StringUtils.isEmpty(index)
                    || !(StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLQTY.getId())
                    || StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLAMOUNT.getId()))) {
                return;
            }
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            if (dataEntitys != null && dataEntitys.length > 0) {
                for (int i = 0; i < dataEntitys.length; i++) {
                    // Rows before the focus are skipped; with five rows and the focus on row 2,
                    // rows 2, 3 and 4 are filled.
                    if (i < focusRowIndex) {
                        continue;
                    }
                    DynamicObject dataEntity = dataEntitys[i];
                    // The row's own price converts between quantity and amount for that row.
                    BigDecimal price = dataEntity.getBigDecimal("price");
                    DynamicObjectCollection indicatorDoc = dataEntity.getDynamicObjectCollection("ids_salesplan_indicator");
                    for (DynamicObject indicatorDo : indicatorDoc) {
                        String findicator = indicatorDo.getString("indicator");
                        // For the quantity sub-entry row, a quantity focus copies the cached
                        // quantity; an amount focus stores amount / price to two decimals HALF_UP,
                        // for example 100 / 3 = 33.33.
                        if (StringUtils.equalsIgnoreCase(findicator, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                            if (StringUtils.startsWithIgnoreCase(focusField, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                                if (fillqtyNewValue != null) {
                                    indicatorDo.set(String.format("%s%s", "value", index), fillqtyNewValue);
                                }
                            } else {
                                if (fillamountNewValue != null) {
                                    // Values are set directly on the sub-entry objects rather than
                                    // through getModel().setValue, so propertyChanged is not
                                    // raised for them.
                                    indicatorDo.set(String.format("%s%s", "value", index), fillamountNewValue.divide(price, 2, RoundingMode.HALF_UP));
                                }
                            }
                        } else if (StringUtils.equalsIgnoreCase(findicator, SalesplanIndicatorEnum.FFILLAMOUNT.getId())) {
                            if (StringUtils.startsWithIgnoreCase(focusField, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                                if (fillqtyNewValue != null) {
                                    indicatorDo.set(String.format("%s%s", "value", index), fillqtyNewValue.multiply(price));
                                }
                            } else {
                                if (fillamountNewValue != null) {
                                    indicatorDo.set(String.format("%s%s", "value", index), fillamountNewValue);
                                }
                            }
                        }
                    }

                }
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Recalculates the paired quantity or amount when a per-period field changes and mirrors
        // both values into the indicator sub-entry.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();


        // Runs only for quantity or amount period fields and only when the loading flag from
        // beforeBindData is not set.
        if ((StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLQTY.getId()) || StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLAMOUNT.getId())) && !getIsInitPageData()) {
            // Dropping the trailing slot number gives the indicator id used in the sub-entry rows.
            String indicator = name.replaceFirst("\\d+$", "");
            // The paired indicator is the other one of quantity and amount, and its sub-entry row
            // receives the derived value.
            String relationIndicator = "";
            if (StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                relationIndicator = SalesplanIndicatorEnum.FFILLAMOUNT.getId();
            } else if (StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLAMOUNT.getId())) {
                relationIndicator = SalesplanIndicatorEnum.FFILLQTY.getId();
            }
            // 期间索引,即列明加框的值
            String index = name.replaceFirst("^\\D+", "");

            // Only the first change in the change set is used, for both its row and its price.
            ChangeData changeRowData = changeData[0];
            BigDecimal price = changeRowData.getDataEntity().getBigDecimal("price");
            // The new value is cast to BigDecimal; a cleared field gives null, which the helpers
            // pass through as null.
            BigDecimal value = changeRowData.getNewValue() != null ? (BigDecimal) changeRowData.getNewValue() : null;

            // 关联指标的值
            BigDecimal relationValue = null;

            int rowIndex = changeRowData.getRowIndex();
            if (StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLQTY.getId())) {
                // A quantity edit derives the amount, for example price 2.50 and quantity 4 give
                // 10.00, written to the amount field of the same slot and row.
                BigDecimal amount = this.getAmount(price, value);
                relationValue = amount;
                this.getModel().setValue(String.format("%s%s", SalesplanIndicatorEnum.FFILLAMOUNT, index), amount, rowIndex);

                // Caches the typed quantity for batch fill; a cleared field caches an empty
                // string.
                getCache().put(KEY_FILLQTY_NEWVALUE, value != null ? String.valueOf(value) : "");

                this.getModel().setValue(String.format("%s%s", SalesplanIndicatorEnum.FFILLQTY, index), value, rowIndex);
            } else if (StringUtils.startsWithIgnoreCase(name, SalesplanIndicatorEnum.FFILLAMOUNT.getId())) {
                // An amount edit derives the quantity, for example amount 10 at price 3 gives
                // 3.33, written to the quantity field of the same slot and row.
                BigDecimal qty = this.getQty(price, value);
                relationValue = qty;
                this.getModel().setValue(String.format("%s%s", SalesplanIndicatorEnum.FFILLQTY, index), qty, rowIndex);

                getCache().put(KEY_FILLAMOUNT_NEWVALUE, value != null ? String.valueOf(value) : "");

                this.getModel().setValue(String.format("%s%s", SalesplanIndicatorEnum.FFILLAMOUNT, index), value, rowIndex);
            }

            // 单据单独判断当前指标所属二级分录中是否存在使用的指标
            SubEntryGrid subEntryGrid = this.getView().getControl("ids_salesplan_indicator");
            // Reads the rows currently held by the indicator sub-entry grid to find which row
            // holds each indicator.
            EntryData subEntryData = subEntryGrid.getEntryData();
            DynamicObject[] dataEntitys = subEntryData.getDataEntitys();
            int subEntryIndicatorRowIndex = -1;
            int subEntryRelationIndicatorRowIndex = -1;
            if (dataEntitys != null && dataEntitys.length > 0) {
                // When an indicator appears on more than one sub-entry row, the last such row is
                // the one updated.
                for (int i = 0; i < dataEntitys.length; i++) {
                    String indicatorType = dataEntitys[i].getString("indicator");
                    if (StringUtils.equalsIgnoreCase(indicatorType, indicator)) {
                        subEntryIndicatorRowIndex = i;
                    } else if (StringUtils.equalsIgnoreCase(indicatorType, relationIndicator)) {
                        subEntryRelationIndicatorRowIndex = i;
                    }
                }
            }

            // The typed value goes to the edited indicator's valueN and the derived value to the
            // paired indicator's valueN; N comes from the field name, so ffillqty3 writes value3.
            if (subEntryIndicatorRowIndex >= 0) {
                this.getModel().setValue(String.format("%s%s", "value", index), value, subEntryIndicatorRowIndex);
            }
            // A missing sub-entry row for either indicator just skips that write.
            if (subEntryRelationIndicatorRowIndex >= 0) {
                this.getModel().setValue(String.format("%s%s", "value", index), relationValue, subEntryRelationIndicatorRowIndex);
            }
        }

    }

    /**
     * Divides amount by price to two decimals HALF_UP; a null amount gives null, for example 10 /
     * 3 = 3.33.
     */
    private BigDecimal getQty(BigDecimal price, BigDecimal amount) {
        return amount != null ? amount.divide(price, 2, RoundingMode.HALF_UP) : null;
    }

    /**
     * Multiplies price by quantity and rounds to two decimals HALF_UP; a null quantity gives null,
     * for example 2.5 × 1.333 = 3.3325, giving 3.33.
     */
    private BigDecimal getAmount(BigDecimal price, BigDecimal qty) {
        return qty != null ? price.multiply(qty).setScale(2, RoundingMode.HALF_UP) : null;
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // The event source is cast to BillView to reach the show parameters of the bill being
        // opened.
        BillView billView = (BillView) eventObject.getSource();
        BillShowParameter billShowParameter = (BillShowParameter) billView.getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        String entityId = billShowParameter.getFormId();
        EntryGrid entryGrid = this.getView().getControl("ids_salesplan_entry");

        // 初始化模型算法下拉列表
        initFmodeltypeidComEdit(this.dataAppService().getSalesForecastAppIdByPlatformCode());

        if (pkId != null) {
            // The flag must be set before the copy below, because each setValue raises
            // propertyChanged, which would otherwise recalculate paired values while loading.
            getCache().put(KEY_IS_INIT_PAGE_DATA, "true");

            DynamicObject salesplanDo = BusinessDataServiceHelper.loadSingle(pkId, entityId);
            // The stored model type id selects which business association scheme controls field
            // visibility and captions.
            String fmodeltypeid = salesplanDo.getString("modeltypeid");

            // 根据当前算法启用的业务关联方案，设置字段的显示与名称
            accordBizAssociateSchemeHideField(fmodeltypeid);

            // 将指标子分录的值回填到单据分录
            DynamicObjectCollection entryDoc = salesplanDo.getDynamicObjectCollection("ids_salesplan_entry");
            if (entryDoc != null && entryDoc.size() > 0) {
                int entryRowCount = entryDoc.size();
                // Row i of the stored entry is written to row i of the model, so both orders must
                // match.
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject entryDo = entryDoc.get(i);
                    DynamicObjectCollection indicatorDoc = entryDo.getDynamicObjectCollection("ids_salesplan_indicator");
                    if (indicatorDoc != null && indicatorDoc.size() > 0) {
                        for (DynamicObject indicatorDo : indicatorDoc) {
                            String indicator = indicatorDo.getString("indicator");
                            // Each of the twelve slots is copied; indicator "ffillqty" with value5
                            // fills the entry field ffillqty5 on row i.
                            for (int j = 0; j < 12; j++) {
                                int index = j + 1;
                                BigDecimal value = indicatorDo.getBigDecimal(String.format("%s%s", "value", index), true);
                                this.getModel().setValue(String.format("%s%s", indicator, index), value, i);
                            }
                        }
                    }
                }
            }

            // Clears the flag once loading is done, so later user edits recalculate again.
            getCache().put(KEY_IS_INIT_PAGE_DATA, "false");
        }

        // Marks the identity columns, from supplier through price, as fixed in the entry grid, but
        // only when the control is present.
        Optional.ofNullable(entryGrid).ifPresent(e -> {
            e.setColumnProperty("supplier", "isFixed", true);
            e.setColumnProperty("base1level", "isFixed", true);
            e.setColumnProperty("base2level", "isFixed", true);
            e.setColumnProperty("base3level", "isFixed", true);
            e.setColumnProperty("materialid", "isFixed", true);
            e.setColumnProperty("materialnumber", "isFixed", true);
            e.setColumnProperty("modelnum", "isFixed", true);
            e.setColumnProperty("baseunit", "isFixed", true);
            e.setColumnProperty("unitid", "isFixed", true);
            e.setColumnProperty("price", "isFixed", true);
        });


    }

    /**
     * Loads the enabled scheme (status YES) for the sales forecast app, bizobj ids_salesplan and
     * this model type; without a scheme no field is hidden or renamed.
     */
    private void accordBizAssociateSchemeHideField(String fmodeltypeid) {
        QFilter qFilter = new QFilter("appid", "=", this.dataAppService().getSalesForecastAppIdByPlatformCode());
        qFilter = qFilter.and("bizobj", "=", "ids_salesplan");
        qFilter = qFilter.and("modeltypeid", "=", fmodeltypeid);
        qFilter = qFilter.and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));
        DynamicObject bizAssociateSchemeDo = BusinessDataServiceHelper.loadSingle("ids_biz_associate_scheme", qFilter.toArray());
        if (bizAssociateSchemeDo != null) {
            DynamicObjectCollection fieldMappingDoc = bizAssociateSchemeDo.getDynamicObjectCollection("field_mapping_entry");
            List<String> needShowFieldList = new ArrayList<>(10);
            if (fieldMappingDoc != null && fieldMappingDoc.size() > 0) {
                for (DynamicObject fieldMappingDo : fieldMappingDoc) {
                    String quoteField = fieldMappingDo.getString("quotefield");
                    String bizobjField = fieldMappingDo.getString("bizobjfield");


                    if (!StringUtils.isEmpty(quoteField) && !StringUtils.isEmpty(bizobjField)) {
                        // bizobjfield may be a dotted path whose last segment is the control key,
                        // for example "ids_salesplan_entry.price" gives "price".
                        String[] splitArr = bizobjField.split("\\.");
                        String realBizobjFieldId = splitArr[splitArr.length - 1];

                        String renameField = fieldMappingDo.getString("renamefield");
                        if (StringUtils.isNotEmpty(renameField)) {
                            // A header field without a dot is renamed through its control caption
                            // in zh_CN; a dotted field under ids_salesplan_entry is renamed
                            // through its column header; other dotted paths keep their name but
                            // still count as shown.
                            if (!bizobjField.contains(".")) {
                                Map<String, Object> map1 = new HashMap<>();
                                map1.put("zh_CN", renameField);

                                Map<String, Object> map2 = new HashMap<>();
                                map2.put("caption", map1);
                                this.getView().updateControlMetadata(realBizobjFieldId, map2);
                            } else {
                                if (bizobjField.contains(String.format("%s.", "ids_salesplan_entry"))) {
                                    EntryGrid entryGrid = (EntryGrid) this.getControl("ids_salesplan_entry");
                                    entryGrid.setColumnProperty(realBizobjFieldId, "header", new LocaleString(renameField));
                                }
                            }
                        }


                        // Any mapping that has both a quote field and a bizobj field keeps its
                        // field visible, whether or not it is renamed.
                        needShowFieldList.add(realBizobjFieldId);
                    }
                }
            }

            // 隐藏不需要的字段
            List<String> needHideFieldList = new ArrayList<String>(Arrays.asList(SalesplanFieldKeyConst.CAN_HIDE_FIELD_LIST));
            // The fields to hide are the hideable list minus every mapped field.
            needHideFieldList.removeAll(needShowFieldList);
            this.getView().setVisible(false, needHideFieldList.toArray(new String[needHideFieldList.size()]));

            // Material number, model number and base unit depend on the material, so they are
            // hidden whenever materialid is hidden.
            if (needHideFieldList.contains("materialid")) {
                this.getView().setVisible(false, new String[]{"materialnumber", "modelnum", "baseunit"});
            }
        }
    }


    /**
     * 加载结果配置，并缓存到缓存中
     */
    private void loadResultConfig() {
        // Fetches result configs for the org and the cached sub-service id; a null or empty result
        // leaves any earlier cached config in place.
        RequestContext rc = RequestContext.get();
        JSONArray dataJa = this.modelResultService().getResultConfig(rc.getOrgId(), this.getSubServiceId());
        if (dataJa != null && !dataJa.isEmpty()) {
            getCache().put("resultConfig", JSON.toJSONString(dataJa));
        }
    }

    /**
     * 获取模型算法集合数据，可用于动态下拉列表值
     */
    private List<ResultConfig> getResultConfigList() {
        // Returns an empty list when nothing is cached, so callers never have to handle null from
        // this method.
        List<ResultConfig> resultConfigList = new ArrayList<>();
        String resultConfig = this.getResultConfig();
        if (StringUtils.isNotEmpty(resultConfig)) {
            resultConfigList = JSON.parseArray(resultConfig, ResultConfig.class);
        }
        return resultConfigList;
    }

    /**
     * 初始化算法下拉列表
     */
    private void initFmodeltypeidComEdit(String appId) {
        // The sub-service id must be cached before loadResultConfig runs, because that method
        // reads it from the cache.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中...", "Common_Loading", "ai-ids-plugin", new Object[0])));
        RequestContext rc = RequestContext.get();
        String subServiceId = this.dataAppService().getSubServiceId(rc.getOrgId(), this.getTenantDTO().getTenantId(), appId);
        getCache().put("subServiceId", subServiceId);
        // 1.加载结果配置数据
        this.loadResultConfig();

        // 2.加载到缓存中的值方便运用
        List<ResultConfig> resultConfigList = getResultConfigList();
        // With no result configs the dropdown keeps its existing items, and loading is still
        // hidden.
        if (resultConfigList != null && !resultConfigList.isEmpty()) {
            ComboEdit comboEdit = this.getControl("modeltypeid");
            List<ComboItem> comboItemList = new ArrayList<>(resultConfigList.size());
            for (ResultConfig resultConfig : resultConfigList) {
                String id = resultConfig.getId();
                String name = resultConfig.getName();

                LocaleString comboItemText = new LocaleString(name);
                // The item value is the config id as a string, and the same id is stored in
                // modeltypeid and matched by accordBizAssociateSchemeHideField.
                ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(id));
                comboItemList.add(comboItem);
            }

            comboEdit.setComboItems(comboItemList);

        }

        this.getView().hideLoading();
    }


}
