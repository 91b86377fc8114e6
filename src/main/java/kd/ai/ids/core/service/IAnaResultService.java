package kd.ai.ids.core.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.query.data.PredictDetailExportProgressQuery;
import kd.ai.ids.core.response.BaseResult;

/**
 * 预测分析结果：方案、过滤项、趋势、明细与引出
 */
public interface IAnaResultService {

    /**
     * 子服务已上线的预测方案列表（fmodeltypeid、fmodeltypeidFname、fpretimetype 等）
     */
    JSONArray getOnlineSchemeList(long orgId, String subServiceId);

    /**
     * 子服务的全部预测方案列表（含未上线的），字段同 getOnlineSchemeList
     */
    JSONArray getAllSchemeList(long orgId, String subServiceId);

    /**
     * 预测方案的过滤项：predimenttypeArray（预测维度）与 fprevaluetypeArray（预测值类型）
     *
     * @param fisOutlier 是否为异常值分析的过滤项
     */
    JSONObject getFilterItem(long orgId, String subServiceId, String fmodeltypeid, boolean fisOutlier);

    /**
     * 分页取过滤项某一维度的可选值，返回 {records, total}
     *
     * @param current          页码，从 1 起
     * @param limit            每页条数
     * @param labelId          维度标签 id
     * @param search           搜索关键字，可为空
     * @param prevFilterValues 前序维度已选的值
     * @param fisOutlier       是否为异常值分析的过滤项
     */
    JSONObject getFilterItemValueLevel(long orgId, String subServiceId, String fmodeltypeid, int current, int limit,
                                       String labelId, String search, List<FilterItemValuesDTO> prevFilterValues,
                                       boolean fisOutlier);

    /**
     * 首页概览：各预测方案的预测对象数、误差等
     */
    BaseResult getHomeOverview(long orgId, HomeOverviewQuery query);

    /**
     * 年度趋势图数据 {title, ftimeList, valueArray}，失败时为 null
     */
    JSONObject getYearTrend(long orgId, FilterItemQuery query);

    /**
     * 最近一期趋势图数据，失败时为 null
     */
    JSONObject getLastTrend(long orgId, FilterItemQuery query);

    /**
     * 最近一期趋势明细图数据 {title, ftimeList, valueArray}，失败时为 null
     */
    JSONObject getLastTrendDetail(long orgId, FilterItemQuery query);

    /**
     * 最近一期预测明细列表：data 为 {fields, result: {records, total}}
     */
    BaseResult getLastDetailList(long orgId, FilterItemQuery query);

    /**
     * 最近一期预测明细的合计行：data 以合计字段为键
     */
    BaseResult getLastDetailListSummary(long orgId, FilterItemQuery query);

    /**
     * 发起最近一期预测明细的引出（按 query 的 requestId 标识本次引出）
     */
    BaseResult getLastDetailListExport(long orgId, FilterItemQuery query);

    /**
     * 引出进度 {total, dealed, executeStatus}
     */
    JSONObject getLastDetailListExportProgress(long orgId, PredictDetailExportProgressQuery query);

    /**
     * 已完成的引出文件的下载地址
     */
    String getLastDetailListExportFileUrl(long orgId, String subServiceId, String requestId);

    /**
     * 影响因素图数据；parentId 为空取根节点，否则取该节点的下级，失败时为 null
     */
    JSONObject getInfluenceFactor(long orgId, FilterItemQuery query, String parentId);

    /**
     * 各算法的误差列表（name、desc 与各误差指标）
     */
    JSONArray getAlgorithmError(long orgId, FilterItemQuery query);
}
