/*
 * Fetches data analysis reports from the server for an organization: the report list of a
 * subservice and the content of one report by its id.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IDataAnalysisService;

/**
 * 数据分析报告：报告列表与内容取自服务端
 */
public class DataAnalysisServiceImpl extends AbstractIdsService implements IDataAnalysisService {

    @Override
    public JSONArray getReportList(long orgId, String subServiceId) {
        return postForArray(orgId, "/ids/clientproxy/dataanalysis/report/list", params("subServiceId", subServiceId));
    }

    @Override
    public JSONObject getReportDetail(long orgId, String subServiceId, long reportId) {
        // reportId is sent as a number alongside the subservice id.
        return postForObject(orgId, "/ids/clientproxy/dataanalysis/report/get", params("subServiceId", subServiceId, "reportId", reportId));
    }
}
