/*
 * Runs a sales-contribution analysis form that draws a circle-pack chart in a custom control.
 * After new data is created, it fills the time-range combo and resolves and caches the sub-service
 * id for the current org and tenant. It then fills the scheme combo and charts the first scheme
 * whose idNameList is non-empty. OK reloads the chart with the selected scheme and time type.
 * Reset first restores the default scheme and the one-month range, then reloads. Each load shows a
 * spinner that is hidden when the chart control sends a hideLoading custom event.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.enumtype.TimeTypeEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @description：产品销售贡献分析-前台表单插件类
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SaleContributeAnaFormPlugin extends BaseFormPlugin {
    // This single key names the control to fetch, is sent as the chart's containerId, and is
    // matched in customEvent.
    private static final String KEY_CUSTOM_CONTROL_AP_CIRCLE = "ids_sale_circle_pack";

    private static final String CHART_TYPE_KEY = "saleContribute_circlePack";
    private static final String KEY_COMBO_SCHEME = "comboscheme";
    private static final String KEY_COMBO_F_TIME_TYPE = "comboftimetype";

    private static final String EVENT_NAME_HIDE_LOADING = "hideLoading";
    // Cache key for the map from scheme number to scheme JSON, written as JSON text while the
    // scheme combo is filled.
    private static final String KEY_NUMBER_SCHEME_JO_MAP = "number_schemejo_map";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_RESET = "btnreset";
    // Cache key for the default scheme number, which is written only when some scheme has a
    // non-empty idNameList.
    private static final String KEY_DEFAULT_SCHEME_NUMBER = "defaultSchemeNumber";
    @Override
    public void setLabelText(String key, String text) {
        // When no Label exists under the key, the call does nothing.
        Label label = this.getView().getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    private String getDefaultSchemeNumber() {
        return this.getCache().get(KEY_DEFAULT_SCHEME_NUMBER);
    }
    private String getSubServiceId() {
        return this.getCache().get("subServiceId");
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

        addClickListeners(KEY_BTN_OK,KEY_BTN_RESET);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();
        super.click(evt);
        // Only the two buttons registered in registerListener are handled, and any other key is
        // ignored.
        switch (evtKey) {
            case KEY_BTN_OK:
                this.loadChartData();
                break;
            case KEY_BTN_RESET:
                // The reset must come first, because loadChartData reads the scheme and time type
                // from the model.
                this.resetQueryCondition();
                this.loadChartData();
                break;
            default:
                break;
        }
    }

    private void resetQueryCondition() {
        String fschemeNumber = this.getDefaultSchemeNumber();
        this.getModel().setValue(KEY_COMBO_SCHEME,fschemeNumber);
        this.getModel().setValue(KEY_COMBO_F_TIME_TYPE,TimeTypeEnum.M1.getId());
    }

    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化时间类型下拉列表
        this.loadTimeTypeItemList();

        // By this point the time combo already holds M1, which the first chart load, triggered
        // from the scheme list, depends on.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.tenantService().getTenantDTO(rc.getOrgId(),rc.getTenantId(),rc.getAccountId());
        String salesForecastAppId = this.dataAppService().getSalesForecastAppIdByPlatformCode();
        // The sub-service id depends on the org, the resolved tenant and the sales-forecast app
        // id. It is cached because later button clicks read it back through getSubServiceId.
        String subServiceId = this.dataAppService().getSubServiceId(rc.getOrgId(),tenantDTO.getTenantId(),salesForecastAppId);
        this.getCache().put("subServiceId",subServiceId);

        // 加载查询方案下拉列表
        this.loadSaleContributeSchemeList(rc);

    }

    private void loadSaleContributeSchemeList(RequestContext rc) {
        // When the service returns nothing, the scheme combo stays empty and no chart is loaded.
        JSONArray dataJa = this.materialSaleAnaService().getSaleContributeSchemeList(rc.getOrgId(),this.getSubServiceId());
        if(null == dataJa || dataJa.isEmpty()){
            return;
        }

        String defaultSchemeNumber = "";
        ComboEdit comboEdit = this.getControl(KEY_COMBO_SCHEME);
        int len = dataJa.size();
        List<ComboItem> data = new ArrayList<>(len);
        // The map is keyed by fnumber, so a repeated number keeps only its last scheme in the map
        // while the combo shows both items.
        Map<String, JSONObject> numberSchemeJoMap = new HashMap<>(10);
        for (int i = 0; i < len; i++) {
            JSONObject jo = dataJa.getJSONObject(i);
            String fnumber = jo.getString("fnumber");
            numberSchemeJoMap.put(fnumber,jo);
            JSONArray idNameList = jo.getJSONArray("idNameList");
            LocaleString comboItemText = new LocaleString(jo.getString("fname"));
            ComboItem comboItem = new ComboItem(comboItemText, fnumber);
            data.add(comboItem);

            // The first scheme with entries wins. For example, with A (no idNameList), B (two
            // entries) and C (one entry), B becomes the default.
            if(StringUtils.isEmpty(defaultSchemeNumber) && null != idNameList && idNameList.size() > 0){
                defaultSchemeNumber = fnumber;
                this.getCache().put(KEY_DEFAULT_SCHEME_NUMBER,defaultSchemeNumber);
            }
        }
        comboEdit.setComboItems(data);
        this.getCache().put(KEY_NUMBER_SCHEME_JO_MAP,JSON.toJSONString(numberSchemeJoMap));
        // The chart loads automatically only when a default scheme was found.
        if(StringUtils.isNotEmpty(defaultSchemeNumber)){
            this.getModel().setValue(KEY_COMBO_SCHEME,defaultSchemeNumber);
            this.loadChartData();
        }
    }

    private void loadChartData() {
        // The spinner is cleared by customEvent once the chart control reports hideLoading.
        this.getView().showLoading(null,2000);
        RequestContext rc = RequestContext.get();
        String subServiceId = this.getSubServiceId();
        String schemeNumber = (String) this.getModel().getValue(KEY_COMBO_SCHEME);
        String ftimetype = (String) this.getModel().getValue(KEY_COMBO_F_TIME_TYPE);

        JSONObject dataJo = this.materialSaleAnaService().getSaleContributeAna(rc.getOrgId(),subServiceId,schemeNumber,ftimetype);


        JSONObject graphData = dataJo.getJSONObject("graphData");
        // Without graphData, the method returns before touching the control, so the previous chart
        // stays.
        if(graphData == null){
            return;
        }

        // The payload tells the front-end control its container, its chart kind and the graph data
        // to draw.
        HashMap<String, Object> custMap = new HashMap<>();
        custMap.put("containerId", KEY_CUSTOM_CONTROL_AP_CIRCLE);
        custMap.put("chartType", CHART_TYPE_KEY);
        custMap.put("data", graphData);
        CustomControl customControl = this.getControl(KEY_CUSTOM_CONTROL_AP_CIRCLE);
        customControl.setData(custMap);
    }

    private void loadTimeTypeItemList() {
        // The labels show only month and day. Both options share one end date, one day before
        // KDDateUtils.getTheMonthEnd(-1).
        String start1Date = DateFormatUtils.format(KDDateUtils.getTheMonthStart(-1), "MM-dd");
        String start6Date = DateFormatUtils.format(KDDateUtils.getTheMonthStart(-6), "MM-dd");
        String endDate = DateFormatUtils.format(KDDateUtils.addDays(KDDateUtils.getTheMonthEnd(-1), -1), "MM-dd");
        ComboEdit comboEdit = this.getControl(KEY_COMBO_F_TIME_TYPE);
        List<ComboItem> itemList = new ArrayList<>(2);

        // The item text follows the pattern "name(start~end)", and the item value is the enum id
        // that loadChartData sends to the service.
        ComboItem month1Item = new ComboItem(new LocaleString(String.format("%s(%s~%s)",TimeTypeEnum.M1.getName(),start1Date,endDate)), TimeTypeEnum.M1.getId());
        itemList.add(month1Item);

        ComboItem month6Item = new ComboItem(new LocaleString(String.format("%s(%s~%s)",TimeTypeEnum.M6.getName(),start6Date,endDate)), TimeTypeEnum.M6.getId());
        itemList.add(month6Item);

        comboEdit.setComboItems(itemList);
        // M1 is preselected, so a time type is set before any chart request.
        this.getModel().setValue(KEY_COMBO_F_TIME_TYPE,TimeTypeEnum.M1.getId());

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        // Only the hideLoading event from the circle-pack control is acted on.
        if(KEY_CUSTOM_CONTROL_AP_CIRCLE.equals(controlKey) && EVENT_NAME_HIDE_LOADING.equals(eventName)){
            this.getView().hideLoading();
        }
    }
}
