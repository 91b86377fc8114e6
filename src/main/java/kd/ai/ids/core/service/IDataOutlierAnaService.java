package kd.ai.ids.core.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.SaveDataMarkQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.bos.context.RequestContext;

/**
 * 异常值分析：异常单据、销售趋势与单据标注
 */
public interface IDataOutlierAnaService {

    /**
     * 在给出的标签编码中找出已被标注使用的编码，都未使用时返回空列表
     */
    List<String> checkTagUseDetail(RequestContext rc, List<String> tagNumbers, String subServiceId);

    /**
     * 预测对象的物料销售趋势图数据（不区分预测方案时 fmodeltypeid 可为 null）
     */
    JSONObject getMaterialSaleTrendNomodeltype(long orgId, String subServiceId, String fmodeltypeid,
                                               String fpredimentypeCode);

    /**
     * 分页取预测对象的单据分录 {fields, result: {records, current}}，不区分预测方案
     *
     * @param filters    额外过滤条件，可为 null
     * @param listType   列表类型："billentry" 全部分录，"markentry" 已标注分录
     * @param fstartDate 开始日期 yyyy-MM-dd，可为 null
     * @param fendDate   结束日期 yyyy-MM-dd，可为 null
     */
    JSONObject getBillEntryNoModeltype(long orgId, String subServiceId, String fpredimentypeCode, String filters,
                                       int current, int size, String listType, String fstartDate, String fendDate);

    /**
     * 分页取异常单据分录 {fields, result: {records, current}}；方案、预测对象为 null 时取子服务全部
     *
     * @param listType 列表类型："billentry" 全部分录，"markentry" 已标注分录
     */
    JSONObject getOutlierBillEntry(long orgId, String subServiceId, String fmodeltypeid, String fpredimentypeCode,
                                   int current, int size, String listType, String fstartDate, String fendDate);

    /**
     * 保存单据分录的标注（标签为空即取消标注）
     */
    BaseResult saveMark(long orgId, SaveDataMarkQuery query);
}
