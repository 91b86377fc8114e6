/*
 * Holds the lookup maps and metric lists for demand-plan pages. Column keys map to dimension
 * fields, dimension fields map to entry fields and tree node types, and metric keys map to chart
 * names. The dimension maps share the same three dimension fields as keys or values, so lookups
 * chain; for example, "export_warehouse" leads to "fwarehouseid", then to "warehouseid" or to node
 * type "warehouse".
 */
package kd.ai.ids.core.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 需求计划常量：指标、维度与字段的对应关系。
 * 指标：fqty 实际销量，fpreqty 预测销量，fadoptqty 采纳量，ffillqty 需求量，favgprice 均价，famount 金额，fape 误差（APE）。
 * 维度：finvorgid 库存组织，fwarehouseid 仓库，fcustid 客户。
 */
public final class RequirePlanConstants {

    /** 服务端未指明 canadd 时，默认可在上级节点汇总的指标 */
    public static final List<String> REQUIRE_DEFAULT_CANADD_METRICS = Collections.unmodifiableList(
            Arrays.asList("fqty", "fpreqty", "fadoptqty", "ffillqty", "famount"));

    /** 导出分录中输出的指标（列 his_&lt;指标&gt;_&lt;n&gt;、fea_&lt;指标&gt;_&lt;n&gt;） */
    public static final List<String> PRE_EXPORT_METRICS = Collections.unmodifiableList(
            Arrays.asList("fqty", "fpreqty", "fadoptqty"));

    /** 明细页可选择展示的指标 */
    public static final List<String> REQUIRE_PLAN_DETAIL_SHOW_METRICS = Collections.unmodifiableList(
            Arrays.asList("fqty", "fpreqty", "fadoptqty", "ffillqty"));

    /** 导出分录的维度列 -> 维度 */
    public static final Map<String, String> EXPORT_PRE_DIM_TYPE_MAP;

    /** 明细分录的维度列 -> 维度 */
    public static final Map<String, String> DETAIL_PRE_DIM_TYPE_MAP;

    /** 维度 -> 需求计划明细（ids_requireplan_entry）上的字段，用于按业务关联方案重命名 */
    public static final Map<String, String> DIM_TYPE_MAPPING;

    /** 维度 -> 汇总时的树节点类型 */
    public static final Map<String, String> DETAIL_SUMMARY_TYPE_MAPPING;

    /** 图表中展示的指标 -> 名称 */
    public static final Map<String, String> chatShowMetrics;

    /** 指标 -> 图表中显示的名称（与 chatShowMetrics 为同一份） */
    public static final Map<String, String> metricTips;

    static {
        // Export column keys and detail column keys lead to the same three dimension fields, so
        // either map's values can be looked up in DIM_TYPE_MAPPING and
        // DETAIL_SUMMARY_TYPE_MAPPING.
        Map<String, String> exportDims = new HashMap<>();
        exportDims.put("export_invorg", "finvorgid");
        exportDims.put("export_warehouse", "fwarehouseid");
        exportDims.put("export_customer", "fcustid");
        EXPORT_PRE_DIM_TYPE_MAP = Collections.unmodifiableMap(exportDims);

        Map<String, String> detailDims = new HashMap<>();
        detailDims.put("org", "finvorgid");
        detailDims.put("warehouse", "fwarehouseid");
        detailDims.put("customer", "fcustid");
        DETAIL_PRE_DIM_TYPE_MAP = Collections.unmodifiableMap(detailDims);

        Map<String, String> dimFields = new HashMap<>();
        dimFields.put("finvorgid", "orgid");
        dimFields.put("fwarehouseid", "warehouseid");
        dimFields.put("fcustid", "custid");
        DIM_TYPE_MAPPING = Collections.unmodifiableMap(dimFields);

        // Node types match the detail column keys except for the organization, which uses "invorg"
        // where the detail key is "org".
        Map<String, String> nodeTypes = new HashMap<>();
        nodeTypes.put("finvorgid", "invorg");
        nodeTypes.put("fwarehouseid", "warehouse");
        nodeTypes.put("fcustid", "customer");
        DETAIL_SUMMARY_TYPE_MAPPING = Collections.unmodifiableMap(nodeTypes);

        // A LinkedHashMap keeps insertion order, so consumers iterating this map see the metrics
        // in the order written here, with "fape" last.
        Map<String, String> names = new LinkedHashMap<>();
        names.put("fqty", "实际销量");
        names.put("fpreqty", "预测销量");
        names.put("fadoptqty", "采纳量");
        names.put("ffillqty", "需求量");
        names.put("fape", "APE");
        chatShowMetrics = Collections.unmodifiableMap(names);
        // Both names refer to one unmodifiable map, not a copy, so the two always hold the same
        // entries.
        metricTips = chatShowMetrics;
    }

    private RequirePlanConstants() {
    }
}
