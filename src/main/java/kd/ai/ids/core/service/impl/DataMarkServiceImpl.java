/*
 * Relays data marking to the server for one organization. It covers detail lists, per-code mark
 * counts, the summary, analysis and tag influence analysis, a paged mark list, and batch save and
 * delete. Each method posts to a path under one prefix. Only the count call reshapes the response,
 * turning the returned object into a map.
 */
package kd.ai.ids.core.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.DataMarkFilterItemQuery;
import kd.ai.ids.core.query.data.DeleteDataMarkQuery;
import kd.ai.ids.core.query.data.SaveDataMarkQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDataMarkService;

/**
 * 数据标注：标注的查询、分析、保存与删除均在服务端
 */
public class DataMarkServiceImpl extends AbstractIdsService implements IDataMarkService {

    /**
     * Shared path prefix for all marking endpoints.
     */
    private static final String PREFIX = "/ids/clientproxy/datamark/";

    @Override
    public BaseResult getDataMarkDetailList(long orgId, DataMarkFilterItemQuery query) {
        return post(orgId, PREFIX + "detail/list", json(query));
    }

    @Override
    public Map<String, Integer> getCodeMarkCountMap(long orgId, String subServiceId, List<String> fpredimentypeCodeList) {
        // Copies each key of the response into a new map, reading its value as an Integer. With no
        // response the map is empty rather than null, so callers can look codes up without a null
        // check. Codes the server leaves out are simply absent.
        JSONObject data = postForObject(orgId, PREFIX + "code/count",
                params("subServiceId", subServiceId, "fpredimentypeCodeList", fpredimentypeCodeList));
        Map<String, Integer> counts = new HashMap<>();
        if (data != null) {
            for (String code : data.keySet()) {
                counts.put(code, data.getInteger(code));
            }
        }
        return counts;
    }

    @Override
    public BaseResult getDataMarkSummary(long orgId, String subServiceId) {
        return post(orgId, PREFIX + "summary", params("subServiceId", subServiceId));
    }

    @Override
    public BaseResult getDataMarkAnalysis(long orgId, String subServiceId, String fpredimentypeCode, String fpretimetype) {
        return post(orgId, PREFIX + "analysis",
                params("subServiceId", subServiceId, "fpredimentypeCode", fpredimentypeCode, "fpretimetype", fpretimetype));
    }

    @Override
    public BaseResult getDataMarkTagInfluenceAnalysis(long orgId, String subServiceId, String fpredimentypeCode, String fpretimetype) {
        return post(orgId, PREFIX + "tag/influence",
                params("subServiceId", subServiceId, "fpredimentypeCode", fpredimentypeCode, "fpretimetype", fpretimetype));
    }

    @Override
    public JSONObject getMarkList(long orgId, String subServiceId, String fpredimentypeCode, String fmarktype, long current, long size) {
        // current and size are passed through for the server to page the marks of one dimension
        // type and mark type.
        return postForObject(orgId, PREFIX + "list", params("subServiceId", subServiceId, "fpredimentypeCode", fpredimentypeCode,
                "fmarktype", fmarktype, "current", current, "size", size));
    }

    @Override
    public BaseResult saveDataMark(long orgId, SaveDataMarkQuery query) {
        return post(orgId, PREFIX + "save", json(query));
    }

    @Override
    public BaseResult deleteBatchMark(long orgId, DeleteDataMarkQuery query) {
        return post(orgId, PREFIX + "delete/batch", json(query));
    }
}
