/*
 * Relays forecast result analysis requests to the server for one organization: scheme lists,
 * dimension filter items and their values, the home overview, yearly and latest trends, detail
 * lists with summary and export, influence factors and algorithm errors. Each method posts to a
 * path under one shared prefix. The request body is built either from name/value pairs or from a
 * serialized query object. The method returns the server's array, its object, or the whole
 * BaseResult. No state is kept between calls.
 */
package kd.ai.ids.core.service.impl;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.query.data.PredictDetailExportProgressQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IAnaResultService;

/**
 * 预测结果分析：方案、维度过滤项、趋势、明细与引出均取自服务端
 */
public class AnaResultServiceImpl extends AbstractIdsService implements IAnaResultService {

    /**
     * Common path prefix. Each method appends its own suffix, so changing it moves every endpoint
     * of this class together.
     */
    private static final String PREFIX = "/ids/clientproxy/anaresult/";

    @Override
    public JSONArray getOnlineSchemeList(long orgId, String subServiceId) {
        // Sends the same parameters as the full scheme list below; only the path differs, so the
        // server decides which schemes count as online.
        return postForArray(orgId, PREFIX + "scheme/online/list", params("subServiceId", subServiceId));
    }

    @Override
    public JSONArray getAllSchemeList(long orgId, String subServiceId) {
        return postForArray(orgId, PREFIX + "scheme/list", params("subServiceId", subServiceId));
    }

    @Override
    public JSONObject getFilterItem(long orgId, String subServiceId, String fmodeltypeid, boolean fisOutlier) {
        return postForObject(orgId, PREFIX + "filteritem/get",
                params("subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid, "fisOutlier", fisOutlier));
    }

    /**
     * current and limit page through the values of one filter label and search narrows them.
     * prevFilterValues carries the choices already made on other levels. All of them are sent
     * unchanged for the server to apply.
     */
    @Override
    public JSONObject getFilterItemValueLevel(long orgId, String subServiceId, String fmodeltypeid, int current, int limit,
            String labelId, String search, List<FilterItemValuesDTO> prevFilterValues, boolean fisOutlier) {
        return postForObject(orgId, PREFIX + "filteritem/value/level", params("subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid,
                "current", current, "limit", limit, "labelId", labelId, "search", search, "prevFilterValues", prevFilterValues,
                "fisOutlier", fisOutlier));
    }

    /**
     * Returns the whole BaseResult rather than only its data, as the detail list, summary and
     * export calls also do, so callers read the server's status themselves.
     */
    @Override
    public BaseResult getHomeOverview(long orgId, HomeOverviewQuery query) {
        return post(orgId, PREFIX + "home/overview", json(query));
    }

    @Override
    public JSONObject getYearTrend(long orgId, FilterItemQuery query) {
        return postForObject(orgId, PREFIX + "trend/year", json(query));
    }

    @Override
    public JSONObject getLastTrend(long orgId, FilterItemQuery query) {
        return postForObject(orgId, PREFIX + "trend/last", json(query));
    }

    @Override
    public JSONObject getLastTrendDetail(long orgId, FilterItemQuery query) {
        return postForObject(orgId, PREFIX + "trend/last/detail", json(query));
    }

    @Override
    public BaseResult getLastDetailList(long orgId, FilterItemQuery query) {
        return post(orgId, PREFIX + "detail/list", json(query));
    }

    @Override
    public BaseResult getLastDetailListSummary(long orgId, FilterItemQuery query) {
        return post(orgId, PREFIX + "detail/summary", json(query));
    }

    @Override
    public BaseResult getLastDetailListExport(long orgId, FilterItemQuery query) {
        return post(orgId, PREFIX + "detail/export", json(query));
    }

    @Override
    public JSONObject getLastDetailListExportProgress(long orgId, PredictDetailExportProgressQuery query) {
        return postForObject(orgId, PREFIX + "detail/export/progress", json(query));
    }

    /**
     * Unwraps the url field of the response; the result is null when the server returns no data
     * object.
     */
    @Override
    public String getLastDetailListExportFileUrl(long orgId, String subServiceId, String requestId) {
        JSONObject data = postForObject(orgId, PREFIX + "detail/export/url", params("subServiceId", subServiceId, "requestId", requestId));
        return data == null ? null : data.getString("url");
    }

    /**
     * parentId is put into the same body as the query's serialized fields, so the server receives
     * them side by side.
     */
    @Override
    public JSONObject getInfluenceFactor(long orgId, FilterItemQuery query, String parentId) {
        JSONObject params = json(query);
        params.put("parentId", parentId);
        return postForObject(orgId, PREFIX + "influence/factor", params);
    }

    @Override
    public JSONArray getAlgorithmError(long orgId, FilterItemQuery query) {
        return postForArray(orgId, PREFIX + "algorithm/error", json(query));
    }
}
