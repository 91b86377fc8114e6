/*
 * Supplies the values of one filter label to a picker. getData fetches a page of values from one
 * of two analysis services and turns each JSON record into a DynamicObject of the given entity
 * type. It keeps the records in the session cache under "ListData_" plus the label id, keyed by
 * "data_" plus id and by "id_map_" plus number. getDataById, getDataByIdList and
 * getSelectedNumberList later read that same session cache. The chosen ids are kept in the page
 * cache under "SelectedList_" plus the label id, and the selected numbers of earlier labels are
 * sent along with each general query. toJsonString and fromJsonString carry the settings and the
 * page cache id from one form to another.
 */
package kd.ai.ids.plugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.enumtype.FilterItemBizTypeEnum;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.label.LabelItem;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.IMaterialSaleAnaService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.plugin.tool.VirtualEntityTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.QueryResult;
import kd.bos.util.StringUtils;

/**
 * 过滤标签值选项关联的表单F7，获取标签对应的数据并做单据数据的转换和缓存。
 */
public class FilterItemProvider {

    /** 表单F7对应的实体类型。 */
    private final EntityType entityType;

    /** 页面缓存。 */
    private final IdsPageCache pageCache;

    /** 标签。 */
    private LabelItem label;

    /** 所属子服务。 */
    private String subServiceId;

    /** 所属模型类型。 */
    private String modelTypeId;

    /** 前置标签Id。 */
    private List<String> prevLabelId;

    /** 当前层级的所有标签Id。 */
    private List<String> allLabelId;

    /** listData中的缓存。 */
    private JSONObject listDataCache = null;

    /** 业务类型 */
    private String bizType;

    /** 用于物料销售分析的方案编号 */
    private String fschemeNumber;

    /** 用于物料销售分析的维度类型 */
    private String fdimtype;

    /** 用于物料销售分析的物料分组 */
    private List<String> fdim1levelList;
    /**
     * 构造函数。
     *
     * @param entityType 动态实体类型，请使用{@link VirtualEntityTools#createEntityType()}
     * @param pageCache  页面缓存。
     */
    public FilterItemProvider(EntityType entityType, IdsPageCache pageCache) {
        this.entityType = entityType;
        this.pageCache = pageCache;
    }

    /**
     * 转换为Json字符串。
     *
     * @param provider 数据提供者
     * @return json字符串
     */
    public static String toJsonString(FilterItemProvider provider) {
        // Only the settings and the page cache id are written. The entity type and the list data
        // cache are left out, so fromJsonString makes a fresh entity type, and the cache is read
        // again from the session when it is next needed.
        JSONObject json = new JSONObject();
        json.put("label", provider.label);
        json.put("subServiceId", provider.subServiceId);
        json.put("modelTypeId", provider.modelTypeId);
        json.put("prevLabelId", provider.prevLabelId);
        json.put("allLabelId", provider.allLabelId);
        json.put("pageCacheId", provider.pageCache.getPageId());
        json.put("bizType", provider.bizType);
        json.put("fschemeNumber", provider.fschemeNumber);
        json.put("fdimtype", provider.fdimtype);
        json.put("fdim1levelList", provider.fdim1levelList);
        return json.toJSONString();
    }

    /**
     * 从Json字符串转换为{@link FilterItemProvider}。
     *
     * @param jsonString json字符串
     * @return 数据提供者
     */
    public static FilterItemProvider fromJsonString(String jsonString) {
        // Returns null when the text yields no object or carries no page cache id, so callers must
        // check for null.
        JSONObject json = JSON.parseObject(jsonString);
        if (json == null) {
            return null;
        }

        String pageCacheId = json.getString("pageCacheId");
        if (StringUtils.isEmpty(pageCacheId)) {
            return null;
        }
        // The page cache is reopened by its id, so selections written through the rebuilt provider
        // land in the same page cache as those of the provider that was serialized.
        IdsPageCache pageCache = new IdsPageCache(pageCacheId);
        FilterItemProvider provider = new FilterItemProvider(VirtualEntityTools.createEntityType(), pageCache);
        provider.label = json.getObject("label", LabelItem.class);
        provider.subServiceId = json.getString("subServiceId");
        provider.modelTypeId = json.getString("modelTypeId");
        provider.bizType = json.getString("bizType");
        provider.fschemeNumber = json.getString("fschemeNumber");
        provider.fdimtype = json.getString("fdimtype");
        // Lists that are absent stay null rather than empty; buildPrevFilterItemValues treats a
        // null prevLabelId the same as an empty one.
        JSONArray fdim1levelList = json.getJSONArray("fdim1levelList");
        if(fdim1levelList != null) {
            provider.fdim1levelList = fdim1levelList.toJavaList(String.class);
        }

        JSONArray prevLabelId = json.getJSONArray("prevLabelId");
        if (prevLabelId != null) {
            provider.prevLabelId = prevLabelId.toJavaList(String.class);
        }

        JSONArray allLabelId = json.getJSONArray("allLabelId");
        if (allLabelId != null) {
            provider.allLabelId = allLabelId.toJavaList(String.class);
        }
        return provider;
    }


    public LabelItem getLabel() {
        return label;
    }

    public void setLabel(LabelItem label) {
        this.label = label;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public void setModelTypeId(String modelTypeId) {
        this.modelTypeId = modelTypeId;
    }

    public void setPrevLabelId(List<String> prevLabelId) {
        this.prevLabelId = prevLabelId;
    }

    public List<String> getAllLabelId() {
        return allLabelId;
    }

    public void setAllLabelId(List<String> allLabelId) {
        this.allLabelId = allLabelId;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setFschemeNumber(String fschemeNumber) {
        this.fschemeNumber = fschemeNumber;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public void setFdim1levelList(List<String> fdim1levelList) {
        this.fdim1levelList = fdim1levelList;
    }

    /**
     * Reads the session copy on every call and keeps it in listDataCache. When nothing is stored
     * yet, an empty object is returned, which getData fills and writes back. label must be set
     * before this is called.
     */
    private JSONObject getListDataCache() {
        listDataCache = SessionCache.get().getAsObject("ListData_" + label.getId());
        if (listDataCache == null) {
            listDataCache = new JSONObject();
        }
        return listDataCache;
    }

    /**
     * Same as the form without arguments, but for any label id. With an empty label id the session
     * is not read, and whatever listDataCache last held is returned.
     */
    private JSONObject getListDataCache(String labelId) {
        if (StringUtils.isNotEmpty(labelId)) {
            listDataCache = SessionCache.get().getAsObject("ListData_" + labelId);
            if (listDataCache == null) {
                listDataCache = new JSONObject();
            }
        }
        return listDataCache;
    }

    private void updateListDataCache(JSONObject data) {
        // Replaces the whole session entry of the current label, so the caller must pass the full
        // cache it read, not only the new records.
        SessionCache.get().put("ListData_" + label.getId(), data.toJSONString());
    }

    /**
     * 获取已选择的list数据列表。
     *
     * @return 已选择的id列表
     */
    public List<String> getSelectedIdList() {
        // Selected ids are kept per page in the page cache, while the records they point to live
        // in the session cache.
        return pageCache.getAsList("SelectedList_" + label.getId(), String.class);
    }

    /**
     * 设置已选择的id列表。
     *
     * @param idList 已选择的id列表
     */
    public void setSelectedIdList(List<String> idList) {
        // Overwrites any earlier list for the current label.
        pageCache.put("SelectedList_" + label.getId(), JSON.toJSONString(idList));
    }

    /**
     * 获取已选项的number列表。
     *
     * @param labelId 标签id
     * @return 已选项的number列表
     */
    public List<String> getSelectedNumberList(String labelId) {
        // Each selected id is looked up as "data_" plus id in that label's session cache. Ids with
        // no cached record are skipped, so the result can be shorter than the selection.
        List<String> idList = pageCache.getAsList("SelectedList_" + labelId, String.class);
        List<String> rtn = new ArrayList<>(idList.size());
        JSONObject cache = getListDataCache(labelId);
        for (String id : idList) {
            JSONObject record = cache.getJSONObject("data_" + id);
            if (record == null) {
                continue;
            }
            // The "number" field of the stored record is returned; a record that came without a
            // number had its id stored as the number.
            rtn.add(record.getString("number"));
        }
        return rtn;
    }

    /**
     * 构建前置标签的过滤值。
     *
     * @param currLabelId 当前的标签id
     * @return 标签值列表
     */
    private List<FilterItemValuesDTO> buildPrevFilterItemValues(String currLabelId) {
        List<FilterItemValuesDTO> rtn = new ArrayList<>();
        // With no earlier labels the query is not narrowed at all.
        if (prevLabelId == null || prevLabelId.isEmpty()) {
            return rtn;
        }
        // A label is skipped when it equals currLabelId, ignoring case. When currLabelId is itself
        // in prevLabelId, every label that stands after it is skipped as well. Example:
        // prevLabelId [a, b, c] with currLabelId b uses only a, while a currLabelId x that is not
        // in the list uses a, b and c. Labels with no selected numbers add no entry, and each
        // entry's values are its numbers joined by commas.
        int currLabelIndex = prevLabelId.indexOf(currLabelId);
        for (String labelId : prevLabelId) {
            int index;
            if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(labelId, currLabelId)
                || (currLabelIndex >= 0 && (index = prevLabelId.indexOf(labelId)) > currLabelIndex)) {
                continue;
            }
            List<String> numberList = getSelectedNumberList(labelId);
            if (!numberList.isEmpty()) {
                FilterItemValuesDTO item = new FilterItemValuesDTO();
                item.setLabelId(labelId);
                item.setValues(String.join(",", numberList));
                rtn.add(item);
            }
        }
        return rtn;
    }

    /**
     * 保存更改一般在用户选择完成后更新标签选择项。
     */
    public void saveChanges() {
        pageCache.saveChanges();
    }

    /**
     * 根据id获取数据。
     *
     * @param id 数据id
     * @return 数据详情
     */
    public DynamicObject getDataById(Object id) {
        // The argument is first taken as a record id. If no record matches, it is taken as a
        // number and mapped to an id through "id_map_", so callers may pass either one. Example: a
        // record stored as data_7 with number "M01" is found by both "7" and "M01", and the
        // returned object carries id 7.
        JSONObject cache = getListDataCache();
        JSONObject record = cache.getJSONObject("data_" + id);
        if (record == null) {
            String recordId = cache.getString("id_map_" + id);
            if (StringUtils.isNotEmpty(recordId)) {
                id = recordId;
                record = cache.getJSONObject("data_" + recordId);
            }
        }
        // Null when neither lookup finds a record in the current label's cache.
        if (record == null) {
            return null;
        }

        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("id", id);
        dynamicObject.set("name", record.getString("name"));
        dynamicObject.set("number", record.getString("number"));
        return dynamicObject;
    }

    /**
     * 根据id获取数据。
     *
     * @param idList 数据id
     * @return 数据详情
     */
    public DynamicObjectCollection getDataByIdList(List<Object> idList) {
        // Uses the same id-or-number lookup as getDataById for each element. Unknown entries are
        // skipped and the input order is kept, so two inputs naming one record give two objects.
        DynamicObjectCollection data = new DynamicObjectCollection(entityType, null);
        JSONObject cache = getListDataCache();
        for (Object id : idList) {
            JSONObject record = cache.getJSONObject("data_" + id);
            if (record == null) {
                String recordId = cache.getString("id_map_" + id);
                if (StringUtils.isNotEmpty(recordId)) {
                    id = recordId;
                    record = cache.getJSONObject("data_" + recordId);
                }
            }
            if (record == null) {
                continue;
            }
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", id);
            dynamicObject.set("name", record.getString("name"));
            dynamicObject.set("number", record.getString("number"));
            data.add(dynamicObject);
        }

        return data;
    }

    /**
     * 根据一个来自后台的json记录，构建{@link DynamicObject}。
     *
     * @param record json记录
     * @param maxIdVal 最大id值
     * @param listDataCache 缓存
     * @return 动态对象
     */
    private DynamicObject buildDynamicObject(JSONObject record, AtomicLong maxIdVal, JSONObject listDataCache) {
        // Every record ends up stored twice: "data_" plus id holds the JSON, and "id_map_" plus
        // number points back to the id, which is what lets the lookups accept numbers.
        String recordNumber = record.getString("number");
        String id = record.getString("id");
        // The record itself is changed, so the stored copy carries the number. Example: {id:"5",
        // name:"N"} without a number is stored with number "5".
        if (StringUtils.isEmpty(recordNumber)) {
            // 若number为空则使用id作为唯一key值
            recordNumber = record.getString("id");
            record.put("number", recordNumber);
        }
        // A record without an id gets the next value of the shared counter. Example: a counter of
        // 3 gives id "3" and moves the counter to 4. A number seen again overwrites its earlier
        // id_map_ entry.
        if (id == null) {
            // id为空则生成，并建立映射关系
            id = String.valueOf(maxIdVal.getAndIncrement());
            listDataCache.put("id_map_" + recordNumber, id);
            listDataCache.put("data_" + id, record);
        } else {
            listDataCache.put("id_map_" + recordNumber, id);
            listDataCache.put("data_" + id, record);
        }

        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("id", id);
        dynamicObject.set("name", record.getString("name"));
        dynamicObject.set("number", recordNumber);
        return dynamicObject;
    }

    /**
     * 获取数据。
     *
     * @param start  开始
     * @param limit  步长
     * @param search 搜索关键字
     * @return 结果集
     */
    public QueryResult getData(int start, int limit, String search) {
        DynamicObjectCollection data = new DynamicObjectCollection(entityType, null);
        QueryResult queryResult = new QueryResult();
        // Turns the offset into a 1-based page number. start 0 gives page 1, start 20 with limit
        // 10 gives page 3, and start 25 with limit 10 also gives page 3 because of integer
        // division.
        int current = start == 0 ? 1 : start / limit + 1;
        RequestContext rc = RequestContext.get();
        // Only the general analysis service receives the selections of earlier labels. The
        // material-sale branch sends its scheme, dimension type and group list instead.
        List<FilterItemValuesDTO> filterItemValuesDTOList = buildPrevFilterItemValues(label.getId());
        JSONObject dataJo = null;
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(bizType, FilterItemBizTypeEnum.MATERIAL_SALE.getId())) {
            // 物料销售分析的过滤项
            dataJo = Services.get(IMaterialSaleAnaService.class)
                    .getFilterItemValueLevel(rc.getOrgId(), subServiceId, fschemeNumber, current, limit, fdimtype, search, fdim1levelList);
        } else {
            // Outlier analysis uses the general service with the flag set. Any other bizType, null
            // included, also takes this branch, but with the flag set to false.
            boolean fisOutlier = org.apache.commons.lang3.StringUtils.equalsIgnoreCase(bizType, FilterItemBizTypeEnum.MODEL_ANA_OUTLIER.getId());
            // 基础过滤项
            dataJo = Services.get(IAnaResultService.class)
                    .getFilterItemValueLevel(rc.getOrgId(), subServiceId, modelTypeId, current, limit, label.getId(), search, filterItemValuesDTOList, fisOutlier);
        }
        // A null response gives an empty collection with a count of 0. total is the service's
        // overall count, not the size of the page.
        JSONArray recordsJa = dataJo == null ? null : dataJo.getJSONArray("records");
        int total = dataJo == null ? 0 : dataJo.getIntValue("total");

        if (recordsJa != null) {
            // The cache is read once, updated for each record and written back once together with
            // the advanced counter. The next call therefore continues the numbering, and the later
            // lookups can find these records.
            JSONObject cache = getListDataCache();
            AtomicLong maxIdVal = new AtomicLong(cache.getLongValue("maxIdVal"));

            int len = recordsJa.size();
            for (int i = 0; i < len; i++) {
                JSONObject record = recordsJa.getJSONObject(i);
                DynamicObject dynamicObject = buildDynamicObject(record, maxIdVal, cache);
                data.add(dynamicObject);
            }
            cache.put("maxIdVal", maxIdVal.get());
            this.updateListDataCache(cache);
        }

        queryResult.setCollection(data);
        queryResult.setDataCount(total);

        return queryResult;
    }
}
