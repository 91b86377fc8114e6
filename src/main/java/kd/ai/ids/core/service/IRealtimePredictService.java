package kd.ai.ids.core.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 新品实时预测：预测单的默认值、预测提交与结果分析
 */
public interface IRealtimePredictService {

    /**
     * 物料在组织、仓库下的首次铺货日期，没有时为 null
     */
    Date getFirstDistributiondate(Long orgId, Long materialId, Long warehouseId);

    /**
     * 自首次铺货日期起一周的铺货数量
     */
    BigDecimal getFirstweekdistributionqty(Date firstDistributionDate, Long orgId, Long materialId, Long warehouseId);

    /**
     * 物料在组织、仓库下的单价，没有时为 null
     */
    BigDecimal getPrice(Long orgId, Long materialId, Long warehouseId);

    /**
     * 单价在同类物料中的价格带，返回 {fpriceposition}
     *
     * @param date 首次铺货日期 yyyyMMdd，可为 null
     */
    JSONObject getPricePosition(String orgNumber, String warehouseNumber, Long materialMasterId, String date,
                                BigDecimal price);

    /**
     * 物料在组织、仓库下是否为新品
     */
    boolean materialIsNewProduct(Long orgId, Long warehouseId, Long materialId);

    /**
     * 物料在组织、仓库下是否已有销售
     */
    boolean materialHasSale(Long orgId, Long warehouseId, Long materialId);

    /**
     * 为物料生成新的预测单编号
     */
    String genPredictNumber(Long materialId, String materialMasterNumber);

    /**
     * 物料在首次铺货日期（yyyy-MM-dd，可为空串）的季节品标识
     */
    String getSeasonProductFlag(String orgNumber, String warehouseNumber, Long materialMasterId,
                                String firstDistributionDate);

    /**
     * 提交一次新品预测，返回 {requestId}；提交失败时 requestId 为空
     *
     * @param firstDistributionDate 首次铺货日期 yyyy-MM-dd，可为空串
     * @param pricePosition         价格带，可为空串
     */
    JSONObject submitPredict(String orgNumber, String warehouseNumber, String materialNumber, Long materialMasterId,
                             String firstDistributionDate, BigDecimal price, String pricePosition,
                             BigDecimal firstWeekDistributionQty, String seasonalProductFlag);

    /**
     * 取一次预测的状态与结果 {predictStatus, predictData}
     */
    JSONObject singlePredictData(String requestId);

    /**
     * 物料的各级基础分组：键为 fbase&lt;N&gt;level 与 fbase&lt;N&gt;level_name
     */
    Map<String, String> getMaterialBaseGroupsName(Long materialMasterId);

    /**
     * 同组物料按价格带的 SKU 分布图数据
     */
    JSONObject priceSkuAnalysis(String orgNumber, String warehouseNumber, Long materialMasterId);

    /**
     * 同组物料按价格带的销量分布图数据
     */
    JSONObject priceQtyAnalysis(String orgNumber, String warehouseNumber, Long materialMasterId);

    /**
     * 同组物料的销售额分析，fdata 为 [{id, name, famount, famountpercent}]
     */
    JSONObject materialSalesAnalysis(String orgNumber, String warehouseNumber, Long materialMasterId);
}
