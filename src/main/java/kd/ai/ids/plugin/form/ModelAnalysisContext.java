/*
 * Keeps the state of a model analysis page in an IdsPageCache under fixed string keys, so any
 * instance built on the same cache sees the same values. Plain strings are stored as they are.
 * Lists are put directly and read back with getAsList. FilterItemQuery and BaseResult are written
 * as fastjson strings and read back with getAsObject. Booleans and numbers are stored as their
 * string form and parsed on read, with false or 0 when the key was never set. The three list
 * setters ignore null or empty input, so an earlier list stays cached.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.response.BaseResult;

public class ModelAnalysisContext {
    private static final String KEY_CACHE_PREDICT_DETAIL_DATA_LIST = "predictdetaildata";
    private static final String KEY_CACHE_PREDICT_DETAIL_FIELD_LIST = "predictdetailfieldlist";
    private static final String KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST = "predimenttypeFilterLabelIdList";
    private static final String KEY_CACHE_CURRENT_FMODELTYPEID = "currentFmodeltypeid";
    private static final String KEY_CACHE_CURRENT_FPREVALUETYPE = "currentFprevaluetype";
    private static final String KEY_CACHE_CURRENT_FPRETIMETYPE = "currentFpretimetype";
    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";
    private static final String KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY = "defaultFilterItemQuery";
    private static final String KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT = "currentLastDetailBaseResult";
    private static final String KEY_CURRENT_ANA_YEAR_TREND_DATA = "CurrentAnaYearTrendData";
    private static final String KEY_CURRENT_ANA_LAST_TREND_DATA = "CurrentAnaLastTrendData";
    private static final String KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA = "CurrentAnaLastTrendDetailData";
    private static final String KEY_SHOW_LIST_VIEW = "showListView";
    private static final String KEY_PAGE_SIZE = "pageSize";   // 每页大小
    private static final String KEY_PAGE_INDEX = "pageIndex";   // 当前页数
    private static final String KEY_LAST_REQUEST_TIMESTAMP = "lastRequestTimestamp";
    /**
     * Every getter and setter reads or writes through this cache, which the caller supplies.
     */
    private final IdsPageCache cache;

    public ModelAnalysisContext(IdsPageCache cache) {
        this.cache = cache;
    }

    public IdsPageCache getCache() {
        return cache;
    }

    /**
     * Uses a literal key rather than one of the constants above.
     */
    public String getSubServiceId() {
        return getCache().get("subServiceId");
    }

    public void setSubServiceId(String subServiceId) {
        getCache().put("subServiceId", subServiceId);
    }

    // 获取预测详情字段集
    public List<String> getPredictDetailFieldList() {
        return getCache().getAsList(KEY_CACHE_PREDICT_DETAIL_FIELD_LIST, String.class);
    }

    // 保存预测详情字段集
    public void setPredictDetailFieldList(List<String> fieldList) {
        // A null or empty list is ignored rather than stored, so the previously cached field list
        // stays.
        if (fieldList == null || fieldList.isEmpty()) {
            return;
        }
        getCache().put(KEY_CACHE_PREDICT_DETAIL_FIELD_LIST, fieldList);
    }

    // 保存预测详情数据集合
    public void setBillDataList(List<JSONObject> dataList) {
        // Same rule: a null or empty list keeps the previously cached detail rows.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        getCache().put(KEY_CACHE_PREDICT_DETAIL_DATA_LIST, dataList);
    }

    // 获取预测详情数据集合
    public List<JSONObject> getBillDataList() {
        return getCache().getAsList(KEY_CACHE_PREDICT_DETAIL_DATA_LIST, JSONObject.class);
    }

    // 指定维度类型查询的维度ID集合
    public List<String> getPreDimentTypeFilterLabelIdList() {
        return getCache().getAsList(KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST, String.class);
    }

    public void setPreDimentTypeFilterLabelIdList(List<String> predimenttypeFilterLabelIdList) {
        // Same rule: a null or empty list keeps the previously cached label IDs.
        if (predimenttypeFilterLabelIdList == null || predimenttypeFilterLabelIdList.isEmpty()) {
            return;
        }
        getCache().put(KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST, predimenttypeFilterLabelIdList);
    }

    public String getCurModelTypeId() {
        return getCache().get(KEY_CACHE_CURRENT_FMODELTYPEID);
    }

    public void setCurModelTypeId(String currentFmodeltypeid) {
        getCache().put(KEY_CACHE_CURRENT_FMODELTYPEID, currentFmodeltypeid);
    }

    public String getCurPreValueType() {
        return getCache().get(KEY_CACHE_CURRENT_FPREVALUETYPE);
    }

    public void setCurPreValueType(String currentFprevaluetype) {
        getCache().put(KEY_CACHE_CURRENT_FPREVALUETYPE, currentFprevaluetype);
    }

    public String getCurPreTimeType() {
        return getCache().get(KEY_CACHE_CURRENT_FPRETIMETYPE);
    }

    public void setCurPreTimeType(String currentFpretimetype) {
        getCache().put(KEY_CACHE_CURRENT_FPRETIMETYPE, currentFpretimetype);
    }

    public FilterItemQuery getCurFilterItemQuery() {
        return getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, FilterItemQuery.class);
    }

    public void setCurFilterItemQuery(FilterItemQuery currentFilterItemQuery) {
        // Stored as a JSON string so that getCurFilterItemQuery can rebuild the object with
        // getAsObject.
        getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSON.toJSONString(currentFilterItemQuery));
    }

    public FilterItemQuery getDefaultFilterItemQuery() {
        return getCache().getAsObject(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY, FilterItemQuery.class);
    }

    public void setDefaultFilterItemQuery(FilterItemQuery defaultFilterItemQuery) {
        getCache().put(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY, JSON.toJSONString(defaultFilterItemQuery));
    }

    public BaseResult getCurLastDetailBaseResult() {
        return getCache().getAsObject(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT, BaseResult.class);
    }

    public void setCurLastDetailBaseResult(BaseResult currentLastDetailBaseResult) {
        // A null result is written as an empty string, which replaces any earlier JSON under this
        // key.
        if (currentLastDetailBaseResult == null) {
            getCache().put(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT, "");
        } else {
            getCache().put(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT, JSON.toJSONString(currentLastDetailBaseResult));
        }
    }

    /**
     * The trend payload is kept as a raw string; callers serialize it before storing and parse it
     * after reading.
     */
    public String getCurAnaYearTrendData() {
        return getCache().get(KEY_CURRENT_ANA_YEAR_TREND_DATA);
    }

    public void setCurAnaYearTrendData(String trendData) {
        getCache().put(KEY_CURRENT_ANA_YEAR_TREND_DATA, trendData);
    }

    public String getCurAnaLastTrendData() {
        return getCache().get(KEY_CURRENT_ANA_LAST_TREND_DATA);
    }

    public void setCurAnaLastTrendData(String trendData) {
        getCache().put(KEY_CURRENT_ANA_LAST_TREND_DATA, trendData);
    }

    public String getCurAnaLastTrendDetailData() {
        return getCache().get(KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA);
    }

    public void setCurAnaLastTrendDetailData(String trendDetailData) {
        getCache().put(KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA, trendDetailData);
    }

    /**
     * A missing key gives false. Any stored text other than "true" (case ignored) also parses to
     * false.
     */
    public boolean getShowListView() {
        String showListView = getCache().get(KEY_SHOW_LIST_VIEW);
        if (showListView != null) {
            return Boolean.parseBoolean(showListView);
        } else {
            return false;
        }
    }

    public void setShowListView(boolean showListView) {
        getCache().put(KEY_SHOW_LIST_VIEW, String.valueOf(showListView));
    }

    public void setPageSize(int pageSize) {
        getCache().put(KEY_PAGE_SIZE, String.valueOf(pageSize));
    }

    /**
     * Reads back the string written by setPageSize, so setPageSize(20) stores "20" and this
     * returns 20. A missing key returns 0, and text that is not an integer throws
     * NumberFormatException.
     */
    public int getPageSize() {
        String value = getCache().get(KEY_PAGE_SIZE);
        if (value != null) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    public void setPageIndex(int pageIndex) {
        getCache().put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
    }

    /**
     * Same scheme as getPageSize: 0 when unset, and a parse error on non-numeric text.
     */
    public int getPageIndex() {
        String value = getCache().get(KEY_PAGE_INDEX);
        if (value != null) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    /**
     * Parsed as a long so that large values such as millisecond timestamps fit. It returns 0L when
     * no timestamp has been stored yet.
     */
    public long getLastRequestTimestamp() {
        String value = getCache().get(KEY_LAST_REQUEST_TIMESTAMP);
        if (value != null) {
            return Long.parseLong(value);
        }
        return 0L;
    }

    public void setLastRequestTimestamp(long timestamp) {
        getCache().put(KEY_LAST_REQUEST_TIMESTAMP, String.valueOf(timestamp));
    }
}
