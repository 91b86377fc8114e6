/*
 * Runs business association schemes by fetching each scheme's model results page by page and
 * turning them into business records through the scheme's field mapping. execute routes each
 * scheme by its business object: sales plans go to writeSalesPlans, requirement plan entries go to
 * pushDownRequirePlan only when push-down parameters are given, and other known entities go to
 * writeRecords. All three paths share the same steps: results fetches the rows, mapResults groups
 * them into records, entries and subentries through level, fillEntries, set and value, and
 * configItem reads model configuration. State lives only in maps local to each call; nothing is
 * kept between runs.
 */
package kd.ai.ids.core.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.entity.model.RequirePlanPushDownParams;
import kd.ai.ids.core.enumtype.ModelConfigItemEnum;
import kd.ai.ids.core.enumtype.RequireplanIndicatorEnum;
import kd.ai.ids.core.enumtype.SalesplanIndicatorEnum;
import kd.ai.ids.core.service.ICommonService;
import kd.ai.ids.core.service.IModelResultService;
import kd.ai.ids.core.service.ISalesPlanPeriodService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 执行业务关联方案：按方案的字段映射把应用结果写入业务对象。
 * <p>
 * 结果按方案的算法类型、结果类型、过滤条件分页取自服务端。映射到单据头的字段值相同的结果行合成一张单据，
 * 其中映射到分录的字段值相同的合成一行分录，子分录同理。
 * <ul>
 * <li>销售计划单（ids_salesplan）：写入销售计划配置项（salesplan_config_&lt;算法&gt;）的单据标题所命名的期间，
 * 期间不存在时新建；已存在时先删去其中该算法的销售计划，已有需求计划单引用该期间时不写。</li>
 * <li>需求计划单明细（ids_requireplan_entry）：只由销售计划下推生成。先按下推标题建需求计划单，再为所下推销售计划的
 * 每个组织、仓库、客户、物料生成一行明细：带上结果中映射的字段（如预测销量），需求量与金额为销售计划填报数量、
 * 填报金额之和，均价为金额除以需求量（按需求计划配置项的预测期间数）。采纳量、下推记录由下推方随后填写。</li>
 * <li>其他业务对象：保存映射得到的单据（有单据状态的为暂存）。</li>
 * </ul>
 */
final class BizAssociateSchemeTaskExecutor {

    private static final Log log = LogFactory.getLog(BizAssociateSchemeTaskExecutor.class);

    /**
     * Entity numbers of the sales plan, its period and the requirement plan head.
     */
    private static final String SALESPLAN = "ids_salesplan";
    private static final String SALESPLAN_PERIOD = "ids_salesplan_period";
    private static final String REQUIREPLAN = "ids_requireplan";
    /** 期间列数（value1..value12） */
    private static final int PERIOD_SLOTS = 12;
    /**
     * Number of result rows asked for per page; a page with fewer rows than this ends the paging
     * in results.
     */
    private static final int PAGE_SIZE = 500;

    private BizAssociateSchemeTaskExecutor() {
    }

    /**
     * Processes schemes in array order. With push-down parameters, only requirement plan entry
     * schemes run and all others are ignored. Without them, entry schemes are logged and skipped.
     * A scheme with no business object, or with one whose metadata is not found, is passed over
     * without a log. userId is only logged.
     */
    static void execute(DynamicObject[] schemes, long orgId, String subServiceId, long userId, RequirePlanPushDownParams pushDownParams) {
        if (schemes == null) {
            return;
        }
        for (DynamicObject scheme : schemes) {
            DynamicObject bizobjDo = scheme.getDynamicObject("bizobj");
            String bizobj = bizobjDo == null ? null : bizobjDo.getString("number");
            log.info("execute scheme {} ({}) by user {}", scheme.getString("number"), bizobj, userId);
            if (pushDownParams != null) {
                if (RequirePlanServiceImpl.ENTRY_ENTITY.equals(bizobj)) {
                    pushDownRequirePlan(scheme, orgId, subServiceId, pushDownParams);
                }
            } else if (SALESPLAN.equals(bizobj)) {
                writeSalesPlans(scheme, orgId, subServiceId);
            } else if (RequirePlanServiceImpl.ENTRY_ENTITY.equals(bizobj)) {
                log.info("scheme {} skipped: requirement plan entries are made by pushing sales plans down", scheme.getString("number"));
            } else if (bizobj != null && EntityMetadataCache.getDataEntityType(bizobj) != null) {
                writeRecords(bizobj, scheme, orgId, subServiceId);
            }
        }
    }

    /**
     * 保存映射得到的单据，有单据状态的为暂存
     */
    private static void writeRecords(String bizobj, DynamicObject scheme, long orgId, String subServiceId) {
        // A null result stops the run before anything is mapped or saved.
        List<JSONObject> rows = results(scheme, orgId, subServiceId);
        if (rows == null) {
            return;
        }
        List<DynamicObject> records = mapResults(bizobj, scheme, rows);
        for (DynamicObject record : records) {
            // Only entities that declare a billstatus field get status A (draft); all others are
            // saved as mapped.
            if (record.getDynamicObjectType().getProperty("billstatus") != null) {
                record.set("billstatus", "A");
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 生成销售计划单
     */
    private static void writeSalesPlans(DynamicObject scheme, long orgId, String subServiceId) {
        String modeltypeid = scheme.getString("modeltypeid");
        // The item key is the sales plan config prefix followed by the model type id. If that
        // config is missing, or has no bill title to name the period, the scheme is skipped before
        // any result is fetched.
        JSONObject config = configItem(orgId, subServiceId, ModelConfigItemEnum.SALES_PLAN_CONFIG_PREFIX.getId() + modeltypeid);
        if (config == null || StringUtils.isEmpty(config.getString("fbilltitle"))) {
            log.warn("scheme {} skipped: no sales plan config for {}", scheme.getString("number"), modeltypeid);
            return;
        }
        // Results are fetched before the period is resolved, so a failed fetch leaves the period
        // and its existing sales plans untouched.
        List<JSONObject> rows = results(scheme, orgId, subServiceId);
        if (rows == null) {
            return;
        }
        DynamicObject period = salesPlanPeriod(config, modeltypeid);
        if (period == null) {
            return;
        }
        // One timestamp serves all plans of this run and the counter keeps bill numbers apart
        // within it. For example, the third plan gets SP-<stamp>-003, and %03d widens the counter
        // past 999.
        String stamp = stamp();
        int n = 0;
        List<DynamicObject> plans = mapResults(SALESPLAN, scheme, rows);
        for (DynamicObject plan : plans) {
            // Each plan points to the resolved period and carries the scheme's model type;
            // salesPlanPeriod uses exactly these two fields to delete them on a later run.
            plan.set("periodid", period);
            plan.set("modeltypeid", modeltypeid);
            plan.set("modeltypename", scheme.getString("modeltypename"));
            plan.set("billno", String.format("SP-%s-%03d", stamp, ++n));
            plan.set("billstatus", "A");
        }
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
    }

    /**
     * 配置项单据标题所命名的销售计划期间（配置存入 config_tag）；已被需求计划单引用时为 null
     */
    private static DynamicObject salesPlanPeriod(JSONObject config, String modeltypeid) {
        String title = config.getString("fbilltitle");
        Long periodId = Services.get(ISalesPlanPeriodService.class).getPeriodIdByName(title);
        DynamicObject period;
        // A positive id reuses the existing period. If any requirement plan references that
        // period, null is returned and the caller writes nothing, so its plans are kept. Otherwise
        // only this model type's sales plans in the period are deleted, and plans of other model
        // types stay. A missing or non-positive id creates a new period named by the title.
        if (periodId != null && periodId > 0) {
            if (QueryServiceHelper.exists(REQUIREPLAN, new QFilter("periodid", "=", periodId).toArray())) {
                log.warn("period {} is used by a requirement plan, its sales plans are kept", title);
                return null;
            }
            period = BusinessDataServiceHelper.loadSingle(periodId, SALESPLAN_PERIOD);
            DeleteServiceHelper.delete(SALESPLAN, new QFilter("periodid", "=", periodId).and("modeltypeid", "=", modeltypeid).toArray());
        } else {
            period = BusinessDataServiceHelper.newDynamicObject(SALESPLAN_PERIOD);
            period.set("number", "SPP-" + stamp());
            period.set("name", title);
        }
        // The config is stored on the period, and the period is saved before it is returned, so
        // the plans saved afterwards can reference it.
        period.set("config_tag", config.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{period});
        return period;
    }

    /**
     * 销售计划下推生成需求计划单及其明细
     */
    private static void pushDownRequirePlan(DynamicObject scheme, long orgId, String subServiceId, RequirePlanPushDownParams params) {
        String modeltypeid = scheme.getString("modeltypeid");
        QFilter planFilter = new QFilter("periodid", "=", params.getPeriodId()).and("modeltypeid", "=", modeltypeid);
        // A null or empty selection leaves the filter at every plan of the period and model type.
        if (params.getSelectedIdList() != null && !params.getSelectedIdList().isEmpty()) {
            planFilter = planFilter.and("id", "in", params.getSelectedIdList());
        }
        // Loads just the dimensions, the material, the indicator code and the twelve value columns
        // that planTotals reads.
        StringBuilder fields = new StringBuilder("id,orgid,warehouseid,custid,ids_salesplan_entry.materialid,"
                + "ids_salesplan_entry.ids_salesplan_indicator.indicator");
        for (int i = 1; i <= PERIOD_SLOTS; i++) {
            fields.append(",ids_salesplan_entry.ids_salesplan_indicator.value").append(i);
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load(SALESPLAN, fields.toString(), planFilter.toArray());
        // The checks run in this order: no plans, an existing requirement plan with the same
        // title, then missing config or results. Each one stops the run before anything is saved.
        if (plans.length == 0) {
            log.info("scheme {} skipped: no sales plan of {} to push down", scheme.getString("number"), modeltypeid);
            return;
        }
        if (QueryServiceHelper.exists(REQUIREPLAN, new QFilter("billtitle", "=", params.getBillTitle()).toArray())) {
            log.warn("requirement plan {} exists, push down skipped", params.getBillTitle());
            return;
        }
        JSONObject config = configItem(orgId, subServiceId, ModelConfigItemEnum.REQUIRE_PLAN_CONFIG_PREFIX.getId() + modeltypeid);
        List<JSONObject> rows = results(scheme, orgId, subServiceId);
        if (config == null || rows == null) {
            log.warn("scheme {} skipped: no requirement plan config or results for {}", scheme.getString("number"), modeltypeid);
            return;
        }
        // Mapped result entries by dimension key; when two results share a key, the first one
        // wins. A forecast whose key has no matching plan total is never saved.
        Map<String, DynamicObject> forecasts = new HashMap<>();
        for (DynamicObject entry : mapResults(RequirePlanServiceImpl.ENTRY_ENTITY, scheme, rows)) {
            forecasts.putIfAbsent(dimensionKey(entry), entry);
        }

        // The head is saved first so that its primary key exists for the entries' requireplanid.
        DynamicObject requirePlan = BusinessDataServiceHelper.newDynamicObject(REQUIREPLAN);
        String billno = "RP-" + stamp();
        requirePlan.set("billno", billno);
        requirePlan.set("billtitle", params.getBillTitle());
        requirePlan.set("periodid", BusinessDataServiceHelper.loadSingle(params.getPeriodId(), SALESPLAN_PERIOD));
        requirePlan.set("modeltypeid", modeltypeid);
        requirePlan.set("config_tag", config.toJSONString());
        requirePlan.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{requirePlan});

        JSONArray prePeriods = config.getJSONArray("fpreperiods");
        // The number of filled periods is the count of fpreperiods, capped at twelve. For example,
        // three configured periods fill value1 to value3. With none configured, no values are
        // written, but the entries still get their indicator rows.
        int periods = Math.min(PERIOD_SLOTS, prePeriods == null ? 0 : prePeriods.size());
        List<DynamicObject> entries = new ArrayList<>();
        for (PlanTotal total : planTotals(plans).values()) {
            DynamicObject entry = forecasts.get(total.key);
            // A dimension without a mapped forecast gets a new entry that carries only the plan's
            // org, warehouse, customer and material. This relies on ENTRY_DIMENSIONS listing those
            // fields in the same order that planTotals uses to build its keys.
            if (entry == null) {
                entry = BusinessDataServiceHelper.newDynamicObject(RequirePlanServiceImpl.ENTRY_ENTITY);
                for (int i = 0; i < RequirePlanServiceImpl.ENTRY_DIMENSIONS.length; i++) {
                    entry.set(RequirePlanServiceImpl.ENTRY_DIMENSIONS[i], total.dimensions[i]);
                }
            }
            entry.set("requireplanid", requirePlan.getPkValue());
            entry.set("billno", billno);
            entry.set("billstatus", "A");
            Map<String, DynamicObject> indicators = indicatorRows(entry);
            for (int i = 0; i < periods; i++) {
                String valueKey = "value" + (i + 1);
                BigDecimal qty = total.qty[i];
                BigDecimal amount = total.amount[i];
                // indicatorRows adds a row for every requirement plan indicator, so these lookups
                // do not return null.
                indicators.get(RequireplanIndicatorEnum.FFILLQTY.getId()).set(valueKey, qty);
                indicators.get(RequireplanIndicatorEnum.FAMOUNT.getId()).set(valueKey, amount);
                // Average price is amount divided by quantity, rounded half up to two places, e.g.
                // 1000 / 3 = 333.33. It stays null when either sum is missing or the quantity is
                // zero.
                indicators.get(RequireplanIndicatorEnum.FAVGPRICE.getId()).set(valueKey,
                        qty == null || amount == null || qty.signum() == 0 ? null : amount.divide(qty, 2, RoundingMode.HALF_UP));
            }
            entries.add(entry);
        }
        SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
    }

    /**
     * 一个组织、仓库、客户、物料上所下推销售计划的填报数量与填报金额之和（各期间）
     */
    private static final class PlanTotal {
        /**
         * Same text as dimensionKey builds. dimensions holds org, warehouse, customer and
         * material, in that order.
         */
        final String key;
        final DynamicObject[] dimensions;
        /**
         * Index 0 holds value1. A slot stays null until a non-null value is added.
         */
        final BigDecimal[] qty = new BigDecimal[PERIOD_SLOTS];
        final BigDecimal[] amount = new BigDecimal[PERIOD_SLOTS];

        PlanTotal(String key, DynamicObject[] dimensions) {
            this.key = key;
            this.dimensions = dimensions;
        }
    }

    /**
     * Sums over every sales plan entry row. Each row is keyed by the plan head's org, warehouse
     * and customer plus the row's material. Totals keep first-seen order, so entries are saved in
     * plan order. Only fill quantity and fill amount indicator rows count; all others are skipped.
     * Example: two plans with the same four dimensions and fill quantities 10 and 5 in value1 give
     * qty[0] = 15.
     */
    private static Map<String, PlanTotal> planTotals(DynamicObject[] plans) {
        Map<String, PlanTotal> totals = new LinkedHashMap<>();
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("ids_salesplan_entry")) {
                DynamicObject[] dims = {plan.getDynamicObject("orgid"), plan.getDynamicObject("warehouseid"),
                        plan.getDynamicObject("custid"), row.getDynamicObject("materialid")};
                String key = dimensionKey(dims);
                PlanTotal total = totals.get(key);
                if (total == null) {
                    total = new PlanTotal(key, dims);
                    totals.put(key, total);
                }
                for (DynamicObject indicatorRow : row.getDynamicObjectCollection("ids_salesplan_indicator")) {
                    String indicator = indicatorRow.getString("indicator");
                    BigDecimal[] sums = SalesplanIndicatorEnum.FFILLQTY.getId().equals(indicator) ? total.qty
                            : SalesplanIndicatorEnum.FFILLAMOUNT.getId().equals(indicator) ? total.amount : null;
                    for (int i = 0; sums != null && i < PERIOD_SLOTS; i++) {
                        // Null cells are skipped, so a period with no value anywhere stays null
                        // rather than zero.
                        BigDecimal v = indicatorRow.getBigDecimal("value" + (i + 1), true);
                        if (v != null) {
                            sums[i] = sums[i] == null ? v : sums[i].add(v);
                        }
                    }
                }
            }
        }
        return totals;
    }

    /**
     * 明细的指标行，按指标；缺少的指标补一行
     */
    private static Map<String, DynamicObject> indicatorRows(DynamicObject entry) {
        // If an indicator appears on two rows, the later row is the one kept.
        DynamicObjectCollection rows = entry.getDynamicObjectCollection(RequirePlanServiceImpl.INDICATOR_ENTRY);
        Map<String, DynamicObject> byIndicator = new HashMap<>();
        for (DynamicObject row : rows) {
            byIndicator.put(row.getString("indicator"), row);
        }
        // Each missing requirement plan indicator gets a new row, so the map holds every
        // indicator.
        for (RequireplanIndicatorEnum indicator : RequireplanIndicatorEnum.values()) {
            if (!byIndicator.containsKey(indicator.getId())) {
                DynamicObject row = rows.addNew();
                row.set("indicator", indicator.getId());
                byIndicator.put(indicator.getId(), row);
            }
        }
        return byIndicator;
    }

    private static String dimensionKey(DynamicObject entry) {
        DynamicObject[] dims = new DynamicObject[RequirePlanServiceImpl.ENTRY_DIMENSIONS.length];
        for (int i = 0; i < RequirePlanServiceImpl.ENTRY_DIMENSIONS.length; i++) {
            dims[i] = entry.getDynamicObject(RequirePlanServiceImpl.ENTRY_DIMENSIONS[i]);
        }
        return dimensionKey(dims);
    }

    /**
     * Joins primary keys with a bar after each one, and a null dimension leaves an empty segment.
     * For example, org 1, no warehouse, customer 3 and material 4 give 1||3|4|.
     */
    private static String dimensionKey(DynamicObject[] dims) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject d : dims) {
            sb.append(d == null ? "" : String.valueOf(d.getPkValue())).append('|');
        }
        return sb.toString();
    }

    /**
     * 一个实体（单据头、分录或子分录）上映射到的字段（字段 -> 结果字段）及其下有映射的分录
     */
    private static final class Level {
        final String name;
        /**
         * Maps each business field to its result field, in metadata order; that order fixes the
         * order of the grouping key.
         */
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Level> children = new ArrayList<>();

        Level(String name) {
            this.name = name;
        }

        /**
         * True when this level or any level below it maps a field, so an entry whose only mappings
         * are in its subentries is still kept.
         */
        boolean mapped() {
            boolean mapped = !fields.isEmpty();
            for (Level child : children) {
                mapped = mapped || child.mapped();
            }
            return mapped;
        }
    }

    /**
     * 业务对象字段（单据头为字段名，其余为"实体.字段"，与方案表单列出的一致）到结果字段的映射，按实体分层
     */
    private static Level level(EntityType type, Map<String, String> mapping) {
        Level level = new Level(type.getName());
        for (String field : type.getFields().keySet()) {
            // A bill head uses bare field names; every other entity uses the entity name plus the
            // field, to match the keys in the scheme mapping.
            String key = type instanceof BillEntityType ? field : type.getName() + "." + field;
            if (mapping.containsKey(key)) {
                level.fields.put(field, mapping.get(key));
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                // Recurses into each collection property, entries and then their subentries, and
                // keeps only children that have a mapping somewhere below.
                Level child = level((EntityType) ((DynamicCollectionProperty) p).getItemType(), mapping);
                if (child.mapped()) {
                    level.children.add(child);
                }
            }
        }
        return level;
    }

    /**
     * 按方案的字段映射把结果行写成业务对象的新单据（未保存）
     */
    private static List<DynamicObject> mapResults(String bizobj, DynamicObject scheme, List<JSONObject> rows) {
        Map<String, String> mapping = new HashMap<>();
        // Rows missing either side are ignored; a business field listed twice keeps its last
        // result field.
        for (DynamicObject row : scheme.getDynamicObjectCollection("field_mapping_entry")) {
            String quoteField = row.getString("quotefield");
            String bizobjField = row.getString("bizobjfield");
            if (StringUtils.isNotEmpty(quoteField) && StringUtils.isNotEmpty(bizobjField)) {
                mapping.put(bizobjField, quoteField);
            }
        }
        Level head = level(EntityMetadataCache.getDataEntityType(bizobj), mapping);
        // Records are keyed by the values of the head-mapped result fields. With no head mapping
        // the key is empty, so every row lands in one record.
        Map<List<Object>, DynamicObject> records = new LinkedHashMap<>();
        // For each parent object and entry name, this holds the entry rows already made. It is
        // keyed by identity, so each parent gets its own table however DynamicObject defines
        // equality.
        Map<DynamicObject, Map<String, Map<List<Object>, DynamicObject>>> entryRows = new IdentityHashMap<>();
        Map<List<Object>, DynamicObject> baseData = new HashMap<>();
        for (JSONObject row : rows) {
            List<Object> key = key(head, row);
            DynamicObject record = records.get(key);
            // Head fields are set only from the first row of a group; later rows with the same key
            // only add entry rows. Example: rows with head key A and entry keys x, x, y give one
            // record with two entries.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(bizobj);
                set(record, head, row, baseData);
                records.put(key, record);
            }
            fillEntries(record, head, row, entryRows, baseData);
        }
        return new ArrayList<>(records.values());
    }

    private static void fillEntries(DynamicObject parent, Level level, JSONObject row,
                                    Map<DynamicObject, Map<String, Map<List<Object>, DynamicObject>>> entryRows,
                                    Map<List<Object>, DynamicObject> baseData) {
        for (Level child : level.children) {
            // Rows under the same parent with the same child key reuse one entry row. A child
            // level without fields of its own has an empty key, so it gets exactly one row per
            // parent.
            Map<List<Object>, DynamicObject> known = entryRows.computeIfAbsent(parent, k -> new HashMap<>())
                    .computeIfAbsent(child.name, k -> new HashMap<>());
            List<Object> key = key(child, row);
            DynamicObject entryRow = known.get(key);
            if (entryRow == null) {
                entryRow = parent.getDynamicObjectCollection(child.name).addNew();
                set(entryRow, child, row, baseData);
                known.put(key, entryRow);
            }
            fillEntries(entryRow, child, row, entryRows, baseData);
        }
    }

    private static List<Object> key(Level level, JSONObject row) {
        List<Object> key = new ArrayList<>();
        for (String quoteField : level.fields.values()) {
            // Values are read as strings, so a result of 1 and one of "1" give the same key, and a
            // missing field adds null.
            key.add(row.getString(quoteField));
        }
        return key;
    }

    private static void set(DynamicObject target, Level level, JSONObject row, Map<List<Object>, DynamicObject> baseData) {
        for (Map.Entry<String, String> f : level.fields.entrySet()) {
            // The property is looked up by field name on the target's own type, so each value is
            // converted for that field.
            target.set(f.getKey(), value(target.getDynamicObjectType().getProperty(f.getKey()), row.get(f.getValue()), baseData));
        }
    }

    /**
     * 结果值转为字段的值：基础资料按 id 取出，数值、日期、布尔按字段类型转换。
     * 基础资料只作为引用赋给字段，同一次映射中同一实体、同一 id 只取一次（baseData：[实体, id] -> 取出的对象）
     */
    private static Object value(IDataEntityProperty p, Object raw, Map<List<Object>, DynamicObject> baseData) {
        // Null or empty text sets the field to null, whatever its type.
        if (raw == null || "".equals(raw.toString())) {
            return null;
        }
        if (p instanceof BasedataProp) {
            String entity = ((BasedataProp) p).getBaseEntityId();
            List<Object> key = Arrays.asList(entity, raw);
            // Tests with containsKey, so an id that loads nothing is cached as null and not loaded
            // again. The cache key holds the raw value, so 5 and "5" are cached apart.
            if (!baseData.containsKey(key)) {
                baseData.put(key, BusinessDataServiceHelper.loadSingle(raw, entity));
            }
            return baseData.get(key);
        }
        Class<?> type = p.getPropertyType();
        String s = raw.toString();
        if (type == BigDecimal.class) {
            return new BigDecimal(s);
        } else if (type == Integer.class) {
            // Whole-number fields go through BigDecimal, so "3.7" becomes 3 with the fraction
            // dropped; text that is not a number throws NumberFormatException.
            return new BigDecimal(s).intValue();
        } else if (type == Long.class) {
            return new BigDecimal(s).longValue();
        } else if (type == Boolean.class) {
            // True for "1", or for "true" in any letter case; any other text gives false.
            return "1".equals(s) || Boolean.parseBoolean(s);
        } else if (type == Date.class) {
            // A number is read as epoch milliseconds; text is parsed as yyyy-MM-dd.
            return raw instanceof Number ? new Date(((Number) raw).longValue()) : DateUtils.parseDate(s, "yyyy-MM-dd");
        }
        return s;
    }

    /**
     * 方案的全部结果行（按方案的算法类型、结果类型、过滤条件与自定义参数）；取不到时为 null
     */
    private static List<JSONObject> results(DynamicObject scheme, long orgId, String subServiceId) {
        String customparams = scheme.getString("customparams");
        // Empty custom parameters are sent as null; otherwise the text must parse as a JSON
        // object.
        JSONObject customParams = StringUtils.isEmpty(customparams) ? null : JSON.parseObject(customparams);
        IModelResultService service = Services.get(IModelResultService.class);
        List<JSONObject> rows = new ArrayList<>();
        // Pages are numbered from 1. A null page at any point discards the rows already fetched
        // and returns null.
        for (int pageIndex = 1; ; pageIndex++) {
            JSONObject page = service.getResultPage(orgId, subServiceId, scheme.getString("modeltypeid"), scheme.getString("resulttype"),
                    scheme.getString("filtercondition"), customParams, pageIndex, PAGE_SIZE);
            if (page == null) {
                log.warn("scheme {}: results not available", scheme.getString("number"));
                return null;
            }
            JSONArray pageRows = page.getJSONArray("rows");
            for (int i = 0; pageRows != null && i < pageRows.size(); i++) {
                rows.add(pageRows.getJSONObject(i));
            }
            // Stops on a missing or short page, or once the collected count reaches total. For
            // example, a total of 1000 stops after two full pages, with no third request. A
            // missing total reads as 0, so only the first page is kept.
            if (pageRows == null || pageRows.size() < PAGE_SIZE || rows.size() >= page.getIntValue("total")) {
                return rows;
            }
        }
    }

    /**
     * 模型配置项的值（fitemvalue），没有时为 null
     */
    private static JSONObject configItem(long orgId, String subServiceId, String itemKey) {
        // The response holds one object per item key; that object's fitemvalue is the config
        // itself, and a missing object at any level gives null.
        JSONObject data = Services.get(ICommonService.class).getModelConfigItem(orgId, subServiceId, itemKey);
        JSONObject item = data == null ? null : data.getJSONObject(itemKey);
        return item == null ? null : item.getJSONObject("fitemvalue");
    }

    /**
     * Local time to the second, so two calls within the same second give the same text.
     */
    private static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
