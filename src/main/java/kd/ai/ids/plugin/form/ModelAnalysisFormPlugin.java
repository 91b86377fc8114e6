/*
 * Runs a sales-forecast model analysis page. Before the page opens, it checks that the tenant's
 * sales-forecast app is online. It then lists the online forecast schemes, builds one filter
 * control per dimension label of the chosen scheme, and shows a yearly trend chart, a recent trend
 * chart and a recent trend detail grid. Page state (current scheme, time granularity, value type,
 * queries and fetched data) goes through ctx, which is built over the page cache, plus the
 * page-cache keys defined below. loadChartData builds a FilterItemQuery from ctx and the filter
 * controls, then fetches the three data sets on background threads. Client callbacks poll for the
 * results and render each set once it is present. Clicking a chart point or bar opens a detail
 * list for that period.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.enumtype.FilterItemBizTypeEnum;
import kd.ai.ids.core.query.data.FilterItemDTO;
import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.label.LabelItem;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.control.IdsFilterItemEdit;
import kd.ai.ids.plugin.tool.ControlTools;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * The plugin keeps no per-page values in its own fields except ctx and the chart helper.
 * Everything else is read from and written to the page cache, either directly or through ctx.
 * After each background write the loaders call saveChanges, so later events can read the values
 * back.
 */
public class ModelAnalysisFormPlugin extends BaseFormPlugin implements BeforeBindDataListener {

	/**
	 * 预测方案选择
	 */
	public static final String KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP = "modSchemeSelectMap_";
	/**
	 * 查询年度趋势图
	 */
	public static final String KEY_LOAD_ANA_YEAR_TREND = "LoadAnaYearTrend";
	/**
	 * 查询最近趋势
	 */
	public static final String KEY_LOAD_ANA_LAST_TREND = "LoadAnaLastTrend";
	/**
	 * 查询最近趋势详细数据
	 */
	public static final String KEY_LOAD_ANA_LAST_TREND_DETAIL = "LoadAnaLastTrendDetail";
	/**
	 * 错误数据
	 */
	public static final String KEY_ERROR_DATA = "error";
	/**
	 * 检查并隐藏加载动画
	 */
	public static final String KEY_CHECK_AND_HIDE_LOADING = "CheckAndHideLoading";

	/**
	 * 预测维度类型最后一个标签ID
	 */
	public static final String KEY_PREDIMENTTYPE_LAST_LABEL_ID = "predimenttype_last_label_id";
	/**
	 * 预测维度类型所有标签ID
	 */
	public static final String KEY_PREDIMENTTYPE_ALL_LABEL_ID = "predimenttype_all_label_id";
	/**
	 * 维度类型标签名称，为了快速取值放入缓存
	 */
	public static final String KEY_PREDIMENTTYPE_LABEL_NAME = "predimenttype_label_name_";

	/**
	 * 最近趋势-图1
	 */
	public static final String KEY_LAST_TREND_GRAPH1 = "lasttrendgraph1";

	/**
	 * 关闭弹窗按钮事件ID
	 */
	private static final String KEY_BTN_UN_ONLINE_OK = "btnunonlineok";

	/**
	 * 筛选项按钮
	 */
	private static final String KEY_BTN_REFRESH = "btnrefresh";
	/**
	 * 重置按钮
	 */
	private static final String KEY_BTN_RESET = "btnreset";
	/**
	 * 预测模型说明按钮
	 */
	private static final String KEY_BTN_PREDICT_MODEL_EXPLAIN = "btnmodelexplain";

	/**
	 * 预测方案选择
	 */
	private static final String KEY_COMBO_MODSCHEME_SELECT = "combomodschemeselect";
	/**
	 * 组织维度
	 */
	private static final String KEY_LABEL_ORG_DIM = "labelorgdim";
	/**
	 * 商品维度
	 */
	private static final String KEY_LABEL_PRODUCT_DIM = "labelproductdim";
	/**
	 * 预测周期
	 */
	private static final String KEY_LABEL_PREDICT_PERIOD = "labelpredictperiod";
	/**
	 * 预测长度
	 */
	private static final String KEY_LABEL_PREDICT_LENGTH = "labelpredictlength";
	/**
	 * 预测值
	 */
	private static final String KEY_LABEL_PREDICT_VALUE = "labelpredictvalue";

	/**
	 * 预测筛选项BaseDataControl前缀
	 */
	private static final String KEY_MULBD_PREFIX = "predimenttype";
	private static final String KEY_COMBO_FPREVALUETYPE = "combofprevaluetype";
	private static final String KEY_POINTLINE_CHART_YEAR_TREND = "pointlinechartyeartrend";
	/**
	 * This key is registered as a click listener. click casts the event to ChartClickEvent for it,
	 * and clearChartData casts the control to Chart.
	 */
	private static final String KEY_CUSTOME_CHART_LAST_TREND = "customchartlasttrend";
	private static final String KEY_LABEL_PREDICT_DETAIL_TITLE = "labelpredictdetailtitle";

	private static final String KEY_FORMID_IDS_PREDICT_MODEL_EXPLAIN = "ids_predict_model_explain";

	/**
	 * This custom-param name is used in two directions. afterCreateNewData reads an incoming
	 * serialized query under it, and the chart click handlers pass the current query under it to
	 * the detail list form.
	 */
	private static final String KEY_FILTER_ITEM_QUERY = "filterItemQuery";

	/**
	 * 年度趋势图标题
	 */
	private static final String KEY_LABEL_YEAR_TREND_TITLE = "labelapyeartrendtitle";

	/**
	 * 最近趋势图标题
	 */
	private static final String KEY_LABEL_LAST_TREND_TITLE = "labelaplasttrendtitle";

	/**
	 * 最近趋势数据列表标题
	 */
	private static final String KEY_LABEL_LAST_TREND_LIST_TITLE = "labelaplasttrendlisttitle";

	/**
	 * 最近趋势按钮-图表
	 */
	private static final String KEY_VECTOR_LAST_TREND_GRAPH = "vectoraplasttrendgraph";

	/**
	 * 最近趋势按钮
	 */
	private static final String KEY_VECTOR_LAST_TREND_LIST = "vectoraplasttrendlist";
	/**
	 * 最近趋势详细数据
	 */
	private static final String KEY_ENTRY_ENTITY_LAST_TREND = "lasttrendentryentity";

	/**
	 * This delegate fills the yearly point-line chart from the fetched JSON and the current query.
	 */
	private final ModelAnalysisChart modelAnalysisChart = new ModelAnalysisChart();
	/**
	 * ctx stays null until initialize runs, so every handler below depends on initialize having
	 * been called first.
	 */
	private ModelAnalysisContext ctx = null;


	/**
	 * 插件初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		// The context is bound to this page's cache. It must exist before registerListener, the
		// data events and the callbacks touch ctx.
		ctx = new ModelAnalysisContext(getCache());
	}

	/**
	 * 注册事件
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册事件监听
		this.addClickListeners(KEY_BTN_REFRESH, KEY_BTN_RESET, KEY_BTN_PREDICT_MODEL_EXPLAIN,
				KEY_CUSTOME_CHART_LAST_TREND, KEY_VECTOR_LAST_TREND_LIST, KEY_VECTOR_LAST_TREND_GRAPH);
	}

	/**
	 * 点击事件
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctl = (Control) evt.getSource();
		String evtKey = ctl.getKey();
		// The clicked point's name is an x-axis label with dots as separators. It is read
		// according to the scheme's time granularity. For fdate, "24.03.18" becomes "24-03-18",
		// parsed as yy-MM-dd to 2024-03-18, and used for both start and end. For fweek the label
		// is the week's first day, so "24.03.18" spans 2024-03-18 to 2024-03-24.
		if (evtKey.equals(KEY_CUSTOME_CHART_LAST_TREND)) {
			ChartClickEvent e = (ChartClickEvent) evt;

			String name = e.getName();
			if (StringUtils.isEmpty(name)) {
				return;
			}

			// The time type was stored by showCurrentModSelectAndFilterItem from the scheme's
			// fpretimetype. It decides which of the three branches below applies.
			String fpretimetype = ctx.getCurPreTimeType();

			Date startDate = null;
			Date endDate = null;

			if (StringUtils.equalsIgnoreCase("fdate", fpretimetype)) {
				name = name.replace('.', '-');
				String dateStr = name;
				startDate = DateUtils.parseDate(dateStr, "yy-MM-dd");
				endDate = startDate;
			} else if (StringUtils.equalsIgnoreCase("fweek", fpretimetype)) {
				name = name.replace('.', '-');
				String beginOfWeek = name;

				startDate = DateUtils.parseDate(beginOfWeek, "yy-MM-dd");
				endDate = org.apache.commons.lang3.time.DateUtils.addDays(startDate, 6);
			} else if (StringUtils.equalsIgnoreCase("fmonth", fpretimetype)) {
				name = name.replace('.', '-');
				// A month point has no day, so the first day is added only to make a parseable date
				// before taking month bounds; "24.03" gives "24-03-01", which spans
				// 2024-03-01 to 2024-03-31.
				String dateStr = name + "-01";
				startDate = DateUtils.beginOfMonth(dateStr);
				endDate = DateUtils.endOfMonth(dateStr);
			}

			// The clicked range is written into the current query as yyyy-MM-dd strings. The query
			// is then serialized as JSON, so the detail list form receives the active filters,
			// scheme and value type together with that range.
			FilterItemQuery filterItemQuery = ctx.getCurFilterItemQuery();
			filterItemQuery.setStartTime(DateFormatUtils.format(startDate, "yyyy-MM-dd"));
			filterItemQuery.setEndTime(DateFormatUtils.format(endDate, "yyyy-MM-dd"));

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ids_predict_detail_list");
			Map<String, Object> customParams = new HashMap<>();
			customParams.put(KEY_FILTER_ITEM_QUERY, JSON.toJSONString(filterItemQuery));
			showParameter.setCustomParams(customParams);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		} else {
			switch (evtKey) {
				case KEY_BTN_REFRESH:
					// isInit false resets the query to page 1. The dimension filters are rebuilt
					// from the controls' current selections, and this query does not become the
					// default.
					loadChartData(false, ctx.getCurFilterItemQuery());
					break;
				case KEY_BTN_RESET:
					// Reset first clears the control selections and restores the default query. It
					// then reloads with a fresh query marked as initial, so that query becomes the
					// new default.
					resetQueryCondition();
					loadChartData(true, null);
					break;
				case KEY_BTN_PREDICT_MODEL_EXPLAIN:
					showPredictModelExplain();
					break;
			}
		}
	}

	/**
	 * 触发自定义事件
	 *
	 * @param e
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		// This handles "barClick" from the recent-trend custom control. The event args are JSON
		// whose "fdate" field holds the bar's axis label in the same dotted form as a chart click.
		// It is turned into the same start/end range per time type.
		String controlKey = e.getKey();
		String eventName = e.getEventName();
		String args = e.getEventArgs();
		String fpretimetype = ctx.getCurPreTimeType();
		if (controlKey.equalsIgnoreCase(KEY_LAST_TREND_GRAPH1) && eventName.equalsIgnoreCase("barClick")) {
			JSONObject menuObj = JSON.parseObject(args);
			String name = menuObj.getString("fdate");

			Date startDate = null;
			Date endDate = null;
			if (StringUtils.equalsIgnoreCase("fdate", fpretimetype)) {
				name = name.replace('.', '-');
				String dateStr = name;
				startDate = DateUtils.parseDate(dateStr, "yy-MM-dd");
				endDate = startDate;
			} else if (StringUtils.equalsIgnoreCase("fweek", fpretimetype)) {
				name = name.replace('.', '-');
				String beginOfWeek = name;

				startDate = DateUtils.parseDate(beginOfWeek, "yy-MM-dd");
				endDate = org.apache.commons.lang3.time.DateUtils.addDays(startDate, 6);
			} else if (StringUtils.equalsIgnoreCase("fmonth", fpretimetype)) {
				name = name.replace('.', '-');
				// As in click, the first day is added only to make the month string parseable.
				String dateStr = name + "-01";
				startDate = DateUtils.beginOfMonth(dateStr);
				endDate = DateUtils.endOfMonth(dateStr);
			}

			FilterItemQuery filterItemQuery = ctx.getCurFilterItemQuery();
			filterItemQuery.setStartTime(DateFormatUtils.format(startDate, "yyyy-MM-dd"));
			filterItemQuery.setEndTime(DateFormatUtils.format(endDate, "yyyy-MM-dd"));

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ids_predict_detail_list");
			Map<String, Object> customParams = new HashMap<>();
			customParams.put(KEY_FILTER_ITEM_QUERY, JSON.toJSONString(filterItemQuery));
			showParameter.setCustomParams(customParams);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * This opens the model-explanation form as a modal, passing the current scheme's display
	 * names, the sub-service id and the model type id. If no scheme JSON is cached for the current
	 * model type, it returns without opening anything.
	 */
	private void showPredictModelExplain() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(KEY_FORMID_IDS_PREDICT_MODEL_EXPLAIN);
		Map<String, Object> customParams = new HashMap<>();

		String fmodeltypeid = ctx.getCurModelTypeId();
		String s = (String) this.getCache().get(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + fmodeltypeid);
		if (StringUtils.isEmpty(s)) {
			return;
		} else {
			JSONObject modSchemeSelectJo = JSON.parseObject(s);
			if (modSchemeSelectJo != null) {
				String fmodeltypeidName = modSchemeSelectJo.getString("fmodeltypeidFname");
				String orgDimName = modSchemeSelectJo.getString("fpredimentypeOrgFname");
				String productDimName = modSchemeSelectJo.getString("fpredimentypeProductFname");
				String predictPeriodName = modSchemeSelectJo.getString("fpretimetypeFname");
				String predictLengthName = modSchemeSelectJo.getString("ftn");
				String predictValueName = modSchemeSelectJo.getString("fprevaluetypeFname");
				customParams.put("fmodeltypeidName", fmodeltypeidName);
				customParams.put("orgDimName", orgDimName);
				customParams.put("productDimName", productDimName);
				customParams.put("predictPeriodName", predictPeriodName);
				customParams.put("predictLengthName", predictLengthName);
				customParams.put("predictValueName", predictValueName);
				customParams.put("subServiceId", ctx.getSubServiceId());
				customParams.put("fmodeltypeid", fmodeltypeid);
			}
		}

		showParameter.setCustomParams(customParams);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 重置按钮点击
	 */
	private void resetQueryCondition() {
		// Selections on every dimension control ever built are cleared first. The default query
		// stored by the last initial load then becomes the current query again, on page 1 with no
		// ordering and no filters.
		this.clearPredimentTypeFilterData();
		// 清除默认查询条件
		FilterItemQuery defaultFilterItemQuery = this.ctx.getDefaultFilterItemQuery();
		if (defaultFilterItemQuery != null) {
			defaultFilterItemQuery.setCurrent(1L);
			defaultFilterItemQuery.setOrderByExpr(null);
			defaultFilterItemQuery.setFilters(null);
		}
		this.ctx.setCurFilterItemQuery(defaultFilterItemQuery);
		// 恢复默认预测值类型
		if (defaultFilterItemQuery != null) {
			// The default query comes from loadChartData, which always sets a value-type DTO
			// before storing it. The combo is therefore set back to the value type of the last
			// initial load.
			this.getModel().setValue(KEY_COMBO_FPREVALUETYPE, defaultFilterItemQuery.getPrevaluetypeDTO().getId());
		}
	}

	private void clearPredimentTypeFilterData() {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

		// For each label id ever shown, this removes the two page-cache entries kept under the
		// ListData_ and SelectedList_ prefixes. It also empties the client-side value ("v") of
		// that label's field.
		@SuppressWarnings("unchecked") List<String> allLabelIdList = (List<String>) this.getCache().getAsList(KEY_PREDIMENTTYPE_ALL_LABEL_ID, String.class);
		for (String key : allLabelIdList) {
			this.getCache().remove("ListData_" + key);
			this.getCache().remove("SelectedList_" + key);
			clientViewProxy.setFieldProperty("predimenttype_" + key, "v", new Object[]{});
		}
	}

	/**
	 * This appends one FilterItemValuesDTO for a label. Its values are the selected numbers from
	 * the label's filter control, joined by commas, or "-1" when nothing is selected. For example,
	 * a selection of A01 and A02 gives "A01,A02". getControl on a dynamic key goes through
	 * onGetControl when the control is not already known.
	 */
	private void buildFilterItemValuesDTOList(List<FilterItemValuesDTO> filterItemValuesDTOList, String filterItemType) {
		String fieldKey = KEY_MULBD_PREFIX + "_" + filterItemType;
		IdsFilterItemEdit edit = (IdsFilterItemEdit) this.getControl(fieldKey);
		List<String> numberList = edit.getSelectedNumberList();
		FilterItemValuesDTO filterItem = new FilterItemValuesDTO();

		filterItem.setLabelId(filterItemType);
		String values = "-1";
		if (numberList != null && !numberList.isEmpty()) {
			values = String.join(",", numberList);
		}
		filterItem.setValues(values);
		filterItemValuesDTOList.add(filterItem);
	}

	/**
	 * 属性变化
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_MODSCHEME_SELECT)) {
			// Switching scheme clears the old selections and default query first. It then shows
			// the new scheme's labels and rebuilds its filter controls, and finally reloads as an
			// initial load so the new query becomes the default.
			String fmodeltypeid = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			resetQueryCondition();
			showCurrentModSelectAndFilterItem(fmodeltypeid);
			loadChartData(true, null);
		} else if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_FPREVALUETYPE)) {
			// Only ctx is updated here, with no reload. The new value type takes effect on the
			// next loadChartData, for example from the refresh button.
			String fprevaluetype = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			ctx.setCurPreValueType(fprevaluetype);
		}
	}

	/**
	 * 展示当前的预测方案
	 * @param modelTypeId
	 */
	private void showCurrentModSelectAndFilterItem(String modelTypeId) {
		// KEY 缓存预测方案选择。Map[fmodeltypeid,预测方案JSON对象]
		String s = (String) this.getCache().get(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId);
		// The scheme JSON comes from the cache filled by loadOnlineModelTypeList. If it is absent,
		// the labels and filter controls are left as they were.
		if (StringUtils.isEmpty(s)) {
			return;
		} else {
			JSONObject modSchemeSelectJo = JSON.parseObject(s);
			if (modSchemeSelectJo != null) {
				// 展示预测标签
				String orgDimName = modSchemeSelectJo.getString("fpredimentypeOrgFname");
				String productDimName = modSchemeSelectJo.getString("fpredimentypeProductFname");
				String fpretimetype = modSchemeSelectJo.getString("fpretimetype");
				String predictPeriodName = modSchemeSelectJo.getString("fpretimetypeFname");
				String predictLengthName = modSchemeSelectJo.getString("ftn");
				String predictValueName = modSchemeSelectJo.getString("fprevaluetypeFname");

				// This stores the granularity (fdate, fweek or fmonth) that the chart click
				// handlers use to read axis labels.
				ctx.setCurPreTimeType(fpretimetype);

				setLabelText(KEY_LABEL_ORG_DIM, orgDimName);
				setLabelText(KEY_LABEL_PRODUCT_DIM, productDimName);
				setLabelText(KEY_LABEL_PREDICT_PERIOD, predictPeriodName);
				setLabelText(KEY_LABEL_PREDICT_LENGTH, predictLengthName);
				setLabelText(KEY_LABEL_PREDICT_VALUE, predictValueName);
				// 加载筛选项
				loadAnaResultsFilterItem(modelTypeId);
			}
		}
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
	}

	/**
	 * 加载当前租户应用已上线的预测方案
	 */
	private void loadOnlineModelTypeList(RequestContext rc) {
		// 获取当前租户应用已上线的预测方案
		JSONArray dataJa = anaResultService().getOnlineSchemeList(rc.getOrgId(), ctx.getSubServiceId());
		if (dataJa == null || dataJa.isEmpty()) {
			return;
		} else {
			ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_COMBO_MODSCHEME_SELECT);
			int len = dataJa.size();
			List<ComboItem> data = new ArrayList<>(len);

			Map<String, String> modSchemeSelectMap = new HashMap<>(len);
			for (int i = 0; i < len; i++) {
				JSONObject jo = dataJa.getJSONObject(i);
				String modelTypeId = jo.getString("fmodeltypeid");
				if (StringUtils.isEmpty(ctx.getCurModelTypeId())) {
					ctx.setCurModelTypeId(modelTypeId);
				}
				modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId, jo.toJSONString());

				LocaleString comboItemText = new LocaleString(jo.getString("fmodeltypeidFname"));
				ComboItem comboItem = new ComboItem(comboItemText, modelTypeId);
				data.add(comboItem);
			}
			comboEdit.setComboItems(data);
			// The whole map of scheme JSON strings is written to the page cache in one put.
			this.getCache().put(modSchemeSelectMap);

			// 展示当前模型的筛选标签
			this.showCurrentModSelectAndFilterItem(ctx.getCurModelTypeId());
		}
	}

	/**
	 * 加载预测方案条件筛选项
	 * @param fmodeltypeid
	 */
	private void loadAnaResultsFilterItem(String fmodeltypeid) {
		// The model type is set in ctx before the controls are built, so onGetControl binds the
		// new filter controls to this scheme. If the service returns null, the previous controls
		// stay in place.
		ctx.setCurModelTypeId(fmodeltypeid);

		RequestContext rc = RequestContext.get();
		JSONObject dataJo = anaResultService().getFilterItem(rc.getOrgId(), ctx.getSubServiceId(), fmodeltypeid, false);
		if (dataJo == null) {
			return;
		}
		// 预测维度类型
		JSONArray predimenttypeArray = dataJo.getJSONArray("predimenttypeArray");
		// 预测值类型
		JSONArray fprevaluetypeArray = dataJo.getJSONArray("fprevaluetypeArray");
		// 预测维度类型BaseDataControl
		this.initPreDimentType(predimenttypeArray);
		// 预测值数据类型
		this.initPreValueTypeCombo(fprevaluetypeArray);
	}

	/**
	 * 初始化预测维度类型IDS筛选编辑器
	 * @param predimentTypeArray
	 */
	private void initPreDimentType(JSONArray predimentTypeArray) {
		// Controls for every label id ever registered are deleted first, each with its field,
		// label and panel. Then one control per label of this scheme is inserted at positions 0,
		// 1, 2 and so on, in array order. For labels [org, region, product], org and region get
		// multi-select controls and product gets a single-select one and is cached as the last
		// label. The ctx list becomes [org, region, product], and that list drives
		// buildFilterItemValuesDTOList.
		List<String> filterLabelIdList = new ArrayList<>();

		@SuppressWarnings("unchecked") List<String> allLabelIdList = (List<String>) this.getCache().getAsList( KEY_PREDIMENTTYPE_ALL_LABEL_ID, String.class);

		// 获得需要增加控件的view容器
		Container panel = (Container) this.getControl("flexpanelap3");
		// 先删除已存在的预测维度类型基础资料控件
		String[] deleteControls = allLabelIdList.stream().flatMap(s -> {
			String key = KEY_MULBD_PREFIX + "_" + s;
			return Stream.of(key + "_panel", key + "_label", key);
		}).toArray(String[]::new);

		panel.deleteControls(deleteControls);

		if (predimentTypeArray != null && !predimentTypeArray.isEmpty()) {
			int index = 0;
			int len = predimentTypeArray.size();
			for (int i = 0; i < len; i++) {
				JSONObject jo = predimentTypeArray.getJSONObject(i);

				String labelId = jo.getString("labelId");
				String fieldKey = KEY_MULBD_PREFIX + "_" + labelId;
				String showText = jo.getString("labelName");

				getCache().put(KEY_PREDIMENTTYPE_LABEL_NAME + labelId, showText);

				boolean isMul = true;
				if (i == (len - 1)) {
					this.getCache().put(KEY_PREDIMENTTYPE_LAST_LABEL_ID, labelId);
					isMul = false;
				}

				filterLabelIdList.add(labelId);

				// 需要动态维护全部预测维度类型标签，用于重置时清除数据
				if (!allLabelIdList.contains(labelId)) {
					allLabelIdList.add(labelId);
				}

				Map<String, Object> control;
				if (isMul) {
					control = ControlTools.createMulBaseDataControl(fieldKey, showText);
				} else {
					control = ControlTools.createBaseDataControl(fieldKey, showText);
				}
				// 将生成的控件插入到视图的指定位置
				panel.insertControls(index, Collections.singletonList(control));
				index++;
			}
		}

		// The merged list is written back so later resets and rebuilds also cover labels from
		// earlier schemes.
		this.getCache().put(KEY_PREDIMENTTYPE_ALL_LABEL_ID, allLabelIdList);
		// 缓存预测维度类型标签ID
		this.ctx.setPreDimentTypeFilterLabelIdList(filterLabelIdList);
	}

	/**
	 * 获取预测值数据类型枚举值
	 * @param fprevaluetypeArray
	 */
	private void initPreValueTypeCombo(JSONArray fprevaluetypeArray) {
		// Only the first entry of the value-type array is used. Its "value" list of id/name pairs
		// becomes the combo items. If either array is empty, the combo and ctx are left unchanged.
		if (fprevaluetypeArray == null || fprevaluetypeArray.isEmpty()) {
			return;
		} else {
			JSONObject jo = fprevaluetypeArray.getJSONObject(0);
			JSONArray valueJa = jo.getJSONArray("value");
			if (valueJa == null || valueJa.isEmpty()) {
				return;
			} else {
				ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_COMBO_FPREVALUETYPE);
				List<ComboItem> data = new ArrayList<>(valueJa.size());
				String curPreValueType = this.ctx.getCurPreValueType();
				boolean curInList = false;
				for (int i = 0; i < valueJa.size(); i++) {
					JSONObject valueJo = valueJa.getJSONObject(i);
					String id = valueJo.getString("id");
					String name = valueJo.getString("name");
					if (StringUtils.equals(id, curPreValueType)) {
						curInList = true;
					}
					ComboItem comboItem = new ComboItem(new LocaleString(name), id);
					data.add(comboItem);
				}
				// The first value type becomes current unless the current one is in the list.
				if (!curInList) {
					this.ctx.setCurPreValueType(valueJa.getJSONObject(0).getString("id"));
				}
				comboEdit.setComboItems(data);
			}
		}
	}

	/**
	 * 加载年度趋势数据
	 */

	private void loadAnaYearTrendFromRemote(FilterItemQuery filterItemQuery) {
		// This runs on a background thread. It always leaves a non-empty string in the year-trend
		// slot, either the JSON or the error marker, so the polling callback can stop.
		RequestContext rc = RequestContext.get();
		JSONObject dataJo = anaResultService().getYearTrend(rc.getOrgId(), filterItemQuery);
		if (dataJo != null) {
			ctx.setCurAnaYearTrendData(dataJo.toJSONString());
		} else {
			ctx.setCurAnaYearTrendData(KEY_ERROR_DATA);
		}
	}

	/**
	 * 刷新年度趋势图表
	 * @param dataJo
	 * @param filterItemQuery
	 */
	private void refreshAnaYearTrend(JSONObject dataJo, FilterItemQuery filterItemQuery) {

		// The title label and chart are updated only when the control really is a PointLineChart.
		// Otherwise the data is ignored.
		Control yearTrendChart = this.getControl(KEY_POINTLINE_CHART_YEAR_TREND);
		if (yearTrendChart instanceof PointLineChart) {
			// 标题
			setLabelText(KEY_LABEL_YEAR_TREND_TITLE, dataJo.getString("title"));

			PointLineChart pointLineChart = (PointLineChart) yearTrendChart;
			modelAnalysisChart.refreshAnaYearTrend(
					dataJo,
					filterItemQuery,
					pointLineChart
			);
		}
	}

	/**
	 * 加载最近趋势数据
	 */
	private void loadAnaLastTrendFromRemote(FilterItemQuery filterItemQuery) {
		// This is the background counterpart for the recent-trend slot, with the same
		// JSON-or-error-marker rule.
		RequestContext rc = RequestContext.get();
		JSONObject dataJo = anaResultService().getLastTrend(rc.getOrgId(), filterItemQuery);
		if (dataJo != null) {
			ctx.setCurAnaLastTrendData(dataJo.toJSONString());
		} else {
			ctx.setCurAnaLastTrendData(KEY_ERROR_DATA);
		}
	}

	/**
	 * This is the background counterpart for the detail slot, with the same JSON-or-error-marker
	 * rule.
	 */
	private void loadAnaLastTrendDetailFromRemote(FilterItemQuery filterItemQuery) {
		RequestContext rc = RequestContext.get();
		JSONObject dataJo = anaResultService().getLastTrendDetail(rc.getOrgId(), filterItemQuery);
		if (dataJo != null) {
			ctx.setCurAnaLastTrendDetailData(dataJo.toJSONString());
		} else {
			ctx.setCurAnaLastTrendDetailData(KEY_ERROR_DATA);
		}
	}

	/**
	 * 刷新最近趋势图表
	 * @param dataJo
	 */
	private void setCustomChart(JSONObject dataJo) {
		// This replaces the custom control's data with a map holding the trend JSON, the current
		// time in milliseconds, a fixed chartType and the page id, which is sent twice, as pageId
		// and as uniqueCode.
		Date now = new Date();

		Map<String, Object> customData = new HashMap<>();
		customData.put("data", dataJo);
		customData.put("timestamp", now.getTime());
		customData.put("chartType", "analysic_trend");
		customData.put("pageId", this.getView().getPageId());

		customData.put("uniqueCode", this.getView().getPageId());

		CustomControl customControl = (CustomControl) this.getControl(KEY_LAST_TREND_GRAPH1);
		customControl.setData(customData);
	}

	/**
	 * 刷新最近趋势详细数据
	 * @param dataJo
	 */
	private void refreshAnaLastTrendDetail(JSONObject dataJo) {
		// 标题
		String title = dataJo.getString("title");

		// Only the title comes from the passed object. The grid itself is rebuilt from the detail
		// JSON held in ctx.
		this.setLabelText(KEY_LABEL_LAST_TREND_LIST_TITLE, title);

		this.showLastTrendDetailList();
	}

	private void showLastTrendDetailList() {
		// The grid has 38 fixed value columns, value1 to value38. The first ftimeList.size() of
		// them are shown with the time labels as headers, and the rest are hidden. With 12 time
		// points, value1 to value12 are visible and value13 to value38 are hidden. There is one
		// row per valueArray entry: statindicators gets its label, and valueN gets value[N-1]. If
		// ftimeList is empty, the old rows are removed and no new rows are added.
		JSONObject dataJo = JSON.parseObject(ctx.getCurAnaLastTrendDetailData());
		JSONArray valueArrayJa = dataJo.getJSONArray("valueArray");
		JSONArray ftimeListJa = dataJo.getJSONArray("ftimeList");

		// 清除已存在的
		this.getModel().deleteEntryData(KEY_ENTRY_ENTITY_LAST_TREND);
		if (ftimeListJa == null || ftimeListJa.isEmpty()) {
			return;
		} else {
			// 批量创建新行
			int rowCount = valueArrayJa.size();
			int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_LAST_TREND, rowCount);

			// 动态设置表格显示项
			EntryGrid entry = (EntryGrid) this.getView().getControl(KEY_ENTRY_ENTITY_LAST_TREND);
			final int len = 38;
			for (int i = 0; i < len; i++) {
				int finalI = i;
				boolean colVisible = finalI < ftimeListJa.size();
				Optional.ofNullable(entry)
						.ifPresent(e -> {
							String valueColName = String.format("value%s", finalI + 1);
							e.setColumnProperty(valueColName, "header", colVisible ? new LocaleString(ftimeListJa.getString(finalI)) : "");
							e.setColumnProperty(valueColName, "vi", colVisible);
						});
			}
			// 赋值
			for (int i = 0; i < rowCount; i++) {
				JSONObject valueJo = valueArrayJa.getJSONObject(i);
				JSONArray valueJa = valueJo.getJSONArray("value");
				// 指标名称
				this.getModel().setValue("statindicators", valueJo.getString("label"), rowIndex[i]);
				// 赋值各值列
				for (int j = 0; j < valueJa.size(); j++) {
					this.getModel().setValue(String.format("value%s", j + 1), valueJa.getDouble(j), rowIndex[i]);
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// A query serialized into the custom params restores the scheme and value type before the
		// scheme list loads, so those values are kept instead of the defaults. Without the param,
		// filterItemQuery stays null and loadChartData starts from an empty query.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String filterItemQueryStr = (String) formShowParameter.getCustomParam(KEY_FILTER_ITEM_QUERY);
		FilterItemQuery filterItemQuery = null;
		if (StringUtils.isNotEmpty(filterItemQueryStr)) {
			filterItemQuery = JSON.toJavaObject(JSON.parseObject(filterItemQueryStr), FilterItemQuery.class);
			ctx.setCurFilterItemQuery(filterItemQuery);
			ctx.setCurModelTypeId(filterItemQuery.getFmodeltypeid());
			ctx.setCurPreValueType(filterItemQuery.getPrevaluetypeDTO().getId());
		}


		// 获取当前租户的数据应用销售预测中已上线的预测方案
		RequestContext rc = RequestContext.get();
		TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
		String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
		// The sub-service id depends on the tenant and the sales-forecast app id. It must be in
		// ctx before loadOnlineModelTypeList, which passes it to the scheme service and to every
		// filter control.
		String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);

		ctx.setSubServiceId(subServiceId);

		// 初始化预测方案模式选择下拉框
		this.loadOnlineModelTypeList(rc);
		// 默认加载图表数据
		loadChartData(true, filterItemQuery);

		// The combos are set only after the scheme list and value-type items exist, so these
		// values match existing combo items.
		this.getModel().setValue(KEY_COMBO_MODSCHEME_SELECT, ctx.getCurModelTypeId());
		this.getModel().setValue(KEY_COMBO_FPREVALUETYPE, ctx.getCurPreValueType());

	}

	/**
	 * 加载图表数据
	 */
	private void loadChartData(boolean isInit, FilterItemQuery filterItemQuery) {
		// This builds the query from ctx: the model type, the sub-service id and a value-type DTO
		// whose name is looked up in AppConstants.prevaluetypeFilterKvMap. It then rebuilds the
		// dimension filters from the controls, shows the loading mask and registers the four
		// polling callbacks. Finally it clears the old data and starts one background fetch per
		// data set.
		if (filterItemQuery == null) {
			filterItemQuery = new FilterItemQuery();
		}
		filterItemQuery.setFmodeltypeid(ctx.getCurModelTypeId());
		filterItemQuery.setSubServiceId(ctx.getSubServiceId());

		// 预测值类型
		FilterItemDTO prevaluetypeDTO = new FilterItemDTO();
		prevaluetypeDTO.setId(ctx.getCurPreValueType());
		prevaluetypeDTO.setName(AppConstants.prevaluetypeFilterKvMap.get(ctx.getCurPreValueType()));
		filterItemQuery.setPrevaluetypeDTO(prevaluetypeDTO);

		List<FilterItemValuesDTO> filterItemValuesDTOList = new ArrayList<>();
		// 按钮和翻页会用到，所以删除页码
		if (!isInit) {
			filterItemQuery.setCurrent(1L);
		}
		// 根据筛选结构，如果是页面切换，构建一个新的FilterItemValuesDTOList来重新赋值
		// 打开表单，所以需要特殊处理
		if (isInit) {
			// On an initial load, the selections carried by the incoming query are pushed back
			// into the controls. For {labelId: "org", values: "A01,A02"}, control
			// predimenttype_org is looked up with search key "A01", and then A01 and A02 are
			// selected. Labels whose values are empty or "-1" are skipped. Label ids must be
			// unique here, because Collectors.toMap throws IllegalStateException on a duplicate
			// key.
			List<FilterItemValuesDTO> oldFilterItemValuesDTOList = filterItemQuery.getFilterItemValuesDTOList();
			if (oldFilterItemValuesDTOList != null) {
				Map<String, FilterItemValuesDTO> filterItemValuesDTOMap = oldFilterItemValuesDTOList.stream()
						.collect(Collectors.toMap(FilterItemValuesDTO::getLabelId, filterItemValuesDTO -> filterItemValuesDTO));
				Iterator<Map.Entry<String, FilterItemValuesDTO>> iterator = filterItemValuesDTOMap.entrySet().iterator();

				int index = 0;
				while (iterator.hasNext()) {
					String labelId = iterator.next().getKey();
					String values = filterItemValuesDTOMap.get(labelId).getValues();
					if (!StringUtils.isEmpty(values) && !StringUtils.equalsIgnoreCase(values, "-1")) {
						String fieldKey = KEY_MULBD_PREFIX + "_" + labelId;
						IdsFilterItemEdit edit = (IdsFilterItemEdit) this.getControl(fieldKey);
						edit.setPageCache(this.getCache());
						String searchKey = values.split(",")[0];
						edit.getLookUpList(Arrays.asList(null, searchKey));
						edit.setItemByNumber(values, 0);
						index++;
					}
				}
			}

		}

		// The filter list is always rebuilt from the current scheme's labels in their display
		// order. Values restored above are read straight back from the controls.
		for (String bdmulbdDim : ctx.getPreDimentTypeFilterLabelIdList()) {
			buildFilterItemValuesDTOList(filterItemValuesDTOList, bdmulbdDim);
		}

		filterItemQuery.setFilterItemValuesDTOList(filterItemValuesDTOList);
		this.ctx.setCurFilterItemQuery(filterItemQuery);
		// Only an initial load replaces the default query that resetQueryCondition returns to.
		if (isInit) {
			// 缓存默认查询参数
			this.ctx.setDefaultFilterItemQuery(filterItemQuery);
		}
		// The callbacks are registered before any data exists. Each one re-registers itself until
		// its slot is filled.
		FormTools.showLoading(this.getView(), this.getView().getPageId(), null);
		getView().addClientCallBack(KEY_LOAD_ANA_YEAR_TREND);
		getView().addClientCallBack(KEY_LOAD_ANA_LAST_TREND);
		getView().addClientCallBack(KEY_LOAD_ANA_LAST_TREND_DETAIL);
		getView().addClientCallBack(KEY_CHECK_AND_HIDE_LOADING);

		// The slots are emptied before the threads start, so a fast fetch cannot be overwritten
		// with "". The callbacks also wait for fresh results instead of rendering the previous
		// ones.
		clearData();

		getCache().saveChanges();

		// 异步请求多个数据
		final FilterItemQuery finalFilterItemQuery = filterItemQuery;
		// The three fetches run in parallel. Each saves the cache after writing its slot, so the
		// polling callbacks can read the result through ctx.
		ThreadUtils.execute(() -> {
			loadAnaYearTrendFromRemote(finalFilterItemQuery);
			getCache().saveChanges();
		});
		ThreadUtils.execute(() -> {
			loadAnaLastTrendFromRemote(finalFilterItemQuery);
			getCache().saveChanges();
		});
		ThreadUtils.execute(() -> {
			loadAnaLastTrendDetailFromRemote(finalFilterItemQuery);
			getCache().saveChanges();
		});
	}

	/**
	 * This empties the three data slots, blanks the detail title and clears both charts before a
	 * new load.
	 */
	private void clearData() {
		this.ctx.setCurAnaYearTrendData("");
		this.ctx.setCurAnaLastTrendData("");
		this.ctx.setCurAnaLastTrendDetailData("");
		this.setLabelText(KEY_LABEL_PREDICT_DETAIL_TITLE, "");
		this.clearChartData(KEY_POINTLINE_CHART_YEAR_TREND, KEY_CUSTOME_CHART_LAST_TREND);
	}

	private void clearChartData(String... keys) {
		for (String key : keys) {
			// Every key passed in must name a Chart control, since the cast is unchecked.
			Chart chart = (Chart) this.getControl(key);
			chart.clearData();
			chart.refresh();
		}
	}

	@Override
	public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The page closes only for the not-online message box closed with Cancel. Other results
		// and other callback ids only reach the base class.
		if (StringUtils.equals(KEY_BTN_UN_ONLINE_OK, messageBoxClosedEvent.getCallBackId()) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel)) {
			this.getView().close();
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Opening is cancelled when the tenant's sales-forecast app is not online, including when
		// no tenant is found. If the open request is a FormShowParameter, "is_online_<formId>" =
		// "false" is written into the parent page's cache and saved.
		super.preOpenForm(e);

		RequestContext rc = RequestContext.get();

		// 获取当前租户的数据应用销售预测
		TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
		String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
		boolean isOnline = false;
		if (tenantDTO != null) {
			// 是否已上线
			isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
		}
		// 判断销售预测是否已经部署和上线
		if (!isOnline) {
			e.setCancel(true);
			Object source = e.getSource();
			if (!(source instanceof FormShowParameter)) {
				return;
			}
			FormShowParameter fsp = (FormShowParameter) source;
			String parentPageId = fsp.getParentPageId();
			IdsPageCache parentCache = new IdsPageCache(parentPageId);
			parentCache.put("is_online_" + fsp.getFormId(), "false");
			parentCache.saveChanges();
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		// All three data slots are read once, then the callback name picks which one to act on.
		// Unknown names are ignored.
		String name = e.getName();
		if (StringUtils.isEmpty(name)) {
			return;
		} else {
			String anaYearTrendData = ctx.getCurAnaYearTrendData();
			String anaLastTrendData = ctx.getCurAnaLastTrendData();
			String anaLastTrendDetailData = ctx.getCurAnaLastTrendDetailData();
			switch (name) {
				case KEY_LOAD_ANA_YEAR_TREND:
					clientCallBackLoadAnaYearTrend(name, anaYearTrendData);
					break;
				case KEY_LOAD_ANA_LAST_TREND:
					clientCallBackLoadAnaLastTrend(name, anaLastTrendData);
					break;
				case KEY_LOAD_ANA_LAST_TREND_DETAIL:
					clientCallBackLoadAnaLastTrendDetail(name, anaLastTrendDetailData);
					break;
				case KEY_CHECK_AND_HIDE_LOADING:
					clientCallBackCheckAndHideLoading(name, anaYearTrendData, anaLastTrendData);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * getCallBackDuration adds RandomUtils.nextInt(300), which is 0 to 299, to this base, so each
	 * retry waits 300 to 599 ms.
	 */
	private static final int CALL_BACK_DEFAULT_DURATION = 300;

	private int getCallBackDuration() {
		return CALL_BACK_DEFAULT_DURATION + RandomUtils.nextInt(300);
	}

	/**
	 * The mask is hidden once both trend slots are non-empty, which includes the error marker. The
	 * detail slot is not waited for.
	 */
	private void clientCallBackCheckAndHideLoading(String name, String anaYearTrendData, String anaLastTrendData) {
		if (StringUtils.isNotEmpty(anaYearTrendData) && StringUtils.isNotEmpty(anaLastTrendData)) {
			FormTools.hideLoading(this.getView(), this.getView().getPageId());
		} else {
			// 延时调用，超时未获取到数据则重新调用
			this.getView().addClientCallBack(name, getCallBackDuration());
		}
	}

	private void clientCallBackLoadAnaLastTrendDetail(String name, String anaLastTrendDetailData) {
		// Each of these three handlers follows the same rule: an empty slot means the fetch is
		// still running, so the callback is re-registered with a delay. The error marker stops
		// polling with nothing rendered, and any other value is parsed and rendered.
		if (StringUtils.isEmpty(anaLastTrendDetailData)) {
			// 延时调用，超时未获取到数据则重新调用
			this.getView().addClientCallBack(name, getCallBackDuration());
		} else if (!KEY_ERROR_DATA.equals(anaLastTrendDetailData)) {
			this.refreshAnaLastTrendDetail(JSON.parseObject(anaLastTrendDetailData));
		}
	}

	private void clientCallBackLoadAnaLastTrend(String name, String anaLastTrendData) {
		if (StringUtils.isEmpty(anaLastTrendData)) {
			// 延时调用，超时未获取到数据则重新调用
			this.getView().addClientCallBack(name, getCallBackDuration());
		} else if (!KEY_ERROR_DATA.equals(anaLastTrendData)) {
			this.setCustomChart(JSON.parseObject(anaLastTrendData));
		}
	}

	private void clientCallBackLoadAnaYearTrend(String name, String anaYearTrendData) {
		if (StringUtils.isEmpty(anaYearTrendData)) {
			// 延时调用，超时未获取到数据则重新调用
			this.getView().addClientCallBack(name, getCallBackDuration());
		} else if (!KEY_ERROR_DATA.equals(anaYearTrendData)) {
			// The yearly chart is drawn against the current query, which loadChartData stored
			// before the fetch started.
			FilterItemQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
			this.refreshAnaYearTrend(JSON.parseObject(anaYearTrendData), currentFilterItemQuery);
		}
	}

	/**
	 * 重写该方法，实现筛选控件在运行时动态获取
	 * @param e
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		// This is only used when the view does not already know the key. It builds an
		// IdsFilterItemEdit for keys that start with the filter prefix. Splitting
		// "predimenttype_org" on "_" gives the label id "org". Keys with more segments, such as
		// "predimenttype_org_label", also match and give the same id.
		if (e.getControl() != null) {
			return;
		}
		String key = e.getKey();
		String[] keySplit = key.split("_");
		if (keySplit.length > 1 && KEY_MULBD_PREFIX.equals(keySplit[0])) {
			String labelId = keySplit[1];
			IdsFilterItemEdit edit = new IdsFilterItemEdit();
			edit.setKey(key);
			edit.setView(this.getView());
			LabelItem item = new LabelItem();
			item.setId(labelId);
			item.setName(this.getCache().get(KEY_PREDIMENTTYPE_LABEL_NAME + labelId));
			edit.setLabel(item);
			edit.setSubServiceId(ctx.getSubServiceId());
			edit.setModelTypeId(ctx.getCurModelTypeId());
			// Every label except the cached last one is multi-select. This matches the
			// multi/single choice made when the controls were inserted.
			edit.setMultiSelect(!Objects.equals(labelId, this.getCache().get(KEY_PREDIMENTTYPE_LAST_LABEL_ID)));
            edit.setBizType(FilterItemBizTypeEnum.MODEL_ANA.getId());

			// From the current query's filter list, allLabelId gets every label id and prevLabelId
			// gets all but the last. For [org, region, product], prev is [org, region] and all is
			// all three.
			List<String> labelIdList = new ArrayList<>();
			List<String> allLabelIdList = new ArrayList<>();
			FilterItemQuery curFilterItemQuery = ctx.getCurFilterItemQuery();
			if (curFilterItemQuery != null) {
				List<FilterItemValuesDTO> filterItemValuesDTOList = curFilterItemQuery.getFilterItemValuesDTOList();
				for (int i = 0; i < filterItemValuesDTOList.size(); i++) {
					FilterItemValuesDTO filterItemValuesDTO = filterItemValuesDTOList.get(i);
					allLabelIdList.add(filterItemValuesDTO.getLabelId());

					// 最后一个标签不要
					if (i != filterItemValuesDTOList.size() - 1) {
						labelIdList.add(filterItemValuesDTO.getLabelId());
					}
				}
			}
			edit.setPrevLabelId(labelIdList);
			edit.setAllLabelId(allLabelIdList);
			edit.setPageCache(this.getCache());

            e.setControl(edit);
		}
	}
}
