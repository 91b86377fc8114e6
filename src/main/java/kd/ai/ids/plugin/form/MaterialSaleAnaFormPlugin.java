/*
 * Runs a sales-analysis form. On new data it fills the time-period combo, gets a sub-service id
 * from the tenant and data-app services, loads the scheme list and builds a dynamic multi-select
 * filter for the scheme's second dimension. Scheme, dimension and sub-service state lives in the
 * page cache as strings or JSON text, so later events read it back from there. Changing the scheme
 * rewrites the dimension labels, swaps the dynamic filter and reloads the first-dimension combo.
 * OK and reset query the service and push summary labels and graph data to a custom chart control,
 * which sends back a hideLoading event; onGetControl builds the dynamic filter on demand from its
 * key.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.ai.ids.core.enumtype.FilterItemBizTypeEnum;
import kd.ai.ids.core.enumtype.TimeTypeEnum;
import kd.ai.ids.core.query.label.LabelItem;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.plugin.control.IdsFilterItemEdit;
import kd.ai.ids.plugin.tool.ControlTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * <b>类功能描述：</b>产品销售情况分析（缺省表单）-表单插件<br>
 *
 */
public class MaterialSaleAnaFormPlugin extends BaseFormPlugin {
    // 缓存及控件key常量
    private final static String KEY_CUSTOM_CONTROL_AP_SANKEY = "customcontrolapsankey";// chartKey
    /**
     * Chart type string sent to the custom control in the data map, next to the container id.
     */
    private final static String CHART_TYPE_KEY = "sale_analysic_samKey";
    private final static String KEY_COMBO_SCHEME = "comboscheme";
    private final static String KEY_MUL_COMBO_F_DIM1_LEVEL = "mulcombofdim1level";
    private final static String KEY_COMBO_F_TIME_TYPE = "comboftimetype";
    private final static String EVENT_NAME_HIDE_LOADING = "hideLoading";

    // 存放方案number到单个方案jo的map
    private final static String KEY_NUMBER_SCHEME_JO_MAP = "number_schemejo_map";
    /**
     * Cache key for the number of the first scheme whose idNameList is non-empty; reset restores
     * this scheme.
     */
    private final static String KEY_DEFAULT_SCHEME_NUMBER = "defaultSchemeNumber";
    // dim2level
    private final static String KEY_DIM2LEVEL = "dim2level";
    private final static String KEY_BTN_OK = "btnok";
    private final static String KEY_BTN_RESET = "btnreset";
    // label汇总维度名称
    private final static String KEY_LABEL_DIM_VALUE = "labelapdim%svalue";
    private final static String KEY_LABEL_DIM_VALUE_UNIT = "labelapdim%svalueunit";
    private final static String KEY_LABEL_DIM_PERCENT = "labelapdim%spercent";
    private final static String KEY_LABEL_DIM2LEVEL = "labelapdim2level";
    private final static String KEY_LABEL_DIM3LEVEL = "labelapdim3level";
    private final static String KEY_LABEL_DIM4LEVEL = "labelapdim4level";
    private final static String KEY_LABEL_ORG = "labelaporg";
    private final static String KEY_FLEX_PANEL_AP9 = "flexpanelap9";
    /**
     * Prefix of the dynamic filter key, built as prefix + "_" + dimension id. For id "x" the field
     * is predimenttype_x, and its panel and label are predimenttype_x_panel and
     * predimenttype_x_label.
     */
    private final static String KEY_MULBD_PREFIX = "predimenttype";
    /**
     * Cache key for the dimension id of the filter control last placed or queried, so
     * initDim2level knows which controls to delete.
     */
    private final static String KEY_OLD_DIM2LEVEL = "olddim2level";

    /**
     * A key with no matching Label control is silently ignored.
     */
    @Override
    public void setLabelText(String key, String text) {
        Label label = (Label)this.getView().getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * 获取子服务id
     * 
     * @return 子服务id
     */
    private String getSubServiceId() {
        return this.getCache().get("subServiceId");
    }

    /**
     * Returns the cached {id, name} object of the current second dimension, or null if none was
     * cached; only initDim2level checks for null, so other callers need a scheme to have been
     * loaded.
     */
    private JSONObject getFdim2level() {
        return this.getCache().getAsObject(KEY_DIM2LEVEL);
    }

    private String getOldDim2level() {
        return this.getCache().get(KEY_OLD_DIM2LEVEL);
    }

    private String getDefaultSchemeNumber() {
        return this.getCache().get(KEY_DEFAULT_SCHEME_NUMBER);
    }

    /**
     * Parses the cached number-to-scheme JSON and returns the entry for the number, or null when
     * no scheme has that number.
     */
    private JSONObject getSchemeJoByNumber(String fschemeNumber) {
        JSONObject numberSchemeJoMapJo = this.getCache().getAsObject(KEY_NUMBER_SCHEME_JO_MAP);
        return numberSchemeJoMapJo.getJSONObject(fschemeNumber);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are routed to click.
        this.addClickListeners(new String[] {KEY_BTN_OK, KEY_BTN_RESET});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();// 获取事件控件
        String evtKey = ctl.getKey();// 获取事件控件Key
        super.click(evt);
        // OK queries with the current selections; reset first restores the defaults and then
        // queries; any other key does nothing.
        switch (evtKey) {
            case KEY_BTN_OK:
                this.loadChartData();
                break;
            case KEY_BTN_RESET:
                this.resetQueryCondition();
                this.loadChartData();
                break;
        }
    }

    /**
     * 重置查询条件
     */
    private void resetQueryCondition() {
        String fschemeNumber = this.getDefaultSchemeNumber();// 方案
        getModel().setValue(KEY_COMBO_SCHEME, fschemeNumber);
        getModel().setValue(KEY_MUL_COMBO_F_DIM1_LEVEL, null);// G1
        // Clears the cached option list and selection of the current dimension's filter, so the
        // following query sees no leftover picks.
        String dim2level = this.getFdim2level().getString("id");
        this.resetDim2levelCombo(dim2level);
        // Puts the time period back to the last-month option that loadTimeTypeItemList also
        // selects by default.
        getModel().setValue(KEY_COMBO_F_TIME_TYPE, TimeTypeEnum.M1.getId());
    }

    /**
     * 属性变更事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        RequestContext rc = RequestContext.get();
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_SCHEME)) {
            // The outgoing dimension id is saved as the old one, so that initDim2level deletes its
            // controls before inserting the new scheme's control.
            String oldDim2level = this.getFdim2level().getString("id");
            this.getCache().put(KEY_OLD_DIM2LEVEL, oldDim2level);
            this.resetDim2levelCombo(oldDim2level);// 清空dim2level值
            getModel().setValue(KEY_MUL_COMBO_F_DIM1_LEVEL, null);// 清空G1选中值
            // A null new value becomes "", which is then looked up in the scheme map. No scheme is
            // stored under that key, so schemeJo is null and the rest is skipped.
            String fschemeNumber = (changeData[0].getNewValue() != null) ? (changeData[0].getNewValue().toString()) : ("");
            JSONObject schemeJo = this.getSchemeJoByNumber(fschemeNumber);
            if (schemeJo == null) {
                return;
            }
            // idNameList needs at least four entries. Entry 0 is the first dimension: its id
            // selects the first-dimension list and its name fills the org label. Entry 1 becomes
            // the new second dimension, and entries 2 and 3 only supply label names.
            JSONArray idNameList = schemeJo.getJSONArray("idNameList");
            String fdim1levelType = idNameList.getJSONObject(0).getString("id");
            String fdim1levelName = idNameList.getJSONObject(0).getString("name");
            String fdim2levelName = idNameList.getJSONObject(1).getString("name");
            // 设置默认dim2level
            this.getCache().put(KEY_DIM2LEVEL, idNameList.getJSONObject(1).toJSONString());
            // 设置对应的label
            this.setLabelText(KEY_LABEL_DIM2LEVEL, fdim2levelName);
            this.setLabelText(KEY_LABEL_DIM3LEVEL, idNameList.getJSONObject(2).getString("name"));
            this.setLabelText(KEY_LABEL_DIM4LEVEL, idNameList.getJSONObject(3).getString("name"));
            this.setLabelText(KEY_LABEL_ORG, fdim1levelName);
            // Must come after both cache writes above, because initDim2level reads the old id and
            // the new dimension from the cache.
            this.initDim2level();
            // 加载对应的数据
            this.loadDim1levelList(rc, fschemeNumber, fdim1levelType);
        }
    }

    /**
     * 重置dim2level过滤项
     *
     * @param oldDim2level 旧的dim2level
     */
    private void resetDim2levelCombo(String oldDim2level) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The filter keeps its option list and selection in the page cache under "ListData_" and
        // "SelectedList_" plus the dimension id; both are dropped here.
        this.getCache().remove("ListData_" + oldDim2level);
        this.getCache().remove("SelectedList_" + oldDim2level);
        clientViewProxy.setFieldProperty(KEY_MULBD_PREFIX + "_" + oldDim2level, "v");
    }

    /**
     * 初始化dim2level
     */
    private void initDim2level() {
        Container panel = (Container)this.getControl(KEY_FLEX_PANEL_AP9);
        String oldDim2level = this.getOldDim2level();
        // 删除老的控件
        String[] deleteControls = Collections.singletonList(oldDim2level).stream().flatMap(s -> {
            String key1 = KEY_MULBD_PREFIX + "_" + s;
            return Stream.of(key1 + "_panel", key1 + "_label", key1);
        }).toArray(String[]::new);
        panel.deleteControls(deleteControls);
        // 获取新的dim2level
        String dim2level = "";
        String dim2levelName = "";
        JSONObject dim2levelJo = this.getFdim2level();
        if (dim2levelJo != null) {
            dim2level = dim2levelJo.getString("id");
            dim2levelName = dim2levelJo.getString("name");
        }
        String key = KEY_MULBD_PREFIX + "_" + dim2level;
        Map<String, Object> control = ControlTools.createMulBaseDataControl(key, String.format("%s", dim2levelName),
            ResManager.loadKDString("销售额TOP10", "MaterialSaleAnaFormPlugin_0", "ai-ids-plugin"), "h");
        // Inserted at index 0 so the filter comes first in the panel; a later getControl on this
        // key is resolved by onGetControl.
        panel.insertControls(0, Collections.singletonList(control));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Filled first so the time-type value is already set when the scheme load below calls
        // loadChartData.
        this.loadTimeTypeItemList();// F 时间
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        // Cached before any query, because every service call reads the sub-service id from the
        // cache.
        this.getCache().put("subServiceId", subServiceId);// 缓存子服务id

        this.loadMaterailSaleSchemeList(rc);
        // Runs after the scheme load so it picks up the cached default dimension. loadChartData
        // has already stored the same id as old, so the delete targets the key that is then
        // reinserted.
        this.initDim2level();
    }

    /**
     * 加载产品销售分析方案列表数据
     *
     * @param rc 请求上下文
     */
    private void loadMaterailSaleSchemeList(RequestContext rc) {
        JSONArray dataJa =
            materialSaleAnaService().getMaterialSaleSchemeList(rc.getOrgId(), getSubServiceId());
        // An empty result leaves the combo, caches and chart untouched, and no default scheme
        // number is cached.
        if (dataJa == null || dataJa.isEmpty()) {
            return;
        }
        String defaultSchemeNumber = "";
        JSONObject dim1levelIdNameJo = new JSONObject();
        JSONObject dim2levelIdNameJo = new JSONObject();
        ComboEdit comboEdit = (ComboEdit)this.getControl(KEY_COMBO_SCHEME);
        int len = dataJa.size();
        List<ComboItem> data = new ArrayList<>(len);
        Map<String, JSONObject> numberSchemeJoMap = new HashMap<>(10);
        for (int i = 0; i < len; i++) { // 遍历
            JSONObject jo = dataJa.getJSONObject(i);
            String fnumber = jo.getString("fnumber");// 方案number
            numberSchemeJoMap.put(fnumber, jo);
            JSONArray idNameList = jo.getJSONArray("idNameList");
            LocaleString comboItemText = new LocaleString(jo.getString("fname"));// 方案名称
            ComboItem comboItem = new ComboItem(comboItemText, fnumber);
            data.add(comboItem);
            // The default is the first scheme with a non-empty idNameList. For schemes A (no
            // list), B and C the default is B, while A still shows in the combo. Entries 0 and 1
            // are read, so the list needs two entries.
            if (StringUtils.isEmpty(defaultSchemeNumber) && (idNameList != null) && (idNameList.size() > 0)) {
                defaultSchemeNumber = fnumber;
                this.getCache().put(KEY_DEFAULT_SCHEME_NUMBER, defaultSchemeNumber);
                dim1levelIdNameJo = idNameList.getJSONObject(0);
                dim2levelIdNameJo = idNameList.getJSONObject(1);
            }
        }
        comboEdit.setComboItems(data);
        // Stored as JSON text and parsed back by getSchemeJoByNumber; if two schemes share a
        // number, the later one wins in the map but both stay in the combo.
        this.getCache().put(KEY_NUMBER_SCHEME_JO_MAP, JSON.toJSONString(numberSchemeJoMap));
        if (StringUtils.isNotEmpty(defaultSchemeNumber)) { // 有需要默认的
            // The dimension is cached before loadChartData, which reads it to find the filter
            // control.
            this.getModel().setValue(KEY_COMBO_SCHEME, defaultSchemeNumber);
            String fdim1levelType = dim1levelIdNameJo.getString("id");
            this.getCache().put(KEY_DIM2LEVEL, dim2levelIdNameJo.toJSONString());// 设置默认dim2level
            this.loadDim1levelList(rc, defaultSchemeNumber, fdim1levelType);// 加载对应的数据
            this.loadChartData();
        }
    }

    // 加载G1数据
    private void loadDim1levelList(RequestContext rc, String fschemeNumber, String fdim1levelType) {
        JSONArray dataJa = materialSaleAnaService().getDim1levelList(rc.getOrgId(), this.getSubServiceId(),
            fschemeNumber, fdim1levelType);
        // An empty result keeps whatever items the combo already held, including those of a
        // previous scheme.
        if (dataJa == null || dataJa.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl(KEY_MUL_COMBO_F_DIM1_LEVEL);
        int len = dataJa.size();
        List<ComboItem> data = new ArrayList<>(len);
        for (int i = 0; i < len; i++) { // 遍历
            JSONObject jo = dataJa.getJSONObject(i);
            String fnumber = jo.getString("number");// G1 number
            LocaleString comboItemText = new LocaleString(jo.getString("name"));
            ComboItem comboItem = new ComboItem(comboItemText, fnumber);
            data.add(comboItem);
        }
        comboEdit.setComboItems(data);
    }

    /**
     * 加载图表数据
     */
    private void loadChartData() {
        // 先检查dim2level选择的产品是否大于10个
        String dim2level = this.getFdim2level().getString("id");
        // The queried dimension becomes the old one, so the next scheme change removes this
        // control.
        this.getCache().put(KEY_OLD_DIM2LEVEL, dim2level);// 设置下old值
        String fieldKey = KEY_MULBD_PREFIX + "_" + dim2level;
        // For a dynamic key the control comes from onGetControl, which builds an
        // IdsFilterItemEdit.
        IdsFilterItemEdit edit = (IdsFilterItemEdit)this.getControl(fieldKey);
        List<String> fdim2levelList = edit.getSelectedNumberList();
        // Eleven selections show the tip and return before any loading mask or query; ten are
        // allowed.
        if (fdim2levelList != null && fdim2levelList.size() > 10) {
            JSONObject fdim2levelJo = this.getFdim2level();
            this.getView().showTipNotification(String.format(
                ResManager.loadKDString("%s：最多支持选择10个", "MaterialSaleAnaFormPlugin_1", "ai-ids-plugin"), fdim2levelJo.getString(
                    "name")));
            return;
        }

        // The mask is removed in customEvent when the chart reports hideLoading.
        this.getView().showLoading(null, 2000);
        RequestContext rc = RequestContext.get();
        String subServiceId = this.getSubServiceId();//子服务id
        String schemeNumber = (String)getModel().getValue(KEY_COMBO_SCHEME);
        String ftimetype = (String)getModel().getValue(KEY_COMBO_F_TIME_TYPE);// 时间类型
        String fdiim1levelNumbers = (String)getModel().getValue(KEY_MUL_COMBO_F_DIM1_LEVEL);// G1
        List<String> fdim1levelList = null;
        if (StringUtils.isNotEmpty(fdiim1levelNumbers)) {
            // The multi-combo value is one comma-joined string. StringUtils.split drops empty
            // tokens, so ",01,,02," becomes [01, 02]; an empty value leaves the list null, meaning
            // no first-dimension filter.
            fdim1levelList = Arrays.asList(StringUtils.split(fdiim1levelNumbers, ','));
        }
        JSONObject dataJo = materialSaleAnaService().getMaterialSaleAnaData(rc.getOrgId(), subServiceId,
            schemeNumber, ftimetype, fdim1levelList, fdim2levelList);
        // 汇总维度
        JSONArray summaryData = dataJo.getJSONArray("summaryData");
        // Labels beyond the number of summary entries keep their previous text.
        if (summaryData != null && summaryData.size() > 0) {
            for (int i = 0; i < summaryData.size(); i++) {
                JSONObject summaryItem = summaryData.getJSONObject(i);
                this.setLabelText(String.format(KEY_LABEL_DIM_VALUE, i + 2), summaryItem.getString("fdimvalueFormat"));
                this.setLabelText(String.format(KEY_LABEL_DIM_VALUE_UNIT, i + 2), summaryItem.getString("funit"));
                this.setLabelText(String.format(KEY_LABEL_DIM_PERCENT, i + 2), summaryItem.getString("fdimpercent"));
            }
        }
        // 图表数据
        JSONObject graphData = dataJo.getJSONObject("graphData");
        if (graphData == null) {
            return;
        }

        CustomControl customControl = (CustomControl)this.getControl(KEY_CUSTOM_CONTROL_AP_SANKEY);//要渲染的图表
        Map<String, Object> map = new HashMap<>();
        // Same key as the control, so the chart draws into this control's container.
        map.put("containerId", KEY_CUSTOM_CONTROL_AP_SANKEY); //画布id（和画布名字一致）
        map.put("chartType", CHART_TYPE_KEY);
        map.put("data", graphData);
        customControl.setData(map);
    }

    // 加载时间数据
    private void loadTimeTypeItemList() {
        String start1Date = DateFormatUtils.format(KDDateUtils.getTheMonthStart(-1), "MM-dd");// 上个月开始时间
        String start6Date = DateFormatUtils.format(KDDateUtils.getTheMonthStart(-6), "MM-dd");// 前6月开始时间
        // Both combo items share this end date and differ only in their start date. Each is shown
        // as "name(MM-dd~MM-dd)".
        String endDate = DateFormatUtils.format(KDDateUtils.addDays(KDDateUtils.getTheMonthEnd(-1), -1), "MM-dd");// 结束时间
        // 获取下拉的combo控件，然后设置对应的下拉item值
        ComboEdit comboEdit = (ComboEdit)this.getControl(KEY_COMBO_F_TIME_TYPE);
        List<ComboItem> itemList = new ArrayList<>(2);
        // 上月
        ComboItem month1Item =
            new ComboItem(new LocaleString(String.format("%s(%s~%s)", TimeTypeEnum.M1.getName(), start1Date, endDate)),
                TimeTypeEnum.M1.getId());
        itemList.add(month1Item);
        // 前6个月
        ComboItem month6Item =
            new ComboItem(new LocaleString(String.format("%s(%s~%s)", TimeTypeEnum.M6.getName(), start6Date, endDate)),
                TimeTypeEnum.M6.getId());
        itemList.add(month6Item);
        comboEdit.setComboItems(itemList);
        this.getModel().setValue(KEY_COMBO_F_TIME_TYPE, TimeTypeEnum.M1.getId());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        // Only the hideLoading event from the chart control is handled; others are ignored.
        if (KEY_CUSTOM_CONTROL_AP_SANKEY.equals(controlKey) && EVENT_NAME_HIDE_LOADING.equals(eventName)) {
            this.getView().hideLoading();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys the form could not resolve to a control are handled below.
        if (e.getControl() != null) { //key->control均转换完毕
            return;
        }
        //key->control未转换完毕，特殊处理
        String key = e.getKey();
        //根据切割规则获取label唯一标识
        String[] keySplit = key.split("_");
        // The id is the second "_" segment, so "predimenttype_x" gives "x". Any key with the
        // prefix and at least two segments is answered with a filter edit.
        if (keySplit.length > 1 && KEY_MULBD_PREFIX.equals(keySplit[0])) {
            String labelId = keySplit[1];
            IdsFilterItemEdit edit = new IdsFilterItemEdit();
            edit.setKey(key);
            edit.setView(this.getView());
            LabelItem item = new LabelItem();
            item.setId(labelId);
            JSONObject fdim2level = this.getFdim2level();
            // The name and dimension type come from the cached dimension, not from the key.
            item.setName(fdim2level.getString("name"));
            edit.setLabel(item);
            edit.setSubServiceId(this.getSubServiceId());
            edit.setMultiSelect(true);//默认多选
            edit.setBizType(FilterItemBizTypeEnum.MATERIAL_SALE.getId());//过滤项业务标识
            String fschemeNumber = (String)getModel().getValue(KEY_COMBO_SCHEME);
            edit.setFschemeNumber(fschemeNumber);
            edit.setFdimtype(fdim2level.getString("id"));
            // Parsed the same way as in loadChartData, so the filter options follow the current
            // first-dimension picks.
            String fdiim1levelNumbers = (String)getModel().getValue(KEY_MUL_COMBO_F_DIM1_LEVEL);// G1
            List<String> fdim1levelList = null;
            if (StringUtils.isNotEmpty(fdiim1levelNumbers)) {
                fdim1levelList = Arrays.asList(StringUtils.split(fdiim1levelNumbers, ','));
            }
            edit.setFdim1levelList(fdim1levelList);//G1选中列表
            // The edit gets the same page cache that resetDim2levelCombo clears the ListData_ and
            // SelectedList_ keys from.
            edit.setPageCache(this.getCache());//页面缓存
            e.setControl(edit);
        }
    }
}
