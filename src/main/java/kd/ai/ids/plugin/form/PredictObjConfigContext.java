/*
 * Keeps the query state of a prediction-object list page in an IdsPageCache, so that the form and
 * its data provider can share it across requests. Each getter reads from the injected cache under
 * a fixed key, and each setter writes to it under the same key. Queries and results are written as
 * fastjson text and read back through the cache's typed getters. Numbers and the view flag are
 * written with String.valueOf and parsed on read, giving false or 0 when the key is absent. The
 * list setters skip null or empty input, so these values can only be replaced, never cleared.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;

public class PredictObjConfigContext {
    /**
     * Key for the raw JSON records of the latest successful page, which the data provider writes
     * after each query.
     */
    private static final String KEY_CACHE_PREDICT_DETAIL_DATA_LIST = "predictdetaildata";

    private static final String KEY_CACHE_PREDICT_DETAIL_FIELD_LIST = "predictdetailfieldlist";
    private static final String KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST = "predimenttypeFilterLabelIdList";
    private static final String KEY_CACHE_CURRENT_FMODELTYPEID = "currentFmodeltypeid";
    private static final String KEY_CACHE_CURRENT_FPREVALUETYPE = "currentFprevaluetype";
    private static final String KEY_CACHE_CURRENT_FPRETIMETYPE = "currentFpretimetype";

    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";
    private static final String KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY = "defaultFilterItemQuery";

    private static final String KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT= "currentLastDetailBaseResult";

    private static final String KEY_CURRENT_ANA_YEAR_TREND_DATA = "CurrentAnaYearTrendData";
    private static final String KEY_CURRENT_ANA_LAST_TREND_DATA = "CurrentAnaLastTrendData";
    private static final String KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA = "CurrentAnaLastTrendDetailData";
    private static final String KEY_SHOW_LIST_VIEW = "showListView";
    private static final String KEY_PAGE_SIZE = "pageSize";
    private static final String KEY_PAGE_INDEX = "pageIndex";
    private static final String KEY_LAST_REQUEST_TIMESTAMP = "lastRequestTimestamp";
    /**
     * The only store behind every accessor, so two contexts built on the same cache see the same
     * values.
     */
    private final IdsPageCache cache;
    public PredictObjConfigContext(IdsPageCache cache) {
        this.cache = cache;
    }
    public IdsPageCache getCache(){
        return this.cache;
    }

    /**
     * This key is a literal rather than a constant, so it must stay in step with any other code
     * that reads "subServiceId" from the same cache.
     */
    public String getSubServiceId() {
        return this.getCache().get("subServiceId");
    }

    public void setSubServiceId(String subServiceId) {
        this.getCache().put("subServiceId",subServiceId);
    }

    public List<String> getPredictDetailFieldList() {
        return this.getCache().getAsList(KEY_CACHE_PREDICT_DETAIL_FIELD_LIST, String.class);
    }

    /**
     * A null or empty list returns early and leaves any earlier list in place. The data provider
     * treats a missing list differently from a present one when it checks sort and filter fields.
     */
    public void setPredictDetailFieldList(List<String> fieldList) {
        if(fieldList == null || fieldList.isEmpty()){
            return;
        }
        this.getCache().put(KEY_CACHE_PREDICT_DETAIL_FIELD_LIST,fieldList);
    }

    /**
     * The data provider calls this after every successful query, so an empty page keeps the
     * previous page's records.
     */
    public void setBillDataList(List<JSONObject> dataList){
        if(dataList == null || dataList.isEmpty()){
            return;
        }
        this.getCache().put(KEY_CACHE_PREDICT_DETAIL_DATA_LIST,dataList);
    }
    public List<JSONObject> getBillDataList(){
        return this.getCache().getAsList(KEY_CACHE_PREDICT_DETAIL_DATA_LIST, JSONObject.class);
    }
    public List<String> getPreDimentTypeFilterLabelIdList() {
        return this.getCache().getAsList(KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST ,String.class);
    }

    /**
     * Null or empty input is ignored in the same way as for the field list.
     */
    public void setPreDimentTypeFilterLabelIdList(List<String> predimenttypeFilterLabelIdList) {
        if(predimenttypeFilterLabelIdList == null || predimenttypeFilterLabelIdList.isEmpty()){
            return;
        }
        this.getCache().put(KEY_CACHE_PREDIMENTTYPE_FILTER_LABEL_ID_LIST, predimenttypeFilterLabelIdList);
    }

    public String getCurModelTypeId() {
        return this.getCache().get(KEY_CACHE_CURRENT_FMODELTYPEID);
    }

    public void setCurModelTypeId(String currentFmodeltypeid) {
        this.getCache().put(KEY_CACHE_CURRENT_FMODELTYPEID,currentFmodeltypeid);
    }

    public String getCurPreValueType() {
        return this.getCache().get(KEY_CACHE_CURRENT_FPREVALUETYPE);
    }

    public void setCurPreValueType(String currentFprevaluetype) {
        this.getCache().put(KEY_CACHE_CURRENT_FPREVALUETYPE,currentFprevaluetype);
    }

    public String getCurPreTimeType() {
        return this.getCache().get(KEY_CACHE_CURRENT_FPRETIMETYPE);
    }

    public void setCurPreTimeType(String currentFpretimetype) {
        this.getCache().put(KEY_CACHE_CURRENT_FPRETIMETYPE,currentFpretimetype);
    }

    public PredictObjListQuery getCurFilterItemQuery() {
        return this.getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY,PredictObjListQuery.class);
    }

    /**
     * Only the JSON text is cached, so later changes to the passed object are not seen. The data
     * provider writes the query back after editing it for exactly this reason.
     */
    public void setCurFilterItemQuery(PredictObjListQuery currentFilterItemQuery) {
        this.getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY,JSON.toJSONString(currentFilterItemQuery));
    }

    public PredictObjListQuery getDefaultFilterItemQuery() {
        return this.getCache().getAsObject(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY,PredictObjListQuery.class);
    }

    public void setDefaultFilterItemQuery(PredictObjListQuery defaultFilterItemQuery) {
        this.getCache().put(KEY_CACHE_DEFAULT_FILTER_ITEM_QUERY,JSON.toJSONString(defaultFilterItemQuery));
    }

    /**
     * The getter and setCurrDetailListBaseResult use the same key, even though their names differ.
     */
    public BaseResult getCurLastDetailBaseResult() {
        return this.getCache().getAsObject(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT,BaseResult.class);
    }
    /**
     * A null result is stored as an empty string rather than left out, so the key always exists
     * after this call.
     */
    public void setCurrDetailListBaseResult(BaseResult currentLastDetailBaseResult) {
        if(null == currentLastDetailBaseResult){
            this.getCache().put(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT,"");
        }else{
            this.getCache().put(KEY_CACHE_CURRENT_LAST_DETAIL_BASE_RESULT,JSON.toJSONString(currentLastDetailBaseResult));
        }
    }

    public String getCurAnaYearTrendData() {
        return this.getCache().get(KEY_CURRENT_ANA_YEAR_TREND_DATA);
    }
    public void setCurAnaYearTrendData(String trendData) {
        this.getCache().put(KEY_CURRENT_ANA_YEAR_TREND_DATA,trendData);
    }

    public String getCurAnaLastTrendData() {
        return this.getCache().get(KEY_CURRENT_ANA_LAST_TREND_DATA);
    }
    public void setCurAnaLastTrendData(String trendData) {
        this.getCache().put(KEY_CURRENT_ANA_LAST_TREND_DATA,trendData);
    }

    public String getCurAnaLastTrendDetailData() {
        return this.getCache().get(KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA);
    }
    public void setCurAnaLastTrendDetailData(String trendData) {
        this.getCache().put(KEY_CURRENT_ANA_LAST_TREND_DETAIL_DATA,trendData);
    }

    /**
     * A missing key reads as false. As with Boolean.parseBoolean, any text other than "true" (in
     * any letter case) also reads as false.
     */
    public boolean getShowListView() {
        String showListViewCacheValue = this.getCache().get(KEY_SHOW_LIST_VIEW);
        if(showListViewCacheValue != null){
            return Boolean.parseBoolean(showListViewCacheValue);
        }
        return false;
    }
    public void setShowListView(boolean showQueryController) {
        this.getCache().put(KEY_SHOW_LIST_VIEW, String.valueOf(showQueryController));
    }

    public void setPageSize(int pageSize) {
        this.getCache().put(KEY_PAGE_SIZE,String.valueOf(pageSize));
    }
    /**
     * This returns 0 when the page size was never set. For example, setPageSize(20) stores "20"
     * and this returns 20.
     */
    public int getPageSize() {
        String cacheValue =  this.getCache().get(KEY_PAGE_SIZE);
        if(null != cacheValue){
            return Integer.parseInt(cacheValue);
        }
        return 0;
    }

    public void setPageIndex(int pageIndex) {
        this.getCache().put(KEY_PAGE_INDEX,String.valueOf(pageIndex));
    }
    /**
     * This follows the same rule as the page size: it returns 0 when unset and otherwise parses
     * the stored decimal string.
     */
    public int getPageIndex() {
        String cacheValue =  this.getCache().get(KEY_PAGE_INDEX);
        if(null != cacheValue){
            return Integer.parseInt(cacheValue);
        }
        return 0;
    }

    /**
     * This returns 0 when no timestamp was stored. Because the value is written with
     * String.valueOf(long), any long reads back unchanged.
     */
    public long getLastRequestTimestamp() {
        String cacheValue =  this.getCache().get(KEY_LAST_REQUEST_TIMESTAMP);
        if(null != cacheValue){
            return Long.parseLong(cacheValue);
        }
        return 0;
    }
    public void setLastRequestTimestamp(long timestamp) {
        this.getCache().put(KEY_LAST_REQUEST_TIMESTAMP,String.valueOf(timestamp));
    }
}
