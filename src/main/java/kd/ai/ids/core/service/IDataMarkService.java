package kd.ai.ids.core.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.DataMarkFilterItemQuery;
import kd.ai.ids.core.query.data.DeleteDataMarkQuery;
import kd.ai.ids.core.query.data.SaveDataMarkQuery;
import kd.ai.ids.core.response.BaseResult;

/**
 * 数据标注：预测对象的标注、标注明细与标注分析
 */
public interface IDataMarkService {

    /**
     * 标注明细列表：data 为 {fields, result: {records, total}}；query.needRecord 为 false 时只取字段
     */
    BaseResult getDataMarkDetailList(long orgId, DataMarkFilterItemQuery query);

    /**
     * 各预测对象编码已有的标注条数，以编码为键
     */
    Map<String, Integer> getCodeMarkCountMap(long orgId, String subServiceId, List<String> fpredimentypeCodeList);

    /**
     * 标注汇总：已标注/未标注对象数、标注记录数、标注单据数与标注前后误差
     */
    BaseResult getDataMarkSummary(long orgId, String subServiceId);

    /**
     * 某预测对象的标注分析图数据
     */
    BaseResult getDataMarkAnalysis(long orgId, String subServiceId, String fpredimentypeCode, String fpretimetype);

    /**
     * 某预测对象各标签的影响分析图数据
     */
    BaseResult getDataMarkTagInfluenceAnalysis(long orgId, String subServiceId, String fpredimentypeCode,
                                               String fpretimetype);

    /**
     * 分页取某预测对象某标注类型（MarkTypeEnum 的 id）的标注列表 {fields, result: {records, current}}，
     * 取不到时为 null
     */
    JSONObject getMarkList(long orgId, String subServiceId, String fpredimentypeCode, String fmarktype,
                           long current, long size);

    /**
     * 保存标注
     */
    BaseResult saveDataMark(long orgId, SaveDataMarkQuery query);

    /**
     * 按单据分录 id 或标注 id 批量删除某预测对象的标注
     */
    BaseResult deleteBatchMark(long orgId, DeleteDataMarkQuery query);
}
