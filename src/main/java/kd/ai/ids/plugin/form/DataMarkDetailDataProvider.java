/*
 * Supplies the data-mark detail list one page at a time from the data-mark service. getData turns
 * the list's paging, sort and filter state into the DataMarkFilterItemQuery held in the shared
 * DataMarkDetailContext, then calls the service. It builds a dynamic row type from the returned
 * field descriptors and fills one row per record. Sort and filter fields are kept only if they
 * appear in the context's detail field list. The total is cached so that getRealCount and
 * getMaxCount can answer without another call, and setCtx must be called before getData.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.query.data.DataMarkFilterItemQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDataMarkService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class DataMarkDetailDataProvider extends ListDataProvider {
	
	private static final Log log = LogFactory.getLog(DataMarkDetailDataProvider.class);
	
	private IDataMarkService dataMarkService = Services.get(IDataMarkService.class);

	private DataMarkDetailContext ctx;

	public DataMarkDetailDataProvider setCtx(DataMarkDetailContext ctx) {
		this.ctx = ctx;
		return this;
	}

	@SuppressWarnings("deprecation")
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// Converts the row offset into a 1-based page number. Start 0 gives page 1, and start 40
		// with limit 20 gives page 3.
		long current = start == 0 ? 1 : (start / limit) + 1;
		
		List<String> predictDetailFieldList = ctx.getPredictDetailFieldList();
		// The list's default id ordering is stripped, so "amount desc,id desc" becomes "amount
		// desc". The first word then names the sort field, and a sort on a field outside the
		// detail field list is dropped. When no field list is cached, the order is passed on
		// unchanged.
		String orderByExpr = getOrderByExpr();
		orderByExpr = StringUtils.replace(orderByExpr, ",id desc", "");
		orderByExpr = StringUtils.replace(orderByExpr, "id desc", "");
		String orderField = "";
		if (StringUtils.isNotEmpty(orderByExpr)) {
			orderField = orderByExpr.split(" ")[0];
			if (predictDetailFieldList != null && !predictDetailFieldList.contains(orderField)) {// 列表排序的值，必须来源于数据明细列表
				orderByExpr = null;
			}
		}
		List<QFilter> qFilterList = getQFilters();
		StringBuffer filters = new StringBuffer();
		if (qFilterList != null) {
			String qFilters = qFilterList.stream().map(String::valueOf).collect(Collectors.joining(" AND ", "[", "]"));
			// The filters are joined into the form "[a AND b]": strips the brackets, then splits on
			// " AND ".
			qFilters = qFilters.substring(1, qFilters.length() - 1);// 去掉开头结尾的中括号
			String[] filterArr = qFilters.split(" AND ");
			if (filterArr != null && filterArr.length > 0) {
				for (String filter : filterArr) {
					// The first word of each condition is its field, and only conditions on detail
					// fields are kept, rejoined with " AND ". With fa as the only detail field,
					// "fa = 1 AND x = 2" keeps "fa = 1". Without a cached field list, every
					// condition is dropped.
					String filterField = filter.split(" ")[0];
					if (predictDetailFieldList != null && predictDetailFieldList.contains(filterField)) {
						filters = StringUtils.isEmpty(filters.toString()) ? filters.append(filter)
								: filters.append(" AND ").append(filter);
					}
				}
			}
		}
		RequestContext rc = RequestContext.get();

		// The cached query supplies the sub-service and the other criteria. Paging, order and
		// filters are overwritten here and saved back before the service call, so the context
		// holds the last query sent.
		DataMarkFilterItemQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
		currentFilterItemQuery.setCurrent(current);
		currentFilterItemQuery.setSize((long)limit);
		currentFilterItemQuery.setOrderByExpr(orderByExpr);
		currentFilterItemQuery.setFilters(filters.toString());
		currentFilterItemQuery.setNeedRecord(true);
		
		ctx.setCurFilterItemQuery(currentFilterItemQuery);
		BaseResult baseResult = this.dataMarkService.getDataMarkDetailList(rc.getOrgId(), currentFilterItemQuery);

		DynamicObjectType dynamicObjectType = new DynamicObjectType("ids_data_mark_details");
		DynamicObjectCollection data = new DynamicObjectCollection(dynamicObjectType, null);

		// On failure an empty collection is returned and a failed result replaces the last result.
		// The cached total and the query result keep their previous values.
		if (baseResult == null || !Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) || baseResult.getData() == null) {
			ctx.setCurLastDetailBaseResult(BaseResult.fail("", ""));
			return data;
		}
		
		// 查询成功则记录本次成功的查询结果信息
		ctx.setCurLastDetailBaseResult(baseResult);
		JSONObject dataJo = baseResult.getDataAsJSONObject();
		String[] properties = new String[0];
		String[] lowerProperties = new String[0];
		String[] propertyTypes = new String[0];
		JSONArray fieldsJa = dataJo.getJSONArray("fields");
		JSONObject resultJo = dataJo.getJSONObject("result");
		JSONArray recordsJa = resultJo.getJSONArray("records");
		
		// Collects each record's fpredimentypeCode for a single batch lookup of mark counts, which
		// the isMark column uses below.
		List<String> fpredimentypeCodeList = new ArrayList<>();
		if (recordsJa != null && !recordsJa.isEmpty()) {
			for (int i = 0; i < recordsJa.size(); i++) {
				JSONObject recordJo = recordsJa.getJSONObject(i);
				fpredimentypeCodeList.add(recordJo.getString("fpredimentypeCode"));
			}
		}
		Map<String, Integer> codeMarkCountMap = dataMarkService.getCodeMarkCountMap(rc.getOrgId(), currentFilterItemQuery.getSubServiceId(), fpredimentypeCodeList);
		
		if (fieldsJa != null && !fieldsJa.isEmpty()) {
			properties = new String[fieldsJa.size()];
			lowerProperties = new String[fieldsJa.size()];
			propertyTypes = new String[fieldsJa.size()];
			// Row properties are named by the lower-cased field id, while values are read from
			// records by the original id.
			for (int i = 0; i < fieldsJa.size(); i++) {
				JSONObject fieldJo = fieldsJa.getJSONObject(i);
				String fieldId = fieldJo.getString("id");
				properties[i] = fieldId;
				lowerProperties[i] = fieldId != null ? fieldId.toLowerCase() : null;
				propertyTypes[i] = fieldJo.getString("fieldType");
			}

		}

		for (int p = 0; p < properties.length; p++) {
			String prop = lowerProperties[p];
			DynamicSimpleProperty dsp = null;
			try {
				// The fieldType text is used as a Java class name for the property type; an
				// unknown class is logged.
				dsp = new DynamicSimpleProperty(prop, Class.forName(propertyTypes[p]), null);
			} catch (ClassNotFoundException e) {
				log.info(CommonUtil.getStackTrace(e));
			}
			dynamicObjectType.addProperty(dsp);
		}
		
		long total = resultJo.getLongValue("total");
		List<JSONObject> dataList = new ArrayList<>();
		if (recordsJa != null && !recordsJa.isEmpty()) {
			for (int i = 0; i < recordsJa.size(); i++) {
				JSONObject recordJo = recordsJa.getJSONObject(i);
				dataList.add(recordJo);

				DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
				for (int p = 0; p < properties.length; p++) {
					String property = properties[p];
					if (property != null) {
						Object val = recordJo.get(property);

						// BigDecimal.class.toString() is "class java.math.BigDecimal", so its
						// second word is the class name that fieldType is compared with. Money
						// values lose their thousands separators, so "1,234.50" becomes "1234.50",
						// and a null value becomes 0.
						String decimalType = BigDecimal.class.toString();
						if (propertyTypes[p].equals(decimalType.split(" ")[1])) {// 如果是金额类型
							val = (val == null) ? 0 : val.toString().replace(",", "");// 去除千分符
						}
						String lowerProperty = lowerProperties[p];
						// isMark is recomputed from the mark counts. A code with a count above 0
						// gets YES, and a code missing from the map counts as 0 and gets NO.
						if (StringUtils.equalsIgnoreCase(lowerProperty, "isMark") && codeMarkCountMap != null) {// 是否标识动态字段
							val = codeMarkCountMap.getOrDefault(recordJo.getString("fpredimentypeCode"), 0) > 0
									? YesNoEnum.YES.getKey() : YesNoEnum.NO.getKey();
						}
						
						dynamicObject.set(lowerProperty, val);
					}
				}
				data.add(dynamicObject);
			}
		}
		
		// Total and the query result are updated on every successful query, including an empty
		// page.
		getQueryResult().setCollection(data);
		getQueryResult().setDataCount((int)total);
		// Cached as a string so getRealCount can read it without querying again.
		ctx.getCache().put("total", String.valueOf(total));
		
		// Keeps this page's raw records. An empty page leaves the previous list cached, because
		// setBillDataList ignores empty input.
		ctx.setBillDataList(dataList);
		
		return data;
	}
	
	public int getRealCount() {
		// Returns 0 if getData has not yet cached a total.
		String total = ctx.getCache().get("total");
		return total == null ? 0 : Integer.parseInt(total);
	}
	
	public int getMaxCount() {
		// Reports the same cached total, so the list's maximum comes from the service's total
		// rather than from the rows held.
		return getRealCount();
	}
	
}
