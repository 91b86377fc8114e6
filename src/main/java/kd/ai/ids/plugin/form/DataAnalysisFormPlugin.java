/*
 * Shows the data-analysis reports of the tenant's online applications on a form. After new data is
 * created, afterCreateNewData fetches the tenant, fills the application combo from the subscribed
 * sub-apps and caches an appId-to-subServiceId map, then loads the report list for the cached
 * sub-service id along with the first report's content. Picking another application or report in a
 * combo is handled by propertyChanged, which reloads through the same methods. The page cache key
 * "subServiceId" is the shared state that every report call reads, so it must be set before a list
 * or detail is requested. Loading a report detail shows a loading mask that stays up until the
 * custom control raises the hideLoading event.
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

import kd.ai.ids.core.enumtype.AppStatusEnum;
import kd.ai.ids.core.enumtype.AppTypeEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class DataAnalysisFormPlugin extends BaseFormPlugin {

	/**
	 * 缓存-应用id与子服务id映射
	 */
	private static final String KEY_APPID_SUBSERVICEID_MAP = "appid_subserviceid_map";
	/**
	 * 控件-标题选择报告
	 */
	private static final String KEY_ALBELAP_SELECT_REPORT = "labelapselectreport";
	/**
	 * 控件-数据分析报告选择下拉框
	 */
	private static final String KEY_DATA_ANALYSIS_REPORT_SELECT = "dataanalysisreportselect";
	/**
	 * 控件-上线的应用选择下拉框
	 */
	private static final String KEY_DATAAPP_SELECT = "dataappselect";
	/**
	 * ap-数据分析详情
	 */
	private static final String KEY_DATA_ANALYSIS_REPORT_DETAIL_CUSTOMCONTROLAP = "customcontrolap";
	/**
	 * ap-浮动面板有数据分析报告
	 */
	private static final String KEY_FLEXAP_REPORT = "flexpanelapreport";
	/**
	 * ap-浮动面板无数据分析报告
	 */
	private static final String KEY_FLEXAP_NO_REPORT = "flexapnoreport";
	/**
	 * ap-标题-暂无结果
	 */
	private static final String KEY_LABELAP_NO_RESULT = "labelapnoresult";
	/**
	 * ap-提示信息-应用上线后会自动生成数据分析报告，请耐心等待
	 */
	private static final String KEY_LABELAP_TIP_WAIT = "labelaptipwait";
	/**
	 * ap-提示信息-如有疑问您可电话联系我们
	 */
	private static final String KEY_LABELAP_TIP_CONTACT = "labelaptipcontact";
	/**
	 * 自定义事件-隐藏loading
	 */
	private static final String EVENT_NAME_HIDE_LOADING = "hideLoading";
	
	/**
	 * Sub-service id of the currently selected application. It is written by loadDataappList and
	 * propertyChanged, and read by both the report list call and the report detail call.
	 */
	private String getSubServiceId() {
		return (String)getCache().get("subServiceId");
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		RequestContext rc = RequestContext.get();

		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		if (StringUtils.equalsIgnoreCase(name, KEY_DATA_ANALYSIS_REPORT_SELECT)) {// 加载指定选择的报告
			// A cleared selection gives an empty id and loads nothing. Otherwise the combo value
			// is the report id, written as a decimal string by loadOnlineDataAnalysisReportList.
			String reportId = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			if (StringUtils.isNotEmpty(reportId)) {
				loadReportDetail(rc, Long.parseLong(reportId));
			}
		} else if (StringUtils.equalsIgnoreCase(name, KEY_DATAAPP_SELECT)) {// 加载应用下拉框选择对应的报告
			String appId = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
			// Reads the map cached by loadDataappList. An app id absent from the map yields a null
			// sub-service id.
			JSONObject appIdSubServiceIdMap = getCache().getAsObject(KEY_APPID_SUBSERVICEID_MAP);
			String subServiceId = appIdSubServiceIdMap.getString(appId);
			// The sub-service must be switched before the list is reloaded, since
			// loadOnlineDataAnalysisReportList and loadReportDetail both read it from the cache.
			getCache().put("subServiceId", subServiceId);// 重新设置应用对应的子服务id
			
			// 加载对应应用的报告信息
			loadOnlineDataAnalysisReportList();
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		RequestContext rc = RequestContext.get();
		// The tenant lookup uses the org, tenant and account of the current request, and a null
		// tenant leaves the application combo empty. loadDataappList must run before the report
		// list, because it caches the sub-service id that the list is fetched for.
		TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());

		// 加载上线的应用下拉框
		loadDataappList(tenantDTO);
		
		// 加载对应的最新报告
		loadOnlineDataAnalysisReportList();
	}
	
	/**
	 * 调用接口加载获取报告列表
	 */
	private void loadOnlineDataAnalysisReportList() {
		RequestContext rc = RequestContext.get();
		
		// 获取对应子服务id的报告列表
		JSONArray dataJa = dataAnalysisService().getReportList(rc.getOrgId(), getSubServiceId());
		// A null or empty list switches to the no-report panel and leaves the report combo and
		// detail untouched.
		if (dataJa == null || dataJa.isEmpty()) {
			showNoReportPanel();
			return;
		}
		
		// 显示报告面板
		showReportPanel();

		// 报告列表
		long defaultReportId = 0;
		ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_DATA_ANALYSIS_REPORT_SELECT);
		int len = dataJa.size();
		List<ComboItem> data = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			JSONObject jo = dataJa.getJSONObject(i);
			long reportId = jo.getLongValue("id");
			// The first non-zero id becomes the default, because a record without an id reads as
			// 0. For ids [0, 12, 7], report 12 is loaded.
			if (defaultReportId == 0) {
				defaultReportId = reportId;
			}
			LocaleString comboItemText = new LocaleString(jo.getString("title"));
			ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(reportId));
			data.add(comboItem);
		}
		// Combo item values are the report ids as strings, which propertyChanged parses back with
		// Long.parseLong.
		comboEdit.setComboItems(data);
		// 获取并加载报告
		if (defaultReportId > 0) {
			loadReportDetail(rc, defaultReportId);
		}
	}
	
	/**
	 * 加载应用列表
	 * @param tenantDTO 租户
	 */
	private void loadDataappList(TenantDTO tenantDTO) {
		// Filled while the application combo is built and always written to the cache at the end.
		// It stays empty when no application qualifies.
		Map<String, String> appIdSubServiceIdMap = new HashMap<>();
		
		RequestContext rc = RequestContext.get();
		
		JSONObject dataJo = null;
		if (tenantDTO != null) {
			// 获取订阅的子服务列表
			dataJo = dataAppService().getSubAppList(rc.getOrgId(), rc.getTenantId(), tenantDTO.getTenantId());
		}
		
		// 仅查询已上线才出报告
		List<JSONObject> appJoList = new ArrayList<>();
		for (AppTypeEnum appType : AppTypeEnum.values()) {
			// Sub-apps are grouped in the response under each AppTypeEnum key, and types with no
			// entries are skipped.
			JSONArray subAppArray = dataJo == null ? null : dataJo.getJSONArray(appType.getKey());
			if (subAppArray == null || subAppArray.isEmpty()) {
				continue;
			}
			for (int index = 0; index < subAppArray.size(); index++) {
				JSONObject appJo = subAppArray.getJSONObject(index);
				// Applications still in INIT status are left out, so only applications past INIT
				// are offered.
				if (appJo.getIntValue("status") == AppStatusEnum.INIT.getKey()) {
					continue;
				}
				appJoList.add(appJo);
			}
		}
		if (appJoList != null && !appJoList.isEmpty()) {
			ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_DATAAPP_SELECT);
			List<ComboItem> dataappComboItemList = new ArrayList<>(appJoList.size());
			for (JSONObject jo : appJoList) {
				String appId = jo.getString("appId");
				String appName = jo.getString("appName");
				String subServiceId = jo.getString("subServiceId");
				
				appIdSubServiceIdMap.put(appId, subServiceId);// appid和子服务id对应关系
				
				LocaleString comboItemText = new LocaleString(appName);
				ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(appId));
				dataappComboItemList.add(comboItem);
				
				// An application becomes the default only when no sub-service id is cached yet, so
				// in practice the first one. The map written here holds only the entries collected
				// so far, so the chosen app can be resolved if setting the combo value triggers
				// propertyChanged.
				if (StringUtils.isEmpty(getSubServiceId())) {
					getCache().put("subServiceId", subServiceId);
					getCache().put(KEY_APPID_SUBSERVICEID_MAP, JSON.toJSONString(appIdSubServiceIdMap));
					getModel().setValue(KEY_DATAAPP_SELECT, appId);// 默认显示第一个应用的报告
				}
			}
			comboEdit.setComboItems(dataappComboItemList);
		}
		// Rewrites the map with every qualifying application, replacing the partial map written
		// when the default was chosen.
		getCache().put(KEY_APPID_SUBSERVICEID_MAP, JSON.toJSONString(appIdSubServiceIdMap));
	}
	
	/**
	 * 加载报告详情
	 * @param rc 请求上下文
	 * @param reportId 报告id
	 */
	private void loadReportDetail(RequestContext rc, long reportId) {
		// customEvent hides this mask when the report detail control raises hideLoading.
		getView().showLoading(null, 2000);
		
		// Keeps the report combo in step with the report shown, including the default picked by
		// loadOnlineDataAnalysisReportList.
		getModel().setValue(KEY_DATA_ANALYSIS_REPORT_SELECT, reportId);
		
		// Report content is cached per report id in the page's big-object cache, so returning to a
		// report skips the service call.
		String cacheKey = "report_" + reportId;
		String data = getPageCache().getBigObject(cacheKey);
		if (StringUtils.isEmpty(data)) {
			JSONObject dataJo = dataAnalysisService().getReportDetail(rc.getOrgId(), getSubServiceId(), reportId);
			// An empty or missing response leaves the previously shown content in the control.
			if (dataJo == null || dataJo.isEmpty()) {
				return;
			}
			data = dataJo.getString("content");
			
			// Empty content is not cached, so that report is fetched again the next time it is
			// selected.
			if (StringUtils.isNotEmpty(data)) {
				// 长文本数据分析报告存入大对象缓存
				getPageCache().putBigObject(cacheKey, data);
			}
		}
		
		if (StringUtils.isEmpty(data)) {
			return;
		}
		
		CustomControl customControl = (CustomControl) this.getControl(KEY_DATA_ANALYSIS_REPORT_DETAIL_CUSTOMCONTROLAP);
		customControl.setData(data);
	}
	
	/**
	 * 显示面板-暂无报告
	 */
	private void showNoReportPanel() {
		// 标题-暂无结果
		Label noResultLabel = this.getControl(KEY_LABELAP_NO_RESULT);
		String noResultText = ResManager.loadKDString("暂无结果", "DataAnalysisFormPlugin_0", "ai-ids-plugin", new Object[0]);
		noResultLabel.setText(noResultText);
		
		// 提示信息-应用上线后会自动生成数据分析报告，请耐心等待
		Label tipWaitLabel = this.getControl(KEY_LABELAP_TIP_WAIT);
		String tipWaitText = ResManager.loadKDString("应用上线后会自动生成数据分析报告，请耐心等待", "DataAnalysisFormPlugin_1", "ai-ids-plugin", new Object[0]);
		tipWaitLabel.setText(tipWaitText);
		
		// 提示信息-如有疑问您可电话联系我们
		Label tipContactLabel = this.getControl(KEY_LABELAP_TIP_CONTACT);
		String tipContactText = ResManager.loadKDString("如有疑问您可电话联系我们，0000-00000000", "DataAnalysisFormPlugin_2", "ai-ids-plugin", new Object[0]);
		tipContactLabel.setText(tipContactText);
		
		// The report panel and the no-report panel are exclusive, and each show method makes
		// exactly one of them visible.
		this.getView().setVisible(false, KEY_FLEXAP_REPORT);
		this.getView().setVisible(true, KEY_FLEXAP_NO_REPORT);
	}
	/**
	 * 显示报告面板
	 */
	private void showReportPanel() {
		Label selectReportLabel = this.getControl(KEY_ALBELAP_SELECT_REPORT);
		String selectReportText = ResManager.loadKDString("分析报告", "DataAnalysisFormPlugin_3", "ai-ids-plugin", new Object[0]);
		selectReportLabel.setText(selectReportText);
		
		this.getView().setVisible(false, KEY_FLEXAP_NO_REPORT);
		this.getView().setVisible(true, KEY_FLEXAP_REPORT);
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		String controlKey = e.getKey();
		String eventName = e.getEventName();
		
		// Only hideLoading from the report detail control is handled; other keys and events are
		// ignored.
		if (KEY_DATA_ANALYSIS_REPORT_DETAIL_CUSTOMCONTROLAP.equals(controlKey)
				&& EVENT_NAME_HIDE_LOADING.equals(eventName)) {// 事件回调-隐藏loading
			
			this.getView().hideLoading();
		}
	}
}
