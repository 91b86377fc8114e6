package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 数据分析报告
 */
public interface IDataAnalysisService {

    /**
     * 子服务的分析报告列表 [{id, title}]
     */
    JSONArray getReportList(long orgId, String subServiceId);

    /**
     * 分析报告详情，content 为报告内容
     */
    JSONObject getReportDetail(long orgId, String subServiceId, long reportId);
}
