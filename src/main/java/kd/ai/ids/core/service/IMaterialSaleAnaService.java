package kd.ai.ids.core.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 物料销售分析与销售贡献分析
 */
public interface IMaterialSaleAnaService {

    /**
     * 物料销售分析方案列表 [{fnumber, fname, idNameList}]
     */
    JSONArray getMaterialSaleSchemeList(long orgId, String subServiceId);

    /**
     * 方案第一层维度（G1）的可选值 [{number, name}]
     */
    JSONArray getDim1levelList(long orgId, String subServiceId, String schemeNumber, String dim1levelType);

    /**
     * 物料销售分析数据 {summaryData, graphData}；维度值列表为 null 表示不过滤
     *
     * @param timeType 时间范围（TimeTypeEnum 的 id）
     */
    JSONObject getMaterialSaleAnaData(long orgId, String subServiceId, String schemeNumber, String timeType,
                                      List<String> dim1levelList, List<String> dim2levelList);

    /**
     * 分页取方案某维度的可选值 {records, total}
     *
     * @param current       页码，从 1 起
     * @param dimType       维度类型
     * @param search        搜索关键字，可为空
     * @param dim1levelList 已选的第一层维度值，可为 null
     */
    JSONObject getFilterItemValueLevel(long orgId, String subServiceId, String schemeNumber, int current, int limit,
                                       String dimType, String search, List<String> dim1levelList);

    /**
     * 销售贡献分析方案列表 [{fnumber, fname, idNameList}]
     */
    JSONArray getSaleContributeSchemeList(long orgId, String subServiceId);

    /**
     * 销售贡献分析数据，graphData 为图表数据
     */
    JSONObject getSaleContributeAna(long orgId, String subServiceId, String schemeNumber, String timeType);
}
