/*
 * Reads the requirement-plan detail records of one plan, optionally narrowed to one material, and
 * turns them into a JSON result with a "dic" part and a "data" part. The "dic" part holds one
 * dictionary each for organisations, warehouses and customers, whose keys chain the participating
 * dimension ids. The "data" part holds one item per detail record, keyed by the record id, with
 * its dimension keys, names and per-period indicator values. Mark analysis is a separate path that
 * posts the forecast object code and time range to the server and returns its data with an errcode
 * added.
 */
package kd.ai.ids.core.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IRequirePlanService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 需求计划：计划数据取自需求计划明细（ids_requireplan_entry，每条为一个组织/仓库/客户/物料组合，
 * 分录 ids_req_indicator_entry 每行一个指标的各期值）；标注分析取自服务端。
 * <p>
 * 维度字典与树节点用的键：组织为组织 id，仓库为“组织_仓库”，客户为“组织_仓库_客户”，未参与的维度以 0 占位；
 * 物料数据的键为明细的 id。
 */
public class RequirePlanServiceImpl extends AbstractIdsService implements IRequirePlanService {

    /** 需求计划明细（业务关联方案下推生成时也用） */
    static final String ENTRY_ENTITY = "ids_requireplan_entry";

    /** 需求计划明细的指标分录 */
    static final String INDICATOR_ENTRY = "ids_req_indicator_entry";

    /** 需求计划明细的维度字段：组织、仓库、客户、物料（与 DIM_ORDER 同序） */
    static final String[] ENTRY_DIMENSIONS = {"orgid", "warehouseid", "custid", "materialid"};

    /**
     * The four dimension codes that callers pass in dims are also the keys of the output's dic,
     * dim and materialProp objects, so renaming one changes the JSON contract.
     */
    private static final String ORG = "finvorgid";

    private static final String WAREHOUSE = "fwarehouseid";

    private static final String CUSTOMER = "fcustid";

    private static final String MATERIAL = "fmaterialid";

    /** 维度的顺序（预测对象编码按此顺序拼接） */
    private static final List<String> DIM_ORDER = Arrays.asList(ORG, WAREHOUSE, CUSTOMER, MATERIAL);

    /**
     * Only dimensions listed in dims contribute to keys, dictionaries and the forecast object
     * code; a dimension left out is keyed as 0 even when the record has a value.
     */
    @Override
    public JSONObject loadingRequireData(long requirePlanId, List<String> dims, Map<String, Object> params) {
        // The material filter is added only when params is non-null and has a non-null materialid,
        // so a null params loads every detail record of the plan.
        QFilter filter = new QFilter("requireplanid", "=", requirePlanId);
        Object materialId = params == null ? null : params.get("materialid");
        if (materialId != null) {
            filter.and("materialid", "=", materialId);
        }
        // The indicator entry is named in the select list so that its rows are loaded with each
        // record; ordering by id makes data's keys follow record id order, because the ordered
        // JSONObjects keep insertion order.
        DynamicObject[] entries = BusinessDataServiceHelper.load(ENTRY_ENTITY,
                "id," + String.join(",", ENTRY_DIMENSIONS) + "," + INDICATOR_ENTRY, filter.toArray(), "id", -1);

        // JSONObject(true) keeps keys in insertion order, so each dictionary lists its nodes in
        // the order they are first met.
        JSONObject orgDic = new JSONObject(true);
        JSONObject warehouseDic = new JSONObject(true);
        JSONObject customerDic = new JSONObject(true);
        JSONObject data = new JSONObject(true);
        // Caches the period-value property names per row type for the length of this call;
        // identity lookup is enough because it only needs to avoid scanning the same type object's
        // properties again.
        Map<DynamicObjectType, List<String>> valueNamesByType = new IdentityHashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject org = entry.getDynamicObject(ENTRY_DIMENSIONS[0]);
            DynamicObject warehouse = entry.getDynamicObject(ENTRY_DIMENSIONS[1]);
            DynamicObject customer = entry.getDynamicObject(ENTRY_DIMENSIONS[2]);
            DynamicObject material = entry.getDynamicObject(ENTRY_DIMENSIONS[3]);
            // Keys chain parent keys, so a node with the same id under different parents stays
            // distinct; for example, org 101 with no warehouse and customer 7 gives "101", "101_0"
            // and "101_0_7".
            String orgKey = key(dims, ORG, org);
            String warehouseKey = orgKey + "_" + key(dims, WAREHOUSE, warehouse);
            String customerKey = warehouseKey + "_" + key(dims, CUSTOMER, customer);
            // A node is added only on the first record that produces its key; later records with
            // the same key reuse it, so its name and number come from the first record.
            if (dims.contains(ORG) && org != null && !orgDic.containsKey(orgKey)) {
                orgDic.put(orgKey, dic(org));
            }
            if (dims.contains(WAREHOUSE) && warehouse != null && !warehouseDic.containsKey(warehouseKey)) {
                JSONObject item = dic(warehouse);
                // parent_org points at the organisation dictionary key; with the warehouse key it
                // lets a client rebuild the org/warehouse/customer tree.
                item.put("parent_org", orgKey);
                warehouseDic.put(warehouseKey, item);
            }
            if (dims.contains(CUSTOMER) && customer != null && !customerDic.containsKey(customerKey)) {
                JSONObject item = dic(customer);
                item.put("parent_warehouse", warehouseKey);
                item.put("parent_org", orgKey);
                customerDic.put(customerKey, item);
            }

            JSONObject item = new JSONObject(true);
            // The item's id is the material's primary key, while the key under data is the detail
            // record's id; several items can therefore share one material id.
            item.put("id", material == null ? null : material.getPkValue());
            item.put("name", text(material, "name"));
            item.put("number", text(material, "number"));
            JSONObject dim = new JSONObject(true);
            // dim holds the composite dictionary keys, always filled, with 0 segments where a
            // dimension is absent or not in dims.
            dim.put(ORG, orgKey);
            dim.put(WAREHOUSE, warehouseKey);
            dim.put(CUSTOMER, customerKey);
            item.put("dim", dim);
            // materialProp holds the raw primary keys, set without regard to dims; an absent
            // dimension is null here, not "0".
            JSONObject materialProp = new JSONObject(true);
            materialProp.put(ORG, org == null ? null : org.getPkValue());
            materialProp.put(WAREHOUSE, warehouse == null ? null : warehouse.getPkValue());
            materialProp.put(CUSTOMER, customer == null ? null : customer.getPkValue());
            item.put("materialProp", materialProp);
            item.put("orgName", text(org, "name"));
            item.put("orgNumber", text(org, "number"));
            item.put("warehouseName", text(warehouse, "name"));
            item.put("warehouseNumber", text(warehouse, "number"));
            item.put("customerName", text(customer, "name"));
            item.put("customerNumber", text(customer, "number"));
            // The values are passed in DIM_ORDER order, which putPredimentype relies on when it
            // matches them to dimension codes by position.
            putPredimentype(item, dims, org, warehouse, customer, material);

            JSONObject indicator = new JSONObject(true);
            JSONObject entryIds = new JSONObject(true);
            // Each indicator row becomes metric name → {period property → value}, and entryids
            // maps the same metric to the row's primary key; if two rows share a metric name, the
            // later row replaces the earlier.
            for (DynamicObject row : entry.getDynamicObjectCollection(INDICATOR_ENTRY)) {
                String metric = row.getString("indicator");
                JSONObject values = new JSONObject(true);
                // The value names are found once per row type and then reused for every row of
                // that type in this call.
                for (String name : valueNamesByType.computeIfAbsent(row.getDynamicObjectType(), RequirePlanServiceImpl::valueNames)) {
                    values.put(name, row.getBigDecimal(name));
                }
                indicator.put(metric, values);
                entryIds.put(metric, row.getPkValue());
            }
            item.put("indicator", indicator);
            item.put("entryids", entryIds);
            data.put(String.valueOf(entry.getPkValue()), item);
        }

        JSONObject dic = new JSONObject(true);
        dic.put(ORG, orgDic);
        dic.put(WAREHOUSE, warehouseDic);
        dic.put(CUSTOMER, customerDic);
        JSONObject result = new JSONObject(true);
        result.put("dic", dic);
        result.put("data", data);
        return result;
    }

    /**
     * 指标行上各期值的属性名（value1、value_1 …），按属性顺序
     */
    private static List<String> valueNames(DynamicObjectType type) {
        // The pattern accepts "value", an optional underscore and one or more digits, so "value1"
        // and "value_12" match but "value" and "valueA" do not; names keep the type's property
        // order.
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().matches("value_?\\d+")) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * 预测对象编码与名称：参与的维度的编码以“_”、名称以“/”连接
     */
    private static void putPredimentype(JSONObject item, List<String> dims, DynamicObject... values) {
        // values are positional and aligned with DIM_ORDER; for example, with dims {org,
        // material}, an org numbered A and a material numbered M1 give code "A_M1" and the two
        // names joined by "/", and with no participating value both strings are empty.
        List<String> numbers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < DIM_ORDER.size(); i++) {
            if (dims.contains(DIM_ORDER.get(i)) && values[i] != null) {
                numbers.add(text(values[i], "number"));
                names.add(text(values[i], "name"));
            }
        }
        item.put("fpredimentypeCode", String.join("_", numbers));
        item.put("fpredimentypeCodeName", String.join("/", names));
    }

    /**
     * Returns "0" when the dimension is not in dims or the value is null, so keys always have one
     * segment per level.
     */
    private static String key(List<String> dims, String dim, DynamicObject value) {
        return dims.contains(dim) && value != null ? String.valueOf(value.getPkValue()) : "0";
    }

    private static JSONObject dic(DynamicObject value) {
        JSONObject item = new JSONObject(true);
        item.put("name", text(value, "name"));
        item.put("number", text(value, "number"));
        return item;
    }

    /**
     * Null-safe read, so absent dimensions yield null names and numbers instead of failing.
     */
    private static String text(DynamicObject value, String field) {
        return value == null ? null : value.getString(field);
    }

    @Override
    public JSONObject loadMarkAnaData(String fpredimentypeCode, String fpretimetype, String startDate, String endDate) {
        // The organisation comes from the current request context, not from a parameter.
        BaseResult result = post(RequestContext.get().getOrgId(), "/ids/clientproxy/requireplan/mark/ana",
                params("fpredimentypeCode", fpredimentypeCode, "fpretimetype", fpretimetype, "startDate", startDate, "endDate", endDate));
        // Server data is used only when the call succeeds; otherwise an empty ordered object is
        // returned.
        JSONObject data = isSuccess(result) ? result.getDataAsJSONObject() : null;
        JSONObject out = data == null ? new JSONObject(true) : data;
        // errcode is always present for the caller to check; it is BaseResult.FAIL when no result
        // came back, and otherwise it is written into the server's own data object.
        out.put("errcode", result == null ? BaseResult.FAIL : result.getErrcode());
        return out;
    }
}
