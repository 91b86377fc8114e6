/*
 * Wraps an IdsPageCache so that the data-mark detail form and its list data provider share query
 * state: filter queries, field and data lists, paging, last results and the selected tab. Values
 * are stored as strings or as JSON text under fixed keys and converted back on read. Each getter
 * therefore sees only what a setter or another user of the same cache wrote.
 * DataMarkDetailDataProvider reads the current filter query and field list before each page load,
 * then writes back the query, the last result and the page's records.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.data.DataMarkFilterItemQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.bos.dataentity.utils.StringUtils;

public class DataMarkDetailContext {
	/**
	 * 缓存-数据明细数据列表
	 */
	private static final String KEY_CACHE_PREDICT_DETAIL_DATA_LIST = "predictdetaildata";	
	/**
	 * 缓存-数据明细表格字段列表
	 */
	private static final String KEY_CACHE_PREDICT_DETAIL_FIELD_LIST = "predictdetailfieldlist";
	/**
	 * 缓存-当前筛选单据分录标签id
	 */
	private static final String KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST = "predimenttypeFilterLabelIdList";
	/**
	 * 缓存-当前筛选的单据类型
	 */
	private static final String KEY_CACHE_CURRENT_FMODELTYPEID = "currentFmodeltypeid";
	/**
	 * 缓存-当前筛选的预测值类型
	 */
	private static final String KEY_CACHE_CURRENT_FPREVALUETYPE = "currentFprevaluetype";
	/**
	 * 缓存-当前筛选条件
	 */
	private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";
	/**
	 * 缓存-默认筛选条件
	 */
	private static final String KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY = "defaultFilterItemQuery";
	/**
	 * 缓存-当前最近一次单据数据
	 */
	private static final String KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT = "currentLastDetailBaseResult";
	/**
	 * 缓存-分页每页的数据大小
	 */
	private static final String KEY_PAGE_SIZE = "pageSize";
	/**
	 * 缓存-分页索引
	 */
	private static final String KEY_PAGE_INDEX = "pageIndex";
	/**
	 * 缓存-最近一次请求时间戳
	 */
	private static final String KEY_LAST_REQUEST_TIMESTAMP = "lastRequestTimestamp";
	/**
	 * 缓存-当前选择的TABKEY
	 */
	private static final String KEY_CACHE_CURRENT_TAB_KEY = "currentTabKey";
	
	/**
	 * TAB_KEY-预测标识
	 */
	private static final String KEY_TAB_KEY_PREDICT = "predict";
	/**
	 * 缓存-数据标识统计
	 */
	private static final String KEY_DATA_MARK_SUMMARY = "dataMarkSummary";
	
	/**
	 * Backing store for all state. The context holds nothing else, so two contexts over the same
	 * cache see the same values.
	 */
	private final IdsPageCache cache;
	
	public DataMarkDetailContext(IdsPageCache cache) {
		this.cache = cache;
	}
	
	public IdsPageCache getCache() {
		return cache;
	}
	
	public String getSubServiceId() {
		return getCache().get("subServiceId");
	}
	
	public void setSubServiceId(String subServiceId) {
		getCache().put("subServiceId", subServiceId);
	}

	public List<String> getPredictDetailFieldList() {
		return getCache().getAsList(KEY_CACHE_PREDICT_DETAIL_FIELD_LIST, String.class);
	}
	/**
	 * A null or empty list is ignored, leaving any previously cached field list in place. getData
	 * keeps checking sort and filter fields against that list.
	 */
	public void setPredictDetailFieldList(List<String> fieldList) {
		if (fieldList == null || fieldList.isEmpty()) {
			return;
		}
		getCache().put(KEY_CACHE_PREDICT_DETAIL_FIELD_LIST, fieldList);
	}
	
	/**
	 * As with the field list, an empty page of records does not overwrite the last non-empty list.
	 */
	public void setBillDataList(List<JSONObject> dataList) {
		if (dataList == null || dataList.isEmpty()) {
			return;
		}
		getCache().put(KEY_CACHE_PREDICT_DETAIL_DATA_LIST, dataList);
	}
	public List<JSONObject> getBillDataList() {
		return getCache().getAsList(KEY_CACHE_PREDICT_DETAIL_DATA_LIST, JSONObject.class);
	}
	
	public List<String> getPreDimentTypeFilterLabelIdList() {
		return getCache().getAsList(KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST, String.class);
	}
	public void setPreDimentTypeFilterLabelIdList(List<String> predimenttypeFilterLabelIdList) {
		if (predimenttypeFilterLabelIdList == null || predimenttypeFilterLabelIdList.isEmpty()) {
			return;
		}
		getCache().put(KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST, predimenttypeFilterLabelIdList);
	}
	
	/**
	 * The query is stored as JSON text, so edits to the returned object are kept only after
	 * setCurFilterItemQuery writes it back, as getData does.
	 */
	public DataMarkFilterItemQuery getCurFilterItemQuery() {
		return (DataMarkFilterItemQuery)getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, DataMarkFilterItemQuery.class);
	}
	
	public void setCurFilterItemQuery(DataMarkFilterItemQuery currentFilterItemQuery) {
		getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSON.toJSONString(currentFilterItemQuery));
	}
	
	public DataMarkFilterItemQuery getDefaultFilterItemQuery() {
		return (DataMarkFilterItemQuery)getCache().getAsObject(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY, DataMarkFilterItemQuery.class);
	}
	
	public void setDefaultFilterItemQuery(DataMarkFilterItemQuery defaultFilterItemQuery) {
		getCache().put(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY, JSON.toJSONString(defaultFilterItemQuery));
	}
	
	public BaseResult getCurLastDetailBaseResult() {
		return (BaseResult)getCache().getAsObject(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT, BaseResult.class);
	}
	
	public void setCurLastDetailBaseResult(BaseResult currentLastDetailBaseResult) {
		// A null result is stored as an empty string, which replaces the previous result.
		if (currentLastDetailBaseResult == null) {
			getCache().put(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT, "");
		} else {
			getCache().put(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT, JSON.toJSONString(currentLastDetailBaseResult));
		}
	}

	public void setPageSize(int pageSize) {
		getCache().put(KEY_PAGE_SIZE, String.valueOf(pageSize));
	}
	
	/**
	 * Returns 0 when nothing is stored, and throws NumberFormatException if the stored text is not
	 * an integer.
	 */
	public int getPageSize() {
		String s = getCache().get(KEY_PAGE_SIZE);
		if (s != null) {
			return Integer.parseInt(s);
		}
		return 0;
	}
	
	public void setPageIndex(int pageIndex) {
		getCache().put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
	}
	
	/**
	 * Returns 0 when no timestamp is stored, and throws NumberFormatException on non-numeric text.
	 */
	public long getLastRequestTimestamp() {
		String s = getCache().get(KEY_LAST_REQUEST_TIMESTAMP);
		if (s != null) {
			return Long.parseLong(s);
		}
		return 0;
	}
	
	public void setLastRequestTimestamp(long timestamp) {
		getCache().put(KEY_LAST_REQUEST_TIMESTAMP, String.valueOf(timestamp));
	}

	/**
	 * Falls back to the "predict" tab when no tab key is stored or the stored key is empty.
	 */
	public String getCurrTabKey() {
		String s = getCache().get(KEY_CACHE_CURRENT_TAB_KEY);
		return StringUtils.isNotEmpty(s) ? s : KEY_TAB_KEY_PREDICT;
	}
	public void setCurrTabKey(String tabKey) {
		getCache().put(KEY_CACHE_CURRENT_TAB_KEY, tabKey);
	}
	
	public BaseResult getDataMarkSummaryBaseResult() {
		return (BaseResult)getCache().getAsObject(KEY_DATA_MARK_SUMMARY, BaseResult.class);
	}
	public void setDataMarkSummaryBaseResult(BaseResult baseResult) {
		// Null handling matches setCurLastDetailBaseResult: a null result is stored as an empty
		// string.
		if (baseResult == null) {
			getCache().put(KEY_DATA_MARK_SUMMARY, "");
		} else {
			getCache().put(KEY_DATA_MARK_SUMMARY, JSON.toJSONString(baseResult));
		}
	}
	
}
