/*
 * Shows the outcome of one new-product real-time prediction scheme and polls until that prediction
 * finishes. When the form opens, the scheme record named by the "id" form parameter is loaded,
 * labels are filled, and four custom chart controls receive JSON payloads. Identifiers and the
 * current status are kept in a page cache so that later countdown callbacks can read them. Each
 * time the countdown ends while the cached status is processing, it restarts and refresh asks the
 * service for the latest status, saving a fail or success result back to the record. The success
 * and fail view setters stop the countdown, which ends polling.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.service.IRealtimePredictService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class NewProductPredictResultPlugin extends AbstractFormPlugin implements CountDownListener {

	/**
	 * Page cache keyed by page id; it carries status, request id, pk, name, number, date, price
	 * and total count between afterCreateNewData and later countdown callbacks. It is created in
	 * initialize, saved in destory and released in pageRelease.
	 */
	private IdsPageCache cache;

	private IRealtimePredictService realtimePredictService = Services.get(IRealtimePredictService.class);

	private static final String COUNT_DOWN_CONTROL = "countdownap";
	/**
	 * Countdown length passed to setDuration each time polling starts or restarts; being static,
	 * it is shared by every instance of this plugin.
	 */
	private static int duration = 3;
	private static final String PRE_STATUS = "pre_status"; //预测状态字段
	private static final String REQUIREID = "requestid"; //请求标识
	private static final String PK = "pk"; //业务数据主键
	/**
	 * afterCreateNewData writes this key as a literal string, so the constant and that literal
	 * must stay equal or refresh reads a missing date.
	 */
	private static final String FIRST_DISTRIBUTION_DATE = "ffirstdistributiondateStr";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String PRE_TOTAL_COUNT = "pre_total_count"; //预测总数量
	private static final String PRE_PRICE = "pre_price"; //价格

	public IdsPageCache getCache() {
		return cache;
	}

	@Override
	public void initialize() {
		super.initialize();
		// Creates the cache only once per plugin instance, bound to the current page id.
		if (cache == null)
			cache = new IdsPageCache(this.getView().getPageId());
	}

	@Override
	public void destory() {
		super.destory();
		// Flushes cache changes made during this request; onCountDownEnd and refresh read status
		// and ids only from this cache.
		if (cache != null)
			cache.saveChanges();
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		if (cache != null)
			cache.release();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		CountDown countDown = this.getControl(COUNT_DOWN_CONTROL);
		// Without this registration onCountDownEnd is never called and polling never happens.
		countDown.addCountDownListener(this);
	}

	@Override
	public void onCountDownEnd(CountDownEvent evt) {
		CountDownListener.super.onCountDownEnd(evt);
		// The cached status is the one refresh last stored, or the record's status put there by
		// initFormData.
		String status = this.getCache().get(PRE_STATUS);
		if (StringUtils.equalsIgnoreCase(status, "fail")) {
			setFailPredictResultStatus();
		} else if (StringUtils.equalsIgnoreCase(status, "processing")) {
			// The countdown is restarted before refresh, so polling continues unless refresh
			// reaches fail or success, whose setters pause and release it. A status that is null
			// or unrecognised matches no branch and leaves the countdown stopped.
			CountDown countDown = this.getControl(COUNT_DOWN_CONTROL);
			countDown.setDuration(duration);
			countDown.start();
			setProcessingPredictResultStatus();
			refresh();
		} else if (StringUtils.equalsIgnoreCase(status, "success")) {
			setSuccessPredictResultStatus();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The id must arrive as a Long, because the cast below unboxes it; when it is absent or no
		// record exists, nothing is filled and no countdown starts.
		Object obj = formShowParameter.getCustomParam("id");

		// 初始化预测状态
		this.getView().setVisible(Boolean.FALSE, "pre_fail_img");
		this.getView().setVisible(Boolean.FALSE, "pre_fail_tips");

		if (obj != null) {
			long pk = (long) obj;
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, "ids_ns_predict_scheme");
			if (object != null) {
				// Polling starts before any data is loaded; initPredictData may stop it at once if
				// the record is already success or fail.
				CountDown countDown = this.getControl(COUNT_DOWN_CONTROL);
				countDown.setDuration(duration);
				countDown.start();

				String name = object.getString("name");
				String number = object.getString("number");
				String requestId = object.getString("requestid");
				// These cached values let refresh rebuild the request and the chart on later
				// callbacks without the record in memory.
				this.getCache().put(REQUIREID, requestId);
				this.getCache().put(PK, String.valueOf(pk));
				this.getCache().put(NAME, name);
				this.getCache().put(NUMBER, number);

				Date firstdistributiondate = object.getDate("firstdistributiondate");

				String ffirstdistributiondateStr = KDDateFormatUtils.getDateFormat().format(firstdistributiondate);

				this.getCache().put("ffirstdistributiondateStr", ffirstdistributiondateStr);

				this.getView().setFormTitle(new LocaleString("新品实时预测结果-" + name));
				Label predictNameLabel = this.getControl("predict_name");
				predictNameLabel.setText(name);

				// 初始化数据
				initFormData(object);
				// 大类标签名称
				String orgNumber = getOrgNumber(object);
				String warehouseNumber = getWarehouseNumber(object);

				// Master id, number and name are read through the material's masterid reference
				// path.
				DynamicObject material = object.getDynamicObject("materialid");
				Long materialMasterId = material.getLong("masterid.id");
				String materialNumber = material.getString("masterid.number");
				String materialName = material.getString("masterid.name");

				Object pkvalue = object.getPkValue();

				// The last-level group name becomes the prefix of three analysis labels and is
				// passed into two chart payloads.
				String baseLevel3GroupName = getMaterialBaseLevel3GroupName(materialMasterId);

				// 初始化预测数据
				initPredictData(pkvalue, requestId, number, name, ffirstdistributiondateStr);
				initSkuAnalystData(baseLevel3GroupName, orgNumber, warehouseNumber, materialMasterId);
				initQtyAnalystData(baseLevel3GroupName, orgNumber, warehouseNumber, materialMasterId);
				initMaterialSalesAnalysis(baseLevel3GroupName, orgNumber, warehouseNumber, materialMasterId,
						materialNumber, materialName);
			}
		}
	}

	/**
	 * Returns the number of the referenced organisation, which the service methods take as a key.
	 */
	private String getOrgNumber(DynamicObject object) {
		DynamicObject org = object.getDynamicObject("orgid");
		String orgNumber = org.getString("number");
		return orgNumber;
	}

	/**
	 * Returns the number of the referenced warehouse, passed with the org number to every analysis
	 * call.
	 */
	private String getWarehouseNumber(DynamicObject object) {
		DynamicObject warehouse = object.getDynamicObject("warehouseid");
		String warehouseNumber = warehouse.getString("number");
		return warehouseNumber;
	}

	/**
	 * Fills the header labels from the record and caches price and status; org, warehouse,
	 * material and price labels stay blank when their values are null.
	 */
	private void initFormData(DynamicObject object) {
		Label numberName = this.getControl("number");
		numberName.setText(object.getString("number"));
		Label org = this.getControl("org");
		DynamicObject orgObject = object.getDynamicObject("orgid");
		if (orgObject != null) {
			String orgName = orgObject.getString("name");
			org.setText(orgName);
		}

		Label warehouse = this.getControl("warehouse");
		DynamicObject warehouseObject = object.getDynamicObject("warehouseid");
		if (warehouseObject != null) {
			String warehouseName = warehouseObject.getString("name");
			warehouse.setText(warehouseName);
		}

		DynamicObject material = object.getDynamicObject("materialid");
		if (material != null) {
			String materialName = material.getString("masterid.name");
			Label material_name = this.getControl("material_name");
			material_name.setText(materialName);
			Label material_number = this.getControl("material_number");
			String materialNumber = material.getString("masterid.number");
			material_number.setText(materialNumber);

			String unit = material.getString("masterid.baseunit.name");
			Label baseunit = this.getControl("baseunit");
			baseunit.setText(unit);
		}

		Label price = this.getControl("price");
		Object pr = object.get("price");
		if (pr != null) {
			BigDecimal bp = (BigDecimal) pr;
			// Price is rounded half-up to two places, e.g. 12.345 becomes "12.35", and this text
			// is cached for the sales amount.
			String text = String.valueOf(bp.setScale(2, RoundingMode.HALF_UP));
			this.getCache().put(PRE_PRICE, text);
			price.setText(text);
		}

		Label priceposition = this.getControl("price_position");
		// String.valueOf turns a null value into "null"; any value other than high, middle or low
		// leaves the label unchanged.
		String ps = String.valueOf(object.get("priceposition"));
		if (StringUtils.equalsIgnoreCase(ps, "high")) {
			priceposition.setText("高");
		} else if (StringUtils.equalsIgnoreCase(ps, "middle")) {
			priceposition.setText("中");
		} else if (StringUtils.equalsIgnoreCase(ps, "low")) {
			priceposition.setText("低");
		}

		Label firstweekdistributionqty = this.getControl("firstweekdistributionqty");
		Object qty = object.get("firstweekdistributionqty");
		if (qty != null) {
			BigDecimal bqty = (BigDecimal) qty;
			firstweekdistributionqty.setText(String.valueOf(bqty.setScale(2, RoundingMode.HALF_UP)));
		}

		// Both date labels use the yyyy-MM-dd pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Object cdate = object.get("caltime");
		if (cdate != null) {
			Label caltime = this.getControl("caltime");
			Date cfdate = (Date) cdate;
			caltime.setText(sdf.format(cfdate));
		}

		Label firstdistributiondate = this.getControl("firstdistributiondate");
		Object date = object.get("firstdistributiondate");
		if (date != null) {
			Date fdate = (Date) date;
			firstdistributiondate.setText(sdf.format(fdate));
		}

		Label creatorid = this.getControl("creatorid");
		creatorid.setText(object.getDynamicObject("creatorid").getString("name"));

		// 预测状态
		String status = object.getString("predictstatus");
		// This seeds the status that onCountDownEnd checks first, before refresh has run.
		this.getCache().put(PRE_STATUS, status);
	}

	/**
	 * Never returns null: a missing service result, no fbase keys or a missing level name all give
	 * an empty string.
	 */
	private String getMaterialBaseLevel3GroupName(Long materialMasterId) {
		Map<String, String> groupNames = realtimePredictService.getMaterialBaseGroupsName(materialMasterId);
		if (groupNames == null || groupNames.isEmpty())
			return "";

		String value = getLastBaseLevel(groupNames);

		return StringUtils.isEmpty(value) ? "" : value;
	}

	private String getLastBaseLevel(Map<String, String> groupNames) {
		if (groupNames == null || groupNames.isEmpty())
			return "";

		// Only keys with the fbase prefix count as group-level entries.
		List<String> keyLists = groupNames.keySet().stream().filter(s -> s.startsWith("fbase"))
				.collect(Collectors.toList());
		if (keyLists == null || keyLists.isEmpty())
			return "";

		int length = keyLists.size();
		// Each level is taken to contribute two fbase keys, so the count is halved to reach the
		// deepest level. For example, six keys give 3 and the lookup is "fbase3level_name"; five
		// keys round down to 2.
		int groupSize = length / 2;

		String lastLevelName = groupNames.get(String.format("fbase%slevel_name", groupSize));

		// May be null when no key with that exact name exists; the caller turns that into an empty
		// string.
		return lastLevelName;
	}

	// 初始化价格段SKU分析数据
	private void initSkuAnalystData(String baseLevel3GroupName, String orgNumber, String warehouseNumber,
			Long materialMasterId) {
		JSONObject data = realtimePredictService.priceSkuAnalysis(orgNumber, warehouseNumber, materialMasterId);
		Label baselevelSkuLabel = this.getControl("baselevel_sku");
		// A trailing hyphen is added only when a group name exists, e.g. "Shoes-".
		baselevelSkuLabel.setText(StringUtils.isEmpty(baseLevel3GroupName) ? "" : baseLevel3GroupName + "-");

		// Both branches send the same payload shape to the pie chart; a null service result
		// becomes an empty JSON object.
		if (data != null) {
			HashMap<String, Object> customData = new HashMap<>();
			customData.put("chartType", "ids_sku_pie");
			customData.put("containerId", "ai_ids_ns_price_sku_ana");
			// The current time in milliseconds is sent with each payload, and the uniqueCode
			// includes the page id.
			customData.put("timestamp", new Date().getTime());
			customData.put("data", data);
			customData.put("uniqueCode", "ids_sku_pie_" + this.getView().getPageId());
			customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
			customData.put("pageId", this.getView().getPageId());
			CustomControl customControl = this.getControl("ai_ids_ns_price_sku_ana");
			customControl.setData(customData);
		} else {
			HashMap<String, Object> customData = new HashMap<>();
			customData.put("containerId", "ai_ids_ns_price_sku_ana");
			customData.put("chartType", "ids_sku_pie");
			customData.put("timestamp", new Date().getTime());
			customData.put("data", new JSONObject());
			customData.put("uniqueCode", "ids_sku_pie_" + this.getView().getPageId());
			customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
			customData.put("pageId", this.getView().getPageId());
			CustomControl customControl = this.getControl("ai_ids_ns_price_sku_ana");
			customControl.setData(customData);
		}
	}

	// 初始化物料销售分析数据
	private void initMaterialSalesAnalysis(String baseLevel3GroupName, String orgNumber, String warehouseNumber,
			Long materialMasterId, String materialNumber, String materialName) {
		Label baselevelMaterialLabel = this.getControl("baselevel_material");
		// The label is set before the service call, so it shows even when the call returns null.
		baselevelMaterialLabel.setText(StringUtils.isEmpty(baseLevel3GroupName) ? "" : baseLevel3GroupName + "-");

		JSONObject data = realtimePredictService.materialSalesAnalysis(orgNumber, warehouseNumber, materialMasterId);

		if (data != null) {
			// data增加字段
			data.put("currentid", materialNumber);
			data.put("className", baseLevel3GroupName);

			String priceStr = this.getCache().get(PRE_PRICE);
			String countStr = this.getCache().get(PRE_TOTAL_COUNT);
			// Amount = cached price × cached total count, rounded half-up to two places. For
			// example, "12.35" × "100.00" gives 1235.0000, which becomes 1235.00. If either value
			// is missing, for instance because the prediction has not yet succeeded, the amount is
			// zero.
			if (!StringUtils.isEmpty(priceStr) && !StringUtils.isEmpty(countStr)) {
				BigDecimal price = new BigDecimal(priceStr);
				BigDecimal count = new BigDecimal(countStr);
				BigDecimal fpreamount = price.multiply(count);
				BigDecimal bd = fpreamount.setScale(2, RoundingMode.HALF_UP);
				data.put("fpreamount", bd);

				addCurrentMaterial(data, materialNumber, materialName, bd);
			} else {
				data.put("fpreamount", new BigDecimal(0));

				addCurrentMaterial(data, materialNumber, materialName, new BigDecimal(0));
			}

			HashMap<String, Object> customData = new HashMap<>();
			customData.put("containerId", "ai_ids_ns_mats_sales_ana");
			customData.put("chartType", "ids_sku_ana");
			customData.put("timestamp", new Date().getTime());
			customData.put("data", data);
			customData.put("uniqueCode", "ids_sku_ana_" + this.getView().getPageId());
			customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
			customData.put("pageId", this.getView().getPageId());
			CustomControl customControl = this.getControl("ai_ids_ns_mats_sales_ana");
			customControl.setData(customData);
		} else {
			HashMap<String, Object> customData = new HashMap<>();
			customData.put("containerId", "ai_ids_ns_mats_sales_ana");
			customData.put("chartType", "ids_sku_ana");
			customData.put("timestamp", new Date().getTime());
			customData.put("data", new JSONObject());
			customData.put("uniqueCode", "ids_sku_ana_" + this.getView().getPageId());
			customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
			customData.put("pageId", this.getView().getPageId());
			CustomControl customControl = this.getControl("ai_ids_ns_mats_sales_ana");
			customControl.setData(customData);
		}
	}

	/**
	 * Adds the current material to the fdata array with the given amount and a zero percentage. A
	 * row with the same id is removed first so that the new row, appended last, replaces it.
	 */
	private void addCurrentMaterial(JSONObject data, String materialNumber, String materialName, BigDecimal fpreamount) {
		JSONArray fdata = data.getJSONArray("fdata");

		JSONObject material = new JSONObject();
		material.put("id", materialNumber);
		material.put("name", materialName);
		material.put("famount", fpreamount);
		material.put("famountpercent", new BigDecimal(0));

		if (fdata != null && fdata.size() > 0) {
			// 先判断是否已经存在该物料，存在就删除
			for (int i = 0; i < fdata.size(); i++) {
				JSONObject item = fdata.getJSONObject(i);
				String number = item.getString("id");
				if (StringUtils.equals(number, materialNumber)) {
					fdata.remove(i);
				}
			}
			fdata.add(material);
		} else {
			JSONArray array = new JSONArray();
			array.add(material);
			data.put("fdata", array);
		}
	}

	// 初始化价格段数量分析数据
	private void initQtyAnalystData(String baseLevel3GroupName, String orgNumber, String warehouseNumber,
			Long materialMasterId) {
		// Feeds the bar chart; the group name is attached to the data even when the service
		// returns null.
		JSONObject data = realtimePredictService.priceQtyAnalysis(orgNumber, warehouseNumber, materialMasterId);
		Label baselevelSkuLabel = this.getControl("baselevel_qty");
		baselevelSkuLabel.setText(StringUtils.isEmpty(baseLevel3GroupName) ? "" : baseLevel3GroupName + "-");

		if (data != null) {
			HashMap<String, Object> customData = new HashMap<>();
			customData.put("chartType", "ids_sku_bar");
			customData.put("containerId", "ai_ids_ns_price_qty_ana");
			customData.put("timestamp", new Date().getTime());
			// 附加末级分组名称
			data.put("baseLevelLastGroupName", baseLevel3GroupName);
			customData.put("data", data);
			customData.put("uniqueCode", "ids_qty_pie_" + this.getView().getPageId());
			customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
			customData.put("pageId", this.getView().getPageId());
			CustomControl customControl = this.getControl("ai_ids_ns_price_qty_ana");
			customControl.setData(customData);
		} else {
			HashMap<String, Object> customData = new HashMap<>();
			customData.put("containerId", "ai_ids_ns_price_qty_ana");
			customData.put("chartType", "ids_sku_bar");
			customData.put("timestamp", new Date().getTime());
			JSONObject jo = new JSONObject();
			jo.put("baseLevelLastGroupName", baseLevel3GroupName);
			customData.put("data", jo);
			customData.put("uniqueCode", "ids_qty_pie_" + this.getView().getPageId());
			customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
			customData.put("pageId", this.getView().getPageId());
			CustomControl customControl = this.getControl("ai_ids_ns_price_qty_ana");
			customControl.setData(customData);
		}
	}

	/**
	 * Reloads the record and sets the view from its stored status. Success parses the JSON kept in
	 * predictdata_tag and draws it; processing triggers an immediate refresh rather than waiting
	 * for the countdown. Any other status changes no view and leaves the countdown running.
	 */
	private String initPredictData(Object pk, String requestId, String number, String name,
			String ffirstdistributiondateStr) {
		DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, "ids_ns_predict_scheme");
		String status = entity.getString("predictstatus");
		if (StringUtils.equalsIgnoreCase(status, "success")) {
			setSuccessPredictResultStatus();
			String predictData = entity.getString("predictdata_tag");

			JSONObject dataObject = JSONObject.parseObject(predictData);
			// When the stored text parses to null, an empty object is drawn, which gives a total
			// of 0.
			JSONObject data = dataObject != null ? dataObject.getJSONObject("data") : new JSONObject();
			displayPredictData(name, number, ffirstdistributiondateStr, data);
			return "processing";
		} else if (StringUtils.equalsIgnoreCase(status, "fail")) {
			setFailPredictResultStatus();
		} else if (StringUtils.equalsIgnoreCase(status, "processing")) {
			setProcessingPredictResultStatus();
			refresh();
		}
		return status;
	}

	/**
	 * Polls the service by the cached request id and stores the returned status, which the next
	 * onCountDownEnd uses to decide whether to keep polling. If the service returns null, the
	 * cache keeps its old status.
	 */
	private void refresh() {
		// The pk comes back from the cache as the String stored in afterCreateNewData.
		Object pk = this.getCache().get(PK);
		String requestId = this.getCache().get(REQUIREID);
		String number = this.getCache().get(NUMBER);
		String name = this.getCache().get(NAME);
		String ffirstdistributiondateStr = this.getCache().get(FIRST_DISTRIBUTION_DATE);

		JSONObject object = realtimePredictService.singlePredictData(requestId);
		if (object != null) {
			String predictStatus = object.getString("predictStatus");
			this.getCache().put(PRE_STATUS, predictStatus);
			if (StringUtils.equalsIgnoreCase(predictStatus, "processing")) {
				setProcessingPredictResultStatus();
			} else if (StringUtils.equalsIgnoreCase(predictStatus, "fail")) {
				setFailPredictResultStatus();

				// Only the status field is changed and saved when the prediction fails.
				DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, "ids_ns_predict_scheme");
				entity.set("predictstatus", "fail");
				SaveServiceHelper.save(new DynamicObject[] { entity });
			} else if (StringUtils.equalsIgnoreCase(predictStatus, "success")) {
				setSuccessPredictResultStatus();

				JSONObject predictData = object.getJSONObject("predictData");
				// On success with no predictData, the view still switches to success and the
				// countdown stops, but nothing is saved or drawn.
				if (predictData != null) {
					JSONObject data = predictData.getJSONObject("data");
					DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, "ids_ns_predict_scheme");
					entity.set("predictstatus", "success");
					entity.set("predictdata", "预测结果数据");
					// The full result JSON goes into predictdata_tag, the field initPredictData
					// parses when the form is opened again.
					entity.set("predictdata_tag", JSONObject.toJSONString(predictData));
					SaveServiceHelper.save(new DynamicObject[] { entity });

					displayPredictData(name, number, ffirstdistributiondateStr, data);
				}
			}
		}
	}

	/**
	 * Pauses and then releases the countdown so that no further end events arrive. The failure
	 * markers and red status text are shown, and the total and result chart are hidden.
	 */
	private void setFailPredictResultStatus() {
		CountDown countDown = this.getControl(COUNT_DOWN_CONTROL);
		countDown.pause();
		countDown.release();

		this.getView().setVisible(Boolean.TRUE, "pre_fail_img");
		this.getView().setVisible(Boolean.TRUE, "pre_fail_tips");
		this.getView().setVisible(Boolean.TRUE, "img_failed");
		this.getView().setVisible(Boolean.FALSE, "img_success");
		this.getView().setVisible(Boolean.FALSE, "img_processing");
		this.getView().setVisible(Boolean.TRUE, "status");
		Label pstatus = this.getControl("status");
		pstatus.setText("预测失败");
		Map<String, Object> map = new HashMap<>();
		map.put("fc", "#FB2323");
		this.getView().updateControlMetadata("status", map);

		this.getView().setVisible(Boolean.FALSE, "total_label");
		this.getView().setVisible(Boolean.FALSE, "ai_ids_ns_predict_data");
	}

	/**
	 * Stops the countdown the same way as the failure path, then shows the green status text
	 * together with the total label and result chart.
	 */
	private void setSuccessPredictResultStatus() {
		CountDown countDown = this.getControl(COUNT_DOWN_CONTROL);
		countDown.pause();
		countDown.release();

		this.getView().setVisible(Boolean.FALSE, "pre_fail_img");
		this.getView().setVisible(Boolean.FALSE, "pre_fail_tips");
		this.getView().setVisible(Boolean.FALSE, "img_failed");
		this.getView().setVisible(Boolean.TRUE, "img_success");
		this.getView().setVisible(Boolean.FALSE, "img_processing");
		this.getView().setVisible(Boolean.TRUE, "status");
		Label pstatus = this.getControl("status");
		pstatus.setText("预测成功");
		Map<String, Object> map = new HashMap<>();
		map.put("fc", "#1BA854");
		this.getView().updateControlMetadata("status", map);

		this.getView().setVisible(Boolean.TRUE, "total_label");
		this.getView().setVisible(Boolean.TRUE, "ai_ids_ns_predict_data");
	}

	/**
	 * Leaves the countdown untouched so that polling continues; it shows the blue in-progress
	 * status and hides the total and result chart.
	 */
	private void setProcessingPredictResultStatus() {
		this.getView().setVisible(Boolean.FALSE, "pre_fail_img");
		this.getView().setVisible(Boolean.FALSE, "pre_fail_tips");
		this.getView().setVisible(Boolean.FALSE, "img_failed");
		this.getView().setVisible(Boolean.FALSE, "img_success");
		this.getView().setVisible(Boolean.TRUE, "img_processing");
		this.getView().setVisible(Boolean.TRUE, "status");
		Label pstatus = this.getControl("status");
		pstatus.setText("预测中");
		Map<String, Object> map = new HashMap<>();
		map.put("fc", "#5582F3");
		this.getView().updateControlMetadata("status", map);

		this.getView().setVisible(Boolean.FALSE, "total_label");
		this.getView().setVisible(Boolean.FALSE, "ai_ids_ns_predict_data");
	}

	/**
	 * Sums every number in the nested ndarray after rounding each one half-up to an integer. For
	 * example, [[1.4, 2.5], [3.6]] gives 1 + 3 + 4 = 8. It then caches and displays the total and
	 * sends the series to the result chart.
	 */
	private void displayPredictData(String name, String number, String ffirstdistributiondateStr, JSONObject data) {
		BigDecimal total = new BigDecimal(0);
		if (data != null) {
			JSONArray ndarray = data.getJSONArray("ndarray");

			if (ndarray != null && !ndarray.isEmpty()) {

				for (int i = 0; i < ndarray.size(); i++) {
					JSONArray arr = ndarray.getJSONArray(i);
					for (int j = 0; j < arr.size(); j++) {
						BigDecimal bd = arr.getBigDecimal(j);
						total = total.add(bd.setScale(0, RoundingMode.HALF_UP));
					}
				}
			}
		}

		// 预测总数量
		Label predict_data_total = this.getControl("predict_data_total");
		NumberFormat nf = NumberFormat.getInstance();

		// The cached form keeps two decimals, e.g. "8.00", because initMaterialSalesAnalysis
		// parses it with BigDecimal.
		this.getCache().put(PRE_TOTAL_COUNT, String.valueOf(total.setScale(2, RoundingMode.HALF_UP)));
		// The displayed form uses the default locale's NumberFormat, so grouping and the decimal
		// mark follow that locale.
		predict_data_total.setText(nf.format(total.setScale(2, RoundingMode.HALF_UP)));

		// The chart periods are derived from the first distribution date string cached earlier.
		List<String> periodList = DateUtils.getNewProductPredictPeriodList(ffirstdistributiondateStr);

		JSONObject dataJo = new JSONObject();
		JSONArray dataList = new JSONArray();
		JSONObject dataItem = new JSONObject();
		dataItem.put("name", name);
		dataItem.put("number", number);
		dataItem.put("data", data);
		dataList.add(dataItem);
		dataJo.put("periodList", periodList);
		dataJo.put("dataList", dataList);

		HashMap<String, Object> customData = new HashMap<>();
		customData.put("containerId", "ai_ids_ns_predict_data");
		customData.put("chartType", "ids_predict_result");
		customData.put("timestamp", new Date().getTime());
		// Unlike the analysis charts, this uniqueCode is the bare page id, with no prefix.
		customData.put("uniqueCode", this.getView().getPageId());
		customData.put("data", dataJo);
		customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
		customData.put("pageId", this.getView().getPageId());
		CustomControl customControl = this.getControl("ai_ids_ns_predict_data");
		customControl.setData(customData);
	}
}
