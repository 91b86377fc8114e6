/*
 * Client for product sales analysis on the IDS server, covering scheme lists, first-level
 * dimension values, analysis data, paged filter-item values and sales contribution. Each method
 * posts its arguments as named values under one path prefix and returns the JSON object or array
 * the server sends. Nothing is cached or processed locally.
 */
package kd.ai.ids.core.service.impl;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IMaterialSaleAnaService;

/**
 * 商品分析：方案、维度与分析数据取自服务端
 */
public class MaterialSaleAnaServiceImpl extends AbstractIdsService implements IMaterialSaleAnaService {

    /**
     * Every path in this class is relative to this prefix, contribution calls included.
     */
    private static final String PREFIX = "/ids/clientproxy/materialsale/";

    @Override
    public JSONArray getMaterialSaleSchemeList(long orgId, String subServiceId) {
        return postForArray(orgId, PREFIX + "scheme/list", params("subServiceId", subServiceId));
    }

    @Override
    public JSONArray getDim1levelList(long orgId, String subServiceId, String schemeNumber, String dim1levelType) {
        return postForArray(orgId, PREFIX + "dim1level/list",
                params("subServiceId", subServiceId, "schemeNumber", schemeNumber, "dim1levelType", dim1levelType));
    }

    @Override
    public JSONObject getMaterialSaleAnaData(long orgId, String subServiceId, String schemeNumber, String timeType,
            List<String> dim1levelList, List<String> dim2levelList) {
        // dim1levelList and dim2levelList go into the body as given, and this method does no
        // filtering of its own.
        return postForObject(orgId, PREFIX + "ana", params("subServiceId", subServiceId, "schemeNumber", schemeNumber, "timeType", timeType,
                "dim1levelList", dim1levelList, "dim2levelList", dim2levelList));
    }

    @Override
    public JSONObject getFilterItemValueLevel(long orgId, String subServiceId, String schemeNumber, int current, int limit,
            String dimType, String search, List<String> dim1levelList) {
        // current and limit are paging values sent without any range check here. search and
        // dimType are forwarded untouched.
        return postForObject(orgId, PREFIX + "filteritem/value/level", params("subServiceId", subServiceId, "schemeNumber", schemeNumber,
                "current", current, "limit", limit, "dimType", dimType, "search", search, "dim1levelList", dim1levelList));
    }

    @Override
    public JSONArray getSaleContributeSchemeList(long orgId, String subServiceId) {
        // Contribution schemes come from their own path, separate from getMaterialSaleSchemeList.
        return postForArray(orgId, PREFIX + "contribute/scheme/list", params("subServiceId", subServiceId));
    }

    @Override
    public JSONObject getSaleContributeAna(long orgId, String subServiceId, String schemeNumber, String timeType) {
        return postForObject(orgId, PREFIX + "contribute/ana",
                params("subServiceId", subServiceId, "schemeNumber", schemeNumber, "timeType", timeType));
    }
}
