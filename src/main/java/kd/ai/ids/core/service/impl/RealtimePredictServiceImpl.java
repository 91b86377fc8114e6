/*
 * Local queries on sales outbound rows give the first distribution date, first-week quantity and
 * price. New-product and scheme records give the new-product check and the next prediction number,
 * and the material's group chain gives the group levels. All other calls go to the IDS server
 * under the new-product prefix with the sub-service id of the tenant's sales-forecast app, which
 * subServiceId resolves anew on every call. Server-backed methods post under the request context's
 * org, so a context must be set.
 */
package kd.ai.ids.core.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IRealtimePredictService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新品实时预测：预测单的默认值（首次铺货日期、首周铺货量、参考价格）、新品与销售校验、
 * 预测单编号和物料分组取自本地业务数据（销售出库单、新品档案、物料）；价格带、季节品标识、
 * 预测提交与结果和同组物料分析由 IDS 服务端按销售预测应用的子服务计算
 */
public class RealtimePredictServiceImpl extends AbstractIdsService implements IRealtimePredictService {

    private static final String PREFIX = "/ids/clientproxy/newproduct/";

    /**
     * 销售出库单：每行一个物料的出库（铺货），字段 org、warehouse、material、bizdate、qty、price
     */
    static final String SALES_ENTITY = "sal_outbill";

    private static final String NEW_PRODUCT_ENTITY = "ids_new_product";

    /**
     * Prediction schemes. genPredictNumber counts them per material but checks number clashes
     * across all of them.
     */
    private static final String SCHEME_ENTITY = "ids_ns_predict_scheme";

    /**
     * Takes warehouse before material, while firstSale and the public methods take material first,
     * so callers reorder the ids when passing them.
     */
    private static QFilter[] salesFilters(Long orgId, Long warehouseId, Long materialId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("warehouse", "=", warehouseId),
                new QFilter("material", "=", materialId)};
    }

    /**
     * 最早一行出库单，没有时为 null
     */
    private static DynamicObject firstSale(Long orgId, Long materialId, Long warehouseId) {
        // Sorting by bizdate ascending with a limit of 1 reads only the earliest row. Rows with
        // the same date are ordered however the database returns them.
        DynamicObjectCollection rows = QueryServiceHelper.query(SALES_ENTITY, "bizdate,qty,price",
                salesFilters(orgId, warehouseId, materialId), "bizdate asc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Date getFirstDistributiondate(Long orgId, Long materialId, Long warehouseId) {
        DynamicObject first = firstSale(orgId, materialId, warehouseId);
        return first == null ? null : first.getDate("bizdate");
    }

    /**
     * 首次铺货日期当天起 7 天内的出库数量合计；日期为空时为 null
     */
    @Override
    public BigDecimal getFirstweekdistributionqty(Date firstDistributionDate, Long orgId, Long materialId, Long warehouseId) {
        if (firstDistributionDate == null) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        from.setTime(firstDistributionDate);
        // The start is normalised by DateUtils.clearTime before the end is cloned from it, so both
        // bounds share the same time of day.
        DateUtils.clearTime(from);
        Calendar to = (Calendar) from.clone();
        // The end bound is exclusive. Starting on day D, rows dated D through D+6 count and D+7
        // does not, and Calendar carries the addition across month ends.
        to.add(Calendar.DAY_OF_MONTH, 7);
        List<QFilter> filters = new ArrayList<>();
        Collections.addAll(filters, salesFilters(orgId, warehouseId, materialId));
        filters.add(new QFilter("bizdate", ">=", from.getTime()));
        filters.add(new QFilter("bizdate", "<", to.getTime()));
        // The sum starts at zero, so a date with no matching rows gives 0, not null.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(SALES_ENTITY, "qty", filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal("qty"));
        }
        return sum;
    }

    /**
     * 首次铺货的出库单价
     */
    @Override
    public BigDecimal getPrice(Long orgId, Long materialId, Long warehouseId) {
        // Runs its own earliest-row query instead of sharing the row read by
        // getFirstDistributiondate.
        DynamicObject first = firstSale(orgId, materialId, warehouseId);
        return first == null ? null : first.getBigDecimal("price");
    }

    @Override
    public JSONObject getPricePosition(String orgNumber, String warehouseNumber, Long materialMasterId, String date,
                                       BigDecimal price) {
        // The request is posted under the context's org, not the org named by orgNumber.
        JSONObject data = postForObject(orgId(), PREFIX + "price/position", params("subServiceId", subServiceId(),
                "orgNumber", orgNumber, "warehouseNumber", warehouseNumber, "materialMasterId", materialMasterId,
                "date", date, "price", price));
        // A null answer becomes an empty object, so callers need no null check.
        return data == null ? new JSONObject() : data;
    }

    /**
     * 组织下该物料有已审核、未停产的新品档案
     */
    @Override
    public boolean materialIsNewProduct(Long orgId, Long warehouseId, Long materialId) {
        return QueryServiceHelper.exists(NEW_PRODUCT_ENTITY, new QFilter[]{new QFilter("orgid", "=", orgId),
                new QFilter("materialid", "=", materialId), new QFilter("billstatus", "=", "C"),
                new QFilter("status", "!=", "exit")});
    }

    @Override
    public boolean materialHasSale(Long orgId, Long warehouseId, Long materialId) {
        // True when at least one outbound row exists for the org, warehouse and material, whatever
        // its date or quantity.
        return QueryServiceHelper.exists(SALES_ENTITY, salesFilters(orgId, warehouseId, materialId));
    }

    /**
     * 物料编码-三位序号，序号为该物料下一个未用的方案序号，如 NP001-002
     */
    @Override
    public String genPredictNumber(Long materialId, String materialMasterNumber) {
        // Starts from the count of this material's existing schemes. With 2 schemes, the first
        // candidate ends in -003.
        int seq = QueryServiceHelper.query(SCHEME_ENTITY, "id", new QFilter[]{new QFilter("materialid", "=", materialId)}).size();
        String number;
        do {
            seq++;
            // %03d pads to three digits but never truncates, so sequence 1000 gives -1000.
            number = String.format("%s-%03d", materialMasterNumber, seq);
        } while (QueryServiceHelper.exists(SCHEME_ENTITY, new QFilter[]{new QFilter("number", "=", number)}));
        return number;
    }

    @Override
    public String getSeasonProductFlag(String orgNumber, String warehouseNumber, Long materialMasterId,
                                       String firstDistributionDate) {
        JSONObject data = postForObject(orgId(), PREFIX + "season/flag", params("subServiceId", subServiceId(),
                "orgNumber", orgNumber, "warehouseNumber", warehouseNumber, "materialMasterId", materialMasterId,
                "firstDistributionDate", firstDistributionDate));
        // Null both when the server sends nothing and when the flag field is absent.
        return data == null ? null : data.getString("seasonalProductFlag");
    }

    /**
     * 服务端拒绝时返回不含 requestId 的空对象
     */
    @Override
    public JSONObject submitPredict(String orgNumber, String warehouseNumber, String materialNumber, Long materialMasterId,
                                    String firstDistributionDate, BigDecimal price, String pricePosition,
                                    BigDecimal firstWeekDistributionQty, String seasonalProductFlag) {
        JSONObject data = postForObject(orgId(), PREFIX + "predict/submit", params("subServiceId", subServiceId(),
                "orgNumber", orgNumber, "warehouseNumber", warehouseNumber, "materialNumber", materialNumber,
                "materialMasterId", materialMasterId, "firstDistributionDate", firstDistributionDate, "price", price,
                "pricePosition", pricePosition, "firstWeekDistributionQty", firstWeekDistributionQty,
                "seasonalProductFlag", seasonalProductFlag));
        return data == null ? new JSONObject() : data;
    }

    @Override
    public JSONObject singlePredictData(String requestId) {
        // The server answer is returned as is, including null, unlike submitPredict and
        // getPricePosition.
        return postForObject(orgId(), PREFIX + "predict/get", params("subServiceId", subServiceId(), "requestId", requestId));
    }

    /**
     * 自顶层起的各级分组：fbase1level、fbase1level_name 为顶层分组的编码与名称，依次向下到物料所属分组
     */
    @Override
    public Map<String, String> getMaterialBaseGroupsName(Long materialMasterId) {
        Map<String, String> out = new LinkedHashMap<>();
        // A null id gives an empty map without loading anything.
        DynamicObject material = materialMasterId == null ? null : BusinessDataServiceHelper.loadSingle(materialMasterId, "bd_material");
        List<DynamicObject> chain = new ArrayList<>();
        // Walks parent links upward, inserting each group at the front so the top group ends up
        // first. The walk stops at a group already in the chain, which ends the loop if the links
        // ever lead back.
        for (DynamicObject g = material == null ? null : material.getDynamicObject("group"); g != null && !chain.contains(g);
             g = g.getDynamicObject("parent")) {
            chain.add(0, g);
        }
        for (int i = 0; i < chain.size(); i++) {
            // Levels are numbered from 1 at the top. A chain of top, middle and leaf gives
            // fbase1level to fbase3level with their _name twins, and the LinkedHashMap keeps that
            // order.
            out.put("fbase" + (i + 1) + "level", chain.get(i).getString("number"));
            out.put("fbase" + (i + 1) + "level_name", chain.get(i).getString("name"));
        }
        return out;
    }

    @Override
    public JSONObject priceSkuAnalysis(String orgNumber, String warehouseNumber, Long materialMasterId) {
        return analysis("ana/price/sku", orgNumber, warehouseNumber, materialMasterId);
    }

    @Override
    public JSONObject priceQtyAnalysis(String orgNumber, String warehouseNumber, Long materialMasterId) {
        return analysis("ana/price/qty", orgNumber, warehouseNumber, materialMasterId);
    }

    @Override
    public JSONObject materialSalesAnalysis(String orgNumber, String warehouseNumber, Long materialMasterId) {
        return analysis("ana/material/sales", orgNumber, warehouseNumber, materialMasterId);
    }

    /**
     * Shared by the three analysis methods, which differ only in the path they pass.
     */
    private JSONObject analysis(String path, String orgNumber, String warehouseNumber, Long materialMasterId) {
        return postForObject(orgId(), PREFIX + path, params("subServiceId", subServiceId(), "orgNumber", orgNumber,
                "warehouseNumber", warehouseNumber, "materialMasterId", materialMasterId));
    }

    private static long orgId() {
        // Needs a current request context, and every server call in this class posts under this
        // org.
        return RequestContext.get().getOrgId();
    }

    /**
     * 当前租户的销售预测应用的子服务 id；租户未知时为 null
     */
    private static String subServiceId() {
        RequestContext rc = RequestContext.get();
        // Runs on every server call, costing a tenant lookup plus a sub-service lookup through the
        // data-app service's cache.
        TenantDTO tenant = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        if (tenant == null) {
            return null;
        }
        IDataappService apps = Services.get(IDataappService.class);
        // Yields null when the sales-forecast app or its subscription cannot be found, and the
        // calling method still posts that null as subServiceId.
        return apps.getSubServiceId(rc.getOrgId(), tenant.getTenantId(), apps.getSalesForecastAppIdByPlatformCode());
    }
}
