/*
 * Shows a require plan's indicator detail in a read-only entry grid and lets the user pick which
 * dimensions and which metrics to view. On page open, afterCreateNewData reads the plan config
 * from the show parameters, fills the two multi-select combos, hides and retitles the history and
 * forecast columns, loads the field rename scheme and the plan data, then builds a dimension tree
 * and fills the grid. Changing either combo rebuilds the tree and refills the grid. State passes
 * between events through the page cache: the selected dimensions and metrics, the displayed column
 * keys, the period counts, the raw data JSON and one JSON entry per material. Rows are summed
 * either per material key straight from the cached data or per dimension node by walking the tree
 * down to its material leaves.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.constants.RequirePlanConstants;
import kd.ai.ids.core.entity.model.RequirePlanBase;
import kd.ai.ids.core.entity.model.RequirePlanCustomer;
import kd.ai.ids.core.entity.model.RequirePlanInv;
import kd.ai.ids.core.entity.model.RequirePlanMaterial;
import kd.ai.ids.core.entity.model.RequirePlanTree;
import kd.ai.ids.core.entity.model.RequirePlanWarehouse;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IRequirePlanService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.ListUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RequirePlanEntryDetailPlugin extends AbstractBillPlugIn {
    /**
     * Page-scoped cache created in initialize from the page id. Most methods read and write their
     * shared state here, so initialize must run before any of them.
     */
    private IdsPageCache cache;
    /**
     * The tree belongs to this plugin instance. Each rebuild clears and refills it from the
     * page's cached data.
     */
    public RequirePlanTree tree = new RequirePlanTree();
    private static final Log logger = LogFactory.getLog(RequirePlanEntryBillPlugin.class);
    /**
     * Service that loadingRequirePlanData calls to get the plan's data JSON for a plan id and a
     * dimension list.
     */
    private IRequirePlanService requirePlanService= Services.get(IRequirePlanService.class);
    /**
     * Model keys of the two multi-select combos. Their values are strings such as ',a,b,', which
     * the change handlers parse back into lists.
     */
    private static final String COMBO_DIM_SELECTOR = "dim_select";
    private static final String COMBO_METRIC_SELECTOR = "metric_select";
    private static final String INDICATOR_NAME_CACHE_PRE = "indicator_";
    /**
     * Grid column keys are a prefix, a metric id, '_' and a 1-based period index, for example
     * 'fea_m_1' or 'his_m_3'. The data JSON uses 'value' + n for forecasts and 'value_' + n for
     * history; genMaterialRowData and algPreData translate between the two forms.
     */
    private static final String FEATURE_PRE_COL_FIX = "fea_";
    private static final String HISTORY_PRE_COL_FIX = "his_";
    private static final String FEATURE_PRE_COL_VALUE_FIX = "value";
    private static final String HISTORY_PRE_COL_VALUE_FIX = "value_";
    private static final String KEY_ENTRYENTITY = "ids_req_indicator_detail" ;
    /**
     * Cached lists of the history and forecast column keys that are allowed to show.
     * hiddenGridColumn builds them once, and handleMetricDisplay uses them as the allow-list when
     * toggling columns.
     */
    private static final String CURRENT_DISPLAY_COL_HIS_CACHE_KEY ="pre_period_col_his_cache";
    private static final String CURRENT_DISPLAY_COL_FEA_CACHE_KEY = "pre_period_col_fea_cache";
    /**
     * Row count of the last grid fill that produced rows, read by setColEditable.
     */
    private static final String CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY = "current_metric_row_count";
    private static final String KEY_FIELDKEY_RENAME_MAP = "fieldkey_rename_map" ;
	/**
	 * CURRENT_SELECTED_DIMS and CURRENT_SELECTED_METRIC hold the combos' current choices as lists.
	 * DEFAULT_SHOW_METRIC holds every metric offered in the metric combo. KEY_HAS_INIT_SHOW_METRIC
	 * becomes '1' once the first-metric default has been applied.
	 */
	private static final String CURRENT_SELECTED_DIMS = "current_selected_dims" ;
	private static final String CURRENT_SELECTED_METRIC = "current_selected_metric" ;
	private static final String DEFAULT_SHOW_METRIC = "default_show_metric" ;
	private static final String KEY_HAS_INIT_SHOW_METRIC = "is_init_show_metric";

    public IdsPageCache getCache() {
        return this.cache;
    }


    @Override
    public void initialize() {
        super.initialize();
        // Created once per plugin instance and bound to the view's page id, so state written in
        // one event can be read in later events of the same page.
        if (this.cache == null) {
            this.cache = new IdsPageCache(this.getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (this.cache != null) {
            // Writes pending cache changes when the plugin is destroyed; pageRelease releases the
            // page cache.
            this.cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (this.cache != null) {
            this.cache.release();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Code refills the grid on every combo change, so the model is marked unchanged and the
        // close check is turned off to avoid a save prompt for generated data.
        e.setCheckDataChange(Boolean.FALSE);
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The form is put in view status; grid values are set only from code.
        formShowParameter.setStatus(OperationStatus.VIEW);
        Object idObject = formShowParameter.getCustomParam("id");
        // Without an 'id' custom parameter nothing is loaded and the grid stays empty. The cast to
        // long needs the parameter to be a Long.
        if (idObject != null){
            long requirePlanId = (long) idObject;
            JSONObject requirePlanConfig = (JSONObject)formShowParameter.getCustomParam("config_tag");
            // The order matters here. The config is cached first because changeHeaderNames, called
            // inside initCombo, reads it back from the cache. The bill head is loaded before the
            // data because it caches the field rename map that initDimColumn reads while filling
            // the grid.
            this.getCache().put("config_tag", JSONObject.toJSONString(requirePlanConfig));
            initCombo(requirePlanConfig);
            initRequirePlanBillHead(requirePlanId);
            //加载单据数据
            loadingRequirePlanData(requirePlanId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property =  e.getProperty();
        String name = property.getName();

        // After either handler rebuilds the rows, the grid returns to page 1, because the new row
        // set can be shorter than the page the user was on.
        EntryGrid grid = this.getControl(KEY_ENTRYENTITY);

        //指标下拉框触发
        if (StringUtils.equalsIgnoreCase(name,COMBO_METRIC_SELECTOR)) {
            handleMetricChange(e);
            //指标名称变化，置为第一页
            grid.setPageIndex(1);
        } else if (StringUtils.equalsIgnoreCase(name,COMBO_DIM_SELECTOR)) {
            //处理维度变化，更新缓存
            handleDimChange(e);
            //维度变化，置为第一页
            grid.setPageIndex(1);
        }
    }

    /**
     * 处理维度变化
     * @param e
     */
    private void handleDimChange(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        List<String> dims = new ArrayList<>();
        if (changeData[0] != null) {
            String str = (String)changeData[0].getNewValue();
            if (!StringUtils.isEmpty(str)) {
                // The combo value is parsed by dropping the leading comma and everything from the
                // last comma, then splitting: ',finvorgid,fmaterialid,' becomes [finvorgid,
                // fmaterialid]. An empty value leaves an empty list, which showRequireSummaryData
                // treats as clearing the grid.
                String[] arrays = str.substring(1,str.lastIndexOf(',')).split(",");
                dims = Arrays.asList(arrays);
            }
        }
        //维度改变后为当前选择的维度，更新选择维度缓存
		this.getCache().put(CURRENT_SELECTED_DIMS, dims);
        // The tree is rebuilt from the raw data cached at load time, so a dimension change needs
        // no service call.
        JSONObject data  =this.getCache().getAsObject("require_plan_data_cache");
        resetDimShowTree(dims,data);
        showRequireSummaryData();
    }

    /**
     * 处理指标变化
     * @param e
     */
    private void handleMetricChange(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        List<String> metrics = new ArrayList<>();
        if (changeData[0] != null) {
            String str = (String)changeData[0].getNewValue();
            if (!StringUtils.isEmpty(str)) {
                // The value is parsed the same way as in handleDimChange: ',a,b,' gives [a, b],
                // and an empty value gives an empty list.
                String[] arrays = str.substring(1,str.lastIndexOf(',')).split(",");
                metrics = Arrays.asList(arrays);
            }
        }
        //指标改变后为当前的指标，需要处理列隐藏、指标隐藏
        handleMetricDisplay(metrics);
        // The tree is rebuilt with the dimensions already selected, since a metric choice does not
        // change its shape. The rebuild also rewrites the per-material cache entries.
        JSONObject data = this.getCache().getAsObject("require_plan_data_cache");
        if (data != null) {
            resetDimShowTree(this.getCache().getAsList(CURRENT_SELECTED_DIMS,String.class),data);
        }
        //重新展示对应数据
        showRequireSummaryData();
    }

    private void handleMetricDisplay(List<String> metrics) {
        // defaults holds every metric offered by the combo. Metrics in the list returned by
        // ListUtils.diff(defaults, metrics) get their columns hidden. The selected metrics are
        // shown afterwards, so a metric in both lists ends up visible.
        List<String> defaults = this.getCache().getAsList(DEFAULT_SHOW_METRIC,String.class);
        List<String> hiddens = ListUtils.diff(defaults,metrics);
        //更新缓存中的指标为最新选中的指标
		this.getCache().put(CURRENT_SELECTED_METRIC,metrics);
        //当前本身展示的时间轴
        List<String> showHisList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        List<String> showFList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);
        // Only columns in the cached display lists are toggled. History or forecast columns beyond
        // the configured period counts therefore stay hidden when their metric is shown again.
        List<String> cols = new ArrayList<>();
        cols.addAll(showFList);
        cols.addAll(showHisList);

        //隐藏
        if (!hiddens.isEmpty()) {
            displayMetricData(hiddens,cols,Boolean.FALSE);
        }
        //展示
        if (!metrics.isEmpty()) {
            displayMetricData(metrics,cols,Boolean.TRUE);
        }
    }

    private void displayMetricData(List<String> metrics, List<String> cols,Boolean visible) {
        EntryGrid  entryGrid = this.getControl(KEY_ENTRYENTITY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit: fieldEdits) {
            String key = fieldEdit.getFieldKey();
            // Columns without a history or forecast prefix, such as the dimension columns, are
            // left untouched here.
            if (!key.startsWith(HISTORY_PRE_COL_FIX) && !key.startsWith(FEATURE_PRE_COL_FIX)) {
                continue;
            }
            for (String metric: metrics) {
                // The trailing underscore in the prefix keeps metric 'a' from matching the columns
                // of metric 'ab', such as 'fea_ab_1'.
                if (!key.startsWith(String.format("%s%s_",FEATURE_PRE_COL_FIX, metric)) &&!key.startsWith(String.format("%s%s_",HISTORY_PRE_COL_FIX, metric))) {
                    continue;
                }
                // A column that matches the metric but is outside cols keeps its current
                // visibility.
                if (cols.contains(key)) {
                    fieldEdit.setVisible(key,visible);
                }
            }
        }
    }

    private void initRequirePlanBillHead(long pk) {
        // Loads the plan header to get its model type and period. The rename scheme is loaded only
        // when a period is set; otherwise no rename map is cached and the dimension columns keep
        // their default captions.
        DynamicObject requirePlanObject = BusinessDataServiceHelper.loadSingle(pk, "ids_requireplan");
        String modeltypeid = requirePlanObject.getString("modeltypeid");
        DynamicObject period = requirePlanObject.getDynamicObject("periodid");
        if (period != null) {
            long periodid = (long) period.getPkValue();
            // 加载装修字段映射搭配方案
            loadingBizAssociateScheme(modeltypeid,periodid);
        }
    }

    private void loadingRequirePlanData(long requirePlanId) {
    	// The dimension list comes from the config cached by initCombo, so initCombo must run
    	// first. Loading always uses the whole configured list, whatever the combo later selects.
    	List<String> dims = this.getCache().getAsList("fpredimentype",String.class);
        JSONObject data = requirePlanService.loadingRequireData(requirePlanId,dims,new HashMap<>());
        // The raw data is cached as a JSON string, and both combo handlers rebuild the tree from
        // this copy.
        this.getCache().put("require_plan_data_cache",JSONObject.toJSONString(data));
        //重新生成数据树结构，并缓存
        resetDimShowTree(dims,data);
        showRequireSummaryData();
    }

    /**
     * Rebuilds the shared tree top-down: inventory orgs, then warehouses, then customers, then
     * material leaves. Each node is attached under the nearest selected ancestor level that was
     * built, or at the root when none was. Names, numbers and parent ids come from data.dic, keyed
     * by dimension, and materials come from data.data. The tree's levels record which dimension
     * layers were built, in order.
     */
    private RequirePlanTree resetDimShowTree(List<String> lists,JSONObject data) {
        // tree is initialized with the instance and never reassigned in this class, so this check
        // always passes here.
        if (tree !=null) {
            // Children and levels are cleared first, so each call builds from scratch and nodes
            // from an earlier selection do not remain.
            tree.getChildren().clear();
            tree.getLevels().clear();
            // The filter accepts every element, so dims is a plain copy of lists.
            List<String> dims = lists.stream().filter(new Predicate<String>() {
                @Override
                public boolean test(String s) {
                    return true;
                }
            }).collect(Collectors.toList());
            JSONObject dic = data.getJSONObject("dic");
            if (dims.contains("finvorgid")) {
                //获取org列，放到第一层
                JSONObject org = dic.getJSONObject("finvorgid");
                org.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String orgId) {
                        JSONObject orgEntry = org.getJSONObject(orgId);
                        String name = orgEntry.getString("name");
                        String number =  orgEntry.getString("number");
                        // Org node ids are the keys of dic.finvorgid. Later lookups match them
                        // against the parent_org of warehouses and customers and against the
                        // materials' dim.finvorgid.
                        RequirePlanBase orgNode = new RequirePlanInv(orgId,name);
                        orgNode.setNodeNumber(number);
                        tree.addChild(orgNode);
                    }
                });
                tree.addLevel("finvorgid");
            }

            if (dims.contains("fwarehouseid")) {
                //获取warehouse列，最近的归属到org下
                if (tree.containsLevel("finvorgid")) {
                    JSONObject warehouse = dic.getJSONObject("fwarehouseid");
                    warehouse.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String warehouseId) {
                            JSONObject whEntry = warehouse.getJSONObject(warehouseId);
                            String name = whEntry.getString("name");
                            String parentOrg = whEntry.getString("parent_org");
                            String number =  whEntry.getString("number");
                            RequirePlanBase whNode = new RequirePlanWarehouse(warehouseId,name);
                            whNode.setNodeNumber(number);
                            whNode.setParent(parentOrg);

                            // The type string must equal the node type that org nodes report,
                            // because findParentNode compares the two ignoring case.
                            RequirePlanBase parentNode = findParentNode(tree.getChildren(),parentOrg,"invorg");
                            if (parentNode != null) {
                                parentNode.addChild(whNode);
                            }
                        }
                    });
                } else {
                    JSONObject warehouse = dic.getJSONObject("fwarehouseid");
                    warehouse.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String warehouseId) {
                            JSONObject whEntry = warehouse.getJSONObject(warehouseId);
                            String name = whEntry.getString("name");
                            String number =  whEntry.getString("number");
                            RequirePlanBase whNode = new RequirePlanWarehouse(warehouseId,name);
                            whNode.setNodeNumber(number);
                            tree.getChildren().add(whNode);
                        }
                    });
                }
                tree.addLevel("fwarehouseid");

            }

            if (dims.contains("fcustid")) {
                //获取customer列，最近的归属到warehouse下
                if (tree.containsLevel("fwarehouseid")) {
                    JSONObject customer = dic.getJSONObject("fcustid");
                    customer.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String custId) {
                            JSONObject custEntry = customer.getJSONObject(custId);
                            String name = custEntry.getString("name");
                            String number =  custEntry.getString("number");
                            String parentWarehouse = custEntry.getString("parent_warehouse");
                            RequirePlanBase custNode = new RequirePlanCustomer(custId,name);
                            custNode.setNodeNumber(number);
                            custNode.setParent(parentWarehouse);

                            // The search descends from the root, past the org level if there is
                            // one, to the warehouse level.
                            RequirePlanBase parentNode = findParentNode(tree.getChildren(),parentWarehouse,"warehouse");
                            if (parentNode != null) {
                                parentNode.addChild(custNode);
                            }
                        }
                    });
                    tree.addLevel("fcustid");
                } else {
                    if (dims.contains("finvorgid")) {
                        //处理存在finvorg的情况
                        JSONObject customer = dic.getJSONObject("fcustid");
                        customer.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String custId) {
                                JSONObject custEntry = customer.getJSONObject(custId);
                                String name = custEntry.getString("name");
                                String parentOrg = custEntry.getString("parent_org");
                                String number =  custEntry.getString("number");
                                RequirePlanBase custNode = new RequirePlanCustomer(custId,name);
                                custNode.setParent(parentOrg);
                                custNode.setNodeNumber(number);
                                RequirePlanBase parentNode = findParentNode(tree.getChildren(),parentOrg,"invorg");
                                if (parentNode != null) {
                                    parentNode.addChild(custNode);
                                }
                            }
                        });
                    } else {
                        JSONObject customer = dic.getJSONObject("fcustid");
                        customer.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String custId) {
                                JSONObject custEntry = customer.getJSONObject(custId);
                                String name = custEntry.getString("name");
                                String number =  custEntry.getString("number");
                                RequirePlanBase custNode = new RequirePlanCustomer(custId,name);
                                custNode.setNodeNumber(number);
                                tree.getChildren().add(custNode);
                            }
                        });
                    }
                    tree.addLevel("fcustid");
                }
            }
            //获取物料信息，挂载material到customer下
            JSONObject preData = data.getJSONObject("data");
            // A material goes under the deepest level that was built, found through the matching
            // id in its 'dim' object: customer, else warehouse, else org, else the root.
            if (tree.containsLevel("fcustid")) {
                preData.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String materialId) {
                        JSONObject materialData = preData.getJSONObject(materialId);
                        JSONObject dimData = materialData.getJSONObject("dim");
                        String custId = dimData.getString("fcustid");
                        RequirePlanBase parentNode = findParentNode(tree.getChildren(),custId,"customer");

                        String name = materialData.getString("name");
                        RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId,name);
                        materalNode.setData(materialData);
                        String number =  materialData.getString("number");
                        materalNode.setNodeNumber(number);
                        // A material whose parent is not found is missing from the tree, but its
                        // cache entry below is still written.
                        if (parentNode != null) {
                            parentNode.addChild(materalNode);
                        }
                        // Each material's full JSON is cached under its node type, '_' and the
                        // material id. genSummaryData builds the same key to read indicator values
                        // back.
                        getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId),JSONObject.toJSONString(materialData));
                    }
                });
                tree.addLevel("fmaterialid");
            } else {
                if (tree.containsLevel("fwarehouseid")) {
                    //挂到warehosue下
                    preData.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String materialId) {
                            JSONObject materialData = preData.getJSONObject(materialId);
                            JSONObject dimData = materialData.getJSONObject("dim");
                            String warehouseId = dimData.getString("fwarehouseid");
                            RequirePlanBase parentNode = findParentNode(tree.getChildren(),warehouseId,"warehouse");

                            String name = materialData.getString("name");
                            RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId,name);
                            materalNode.setData(materialData);
                            if (parentNode != null) {
                                parentNode.addChild(materalNode);
                            }
                            String number =  materialData.getString("number");
                            materalNode.setNodeNumber(number);
                            getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId),JSONObject.toJSONString(materialData));
                        }
                    });
                    tree.addLevel("fmaterialid");
                } else {
                    //wharehouse为空，挂到organization下
                    if (tree.containsLevel("finvorgid")) {
                        preData.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String materialId) {
                                JSONObject materialData = preData.getJSONObject(materialId);
                                JSONObject dimData = materialData.getJSONObject("dim");
                                String invorgId = dimData.getString("finvorgid");
                                RequirePlanBase parentNode = findParentNode(tree.getChildren(),invorgId,"invorg");

                                String name = materialData.getString("name");
                                RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId,name);
                                materalNode.setData(materialData);
                                if (parentNode != null) {
                                    parentNode.addChild(materalNode);
                                }
                                String number =  materialData.getString("number");
                                materalNode.setNodeNumber(number);
                                getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId),JSONObject.toJSONString(materialData));
                            }
                        });
                        tree.addLevel("fmaterialid");
                    } else {
                        //挂到根节点下
                        preData.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String materialId) {
                                JSONObject materialData = preData.getJSONObject(materialId);
                                String name = materialData.getString("name");
                                RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId,name);
                                materalNode.setData(materialData);
                                String number =  materialData.getString("number");
                                materalNode.setNodeNumber(number);
                                tree.addChild(materalNode);
                                getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId),JSONObject.toJSONString(materialData));
                            }
                        });
                        tree.addLevel("fmaterialid");
                    }
                }

            }
            // Each of the four material branches adds the material level. It is removed again when
            // material is not a selected dimension, while the material nodes stay attached.
            if (!dims.contains("fmaterialid")) {
                //去除提前添加的material level
                tree.removeLevel("fmaterialid");
            }
        }
        return tree;
    }

    /**
     * Walks down one level at a time, judging each level's type by its first node only, until it
     * reaches a level of findNodeType. There it returns the first node whose id equals findNodeId
     * ignoring case, or null. Searching for 'warehouse' from root orgs gathers every warehouse
     * under every org into one list and scans it. If no level has the type, the children run out
     * and the result is null.
     */
    private RequirePlanBase findParentNode(List<RequirePlanBase> nodes,String findNodeId,String findNodeType) {
        if (nodes.isEmpty()) {
            return null;
        }
        RequirePlanBase node = nodes.get(0);
        String nodeType = node.getNodeType();
        if (!StringUtils.equalsIgnoreCase(nodeType,findNodeType)) {
            List<RequirePlanBase> allNodes = new ArrayList<>();
            for (RequirePlanBase item: nodes) {
                allNodes.addAll(item.getChildren());
            }
            return findParentNode(allNodes,findNodeId,findNodeType);
        } else {
            for (RequirePlanBase requirePlanBase: nodes) {
                String type = requirePlanBase.getNodeType();
                String nodeId = requirePlanBase.getNodeId();
                if (StringUtils.equalsIgnoreCase(type,findNodeType) && StringUtils.equalsIgnoreCase(nodeId,findNodeId)) {
                    return requirePlanBase;
                }
            }
        }
        return null;
    }

    //加载装修字段映射搭配方案
    private void loadingBizAssociateScheme(String fmodeltypeid, long periodId) {
        //加载装修字段映射
        QFilter qFilter = new QFilter("appid", "=", Services.get(IDataappService.class).getSalesForecastAppIdByPlatformCode())
                .and("bizobj", "=", "ids_requireplan_entry")
                .and("modeltypeid", "=", fmodeltypeid)
                .and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));

        // Looks up one scheme matching the app id from IDataappService, this entry object, the
        // plan's model type and the YES status key. When none exists nothing is cached, and
        // initDimColumn finds no rename map.
        DynamicObject bizAssociateSchemeDo = BusinessDataServiceHelper.loadSingle("ids_biz_associate_scheme",qFilter.toArray());
        if (bizAssociateSchemeDo != null) {
            Map<String,String> fieldKeyRenameMap = new HashMap<>();
            // 处理字段映射分录数据
            DynamicObjectCollection fieldMappingDoc = bizAssociateSchemeDo.getDynamicObjectCollection("field_mapping_entry");
            if (fieldMappingDoc != null && fieldMappingDoc.size() > 0){
                for(DynamicObject fieldMappingDo : fieldMappingDoc){
                    String quoteField = fieldMappingDo.getString("quotefield");
                    String bizobjField = fieldMappingDo.getString("bizobjfield");
                    if (StringUtils.isEmpty(quoteField) || StringUtils.isEmpty(bizobjField)) {
                        continue;
                    }
                    // Only the last dot-separated segment of the bound field is used:
                    // 'entry.bizoperatorid' gives 'bizoperatorid'. The rename is stored under that
                    // key and under key + '.name', and bizoperatorid also gets key +
                    // '.operatorname'. Rows with an empty renamefield add nothing, and a later row
                    // for the same field replaces an earlier one.
                    String[] splitArr = bizobjField.split("\\.");
                    String realBizobjFieldId = splitArr[splitArr.length - 1];
                    String renameField = fieldMappingDo.getString("renamefield");
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(renameField)) {
                        fieldKeyRenameMap.put(realBizobjFieldId,renameField);
                        fieldKeyRenameMap.put(String.format("%s.name",realBizobjFieldId),renameField);
                        if (StringUtils.equalsIgnoreCase(realBizobjFieldId,"bizoperatorid")) {
                            //操作人
                            fieldKeyRenameMap.put(String.format("%s.operatorname",realBizobjFieldId),renameField);
                        }
                    }
                }
            }
            this.getCache().put(KEY_FIELDKEY_RENAME_MAP,JSONObject.toJSONString(fieldKeyRenameMap));
        }
    }

    /**
     * Reads the plan config and sets up all selection state, and the order is required. The metric
     * combo must cache CURRENT_SELECTED_METRIC before initHisSelect and initFeatureSelect read it
     * to build column keys, and hiddenGridColumn then caches the resulting lists.
     */
    private void initCombo(JSONObject requirePlanConfig) {
        //获取联动配置 维度辅助
        String fpredimentype = requirePlanConfig.getString("fpredimentype");
        // Dimensions are separated by '/' in the config: 'finvorgid/fcustid' gives [finvorgid,
        // fcustid], in config order.
        List<String> lists = Arrays.asList(fpredimentype.split("/"));
        this.getCache().put("fpredimentype",lists);
        initDimSelectCombo(lists);
        //预测结果
        JSONArray findicators = requirePlanConfig.getJSONArray("findicators");
        if (findicators != null) {
            initMetricSelect(findicators);
        }
        this.getCache().put("findicators",findicators);
        if (findicators != null && !findicators.isEmpty()) {
            //缓存指标项 key:indicator_{id}  value: name
            for (int i = 0;i <findicators.size(); i ++) {
                JSONObject indicator = findicators.getJSONObject(i);
                String id = indicator.getString("id");
                String name = indicator.getString("name");
                this.getCache().put(String.format("%s%s",INDICATOR_NAME_CACHE_PRE,id),name);
            }
        }
        //隐藏不需要的字段
        int fhistorytntype = requirePlanConfig.getIntValue("fhistorytntype");
        int pretntype = requirePlanConfig.getIntValue("ftntype");

        this.getCache().put("fhistorytntype",String.valueOf(fhistorytntype));
        this.getCache().put("ftntype",String.valueOf(pretntype));

        List<String> showHisList = initHisSelect(fhistorytntype);
        List<String> showFList = initFeatureSelect(pretntype);
        //隐藏列
        hiddenGridColumn(showHisList,showFList);
    }

    /**
     * Offers every configured dimension, with a fixed caption for each of the four known keys and
     * an empty caption for any other key. All of them are selected, so both the combo value, such
     * as ',finvorgid,fcustid,', and the cached selection start as the full list.
     */
    private void initDimSelectCombo(List<String> lists) {
        ComboEdit dimSelect = this.getControl(COMBO_DIM_SELECTOR);
        List<ComboItem> dimSelectItems = new ArrayList<>(lists.size());
        List<String> defaultSelect = new ArrayList<>(lists.size());



        for (String dim : lists) {
            ComboItem ci = new ComboItem();
            String name = "";
            if (StringUtils.equalsIgnoreCase(dim,"finvorgid")) {
                name = "库存组织";
            } else if (StringUtils.equalsIgnoreCase(dim,"fwarehouseid")) {
                name = "仓库";
            } else if (StringUtils.equalsIgnoreCase(dim,"fcustid")) {
                name = "客户";
            } else if (StringUtils.equalsIgnoreCase(dim,"fmaterialid")) {
                name = "物料";
            }
            ci.setCaption(new LocaleString(name));
            ci.setValue(dim);
            dimSelectItems.add(ci);
            defaultSelect.add(dim);
        }
        dimSelect.setComboItems(dimSelectItems);
        this.getModel().setValue(COMBO_DIM_SELECTOR,String.format(",%s,",StringUtils.join(defaultSelect,",")));
		this.getCache().put(CURRENT_SELECTED_DIMS,defaultSelect);
    }

    //初始化指标下拉框
    private JSONArray initMetricSelect(JSONArray findicators) {
        // Offers only indicators whose canshow flag is true and whose id is in
        // REQUIRE_PLAN_DETAIL_SHOW_METRICS, in config order, and selects all of them. The same
        // list is cached both as the current selection and as the default set that
        // handleMetricDisplay compares against.
        ComboEdit select = this.getControl(COMBO_METRIC_SELECTOR);
        List<ComboItem> items = new ArrayList<>();
        List<String> defaultSelect = new ArrayList<>();
        JSONArray selectMetrics =  new JSONArray();
        for (int i = 0; i < findicators.size(); i ++) {
            JSONObject item = findicators.getJSONObject(i);
            String name = item.getString("name");
            String id = item.getString("id");
            boolean canshow = item.getBooleanValue("canshow");
            if (canshow && RequirePlanConstants.REQUIRE_PLAN_DETAIL_SHOW_METRICS.contains(id)) {
                ComboItem ci = new ComboItem();
                ci.setCaption(new LocaleString(name));
                ci.setValue(id);
                items.add(ci);
                defaultSelect.add(id);
            }
        }
        select.setComboItems(items);
        this.getModel().setValue(COMBO_METRIC_SELECTOR,String.format(",%s,", StringUtils.join(defaultSelect,",")));
		this.getCache().put(CURRENT_SELECTED_METRIC,defaultSelect);
        this.getCache().put(DEFAULT_SHOW_METRIC,defaultSelect);
        return selectMetrics;
    }

    //返回历史数据列名
    private List<String> getHisPeriods(JSONObject config) {
        // Copies the configured history period labels in order; changeHeaderNames reads them
        // counting from the end.
        JSONArray fhistoryperiods = config.getJSONArray("fhistoryperiods");
        List<String> list = new LinkedList<>();
        for (int i = 0; i < fhistoryperiods.size(); i ++) {
            list.add(fhistoryperiods.getString(i));
        }
        return list;
    }

    private List<String> getFeaPeriods(JSONObject config) {
        // Copies the configured forecast period labels in order; forecast column n takes label n -
        // 1.
        JSONArray fpreperiods = config.getJSONArray("fpreperiods");
        List<String> list = new LinkedList<>();
        for (int i = 0; i < fpreperiods.size(); i ++) {
            list.add(fpreperiods.getString(i));
        }
        return list;
    }
    //初始化历史数据
    private List<String> initHisSelect(int count) {
        //隐藏不需要的历史数据列
        List<String> res = new ArrayList<>();

        // Builds the history column keys for each selected metric: metrics [a, b] with count 2
        // give his_a_1, his_a_2, his_b_1, his_b_2. With no selected metric the list is empty and
        // every history column gets hidden.
        List<String> metrics = this.getCache().getAsList(CURRENT_SELECTED_METRIC,String.class);

        if (metrics != null && !metrics.isEmpty()) {
            for (String metric : metrics) {
                for (int i = 0; i < count; i++) {
                    res.add(String.format("%s%s_%s", HISTORY_PRE_COL_FIX, metric, i + 1));
                }
            }
        }
        return res;
    }
    //初始化预测结果
    private List<String> initFeatureSelect(int count) {
        List<String> res = new ArrayList<>();
        // Builds the forecast keys the same way: metric a with count 3 gives fea_a_1, fea_a_2,
        // fea_a_3.
        List<String> metrics = this.getCache().getAsList(CURRENT_SELECTED_METRIC,String.class);
        
        //处理指标名称
        if (metrics != null && !metrics.isEmpty()) {
            for (String metric: metrics) {
                for (int i = 0; i < count; i ++) {
					res.add(String.format("%s%s_%s", FEATURE_PRE_COL_FIX, metric,i + 1));
                }
            }
        }
        return res;
    }

    //隐藏表格没必要的列
    private void hiddenGridColumn(List<String> showHisList,List<String> showFList) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
		
        for (FieldEdit fieldEdit: fieldEdits) {
            String key = fieldEdit.getFieldKey();
            // Any history or forecast column in neither list is hidden, including columns of
            // metrics the combo does not offer. Columns without these prefixes keep their
            // visibility.
            if ((key.startsWith(HISTORY_PRE_COL_FIX) || key.startsWith(FEATURE_PRE_COL_FIX)) && !showHisList.contains(key) && !showFList.contains(key)) {
                fieldEdit.setVisible(key,Boolean.FALSE);
            }
        }
        //固定列
        Optional.ofNullable(entryGrid).ifPresent(e -> {
            // Marks the org, warehouse, customer and material columns as fixed.
            e.setColumnProperty("org","isFixed",Boolean.TRUE);
            e.setColumnProperty("warehouse","isFixed",Boolean.TRUE);
            e.setColumnProperty("customer","isFixed",Boolean.TRUE);
            e.setColumnProperty("material_name","isFixed",Boolean.TRUE);
            e.setColumnProperty("material_number","isFixed",Boolean.TRUE);
        });

        //修改表头时间，同时为预测结果首列设置底色
        changeHeaderNames(showHisList,HISTORY_PRE_COL_FIX);
        changeHeaderNames(showFList,FEATURE_PRE_COL_FIX);
        // These lists become the allow-list used by handleMetricDisplay and give the counts used
        // by setColEditable.
        this.getCache().put(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,showHisList);
        this.getCache().put(CURRENT_DISPLAY_COL_FEA_CACHE_KEY, showFList);
    }

    //修改列头和时间一样
    private void changeHeaderNames(List<String> list,String flag)  {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);

        // Reads the config cached in afterCreateNewData.
        JSONObject config = this.getCache().getAsObject("config_tag");

        if (StringUtils.equalsIgnoreCase(flag,HISTORY_PRE_COL_FIX)) {
            //处理历史数据
            List<String> hisPeriods = getHisPeriods(config);
            //取hisPeriods总数 - 当前列名减去HISTORY_PRE_COL_FIX的数字的差
            int hisCount = hisPeriods.size();
            for (String his: list) {
                // The index is the text after the last underscore, so metric ids that contain
                // underscores still parse. History index t takes label size - t: with labels [P1,
                // P2, P3], his_m_1 gets P3 and his_m_3 gets P1.
                int t = Integer.parseInt(his.substring(his.lastIndexOf("_") + 1));
                String period = hisPeriods.get(hisCount - t);
                entryGrid.setColumnProperty(his,"header",new LocaleString(period));
            }
        } else if (StringUtils.equalsIgnoreCase(flag,FEATURE_PRE_COL_FIX)) {
            List<String> feaPeriods = getFeaPeriods(config);
            for (String fea:list) {
                // Forecast index t takes label t - 1, so fea_m_1 gets the first label.
                int t = Integer.parseInt(fea.substring(fea.lastIndexOf("_") + 1));
                String period = feaPeriods.get(t - 1);
                entryGrid.setColumnProperty(fea,"header",new LocaleString(period));
                // Only the first forecast column of each metric gets the fixed header and cell
                // background color.
                if (t == 1) {
                    entryGrid.setColumnProperty(fea,"tbc","#C7E5FF");
                    entryGrid.setColumnProperty(fea,"bc","#C7E5FF");
                }
            }
        }
    }

    //设置列是否编辑
    private void setColEditable(boolean enable) {
    	String rowcountStr = this.getCache().get(CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY);
    	// Does nothing until a grid fill with rows has cached a row count.
    	if (StringUtils.isEmpty(rowcountStr)) {
    		return;
		}
    	int rowcount = Integer.parseInt(rowcountStr);

    	//获取当前展示的时间轴
		List<String> showHisList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
		List<String> showFList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);
		int hisCount = showHisList.size();
		int fCount = showFList.size();

		// For each cached row, sets enable on keys built from the prefix and a 1-based position,
		// one key per displayed history column and one per displayed forecast column.
		for (int i = 0; i < rowcount;i ++) {
    		for (int j = 0; j < hisCount; j ++) {
    			this.getView().setEnable(enable, i, new String[]{String.format("%s%s",HISTORY_PRE_COL_FIX, j + 1)});
			}
    		for (int m = 0; m < fCount; m ++) {
    			this.getView().setEnable(enable, i, new String[]{String.format("%s%s",FEATURE_PRE_COL_FIX, m + 1)});
			}
		}
	}


    /**
     * 表体数据展示：按选中的维度、指标加工数据并显示
     */
    private void showRequireSummaryData() {
        // Chooses how to fill the grid from the cached selection. No dimension clears it. A
        // selection containing material sums flat material records from the cached data. Otherwise
        // the tree is summed at the finest selected non-material dimension.
        if (tree !=null) {

            //获取当前选中的维度
        	List<String> dims = this.getCache().getAsList(CURRENT_SELECTED_DIMS,String.class);

			List<String> metrics = this.getCache().getAsList(CURRENT_SELECTED_METRIC,String.class);

			// Clearing still calls initDimColumn, which hides every mapped dimension column
			// because none is selected.
			if (dims == null || dims.isEmpty()) {
            	//未选择维度，直接清空已有数据
				EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
                grid.getModel().setDataChanged(Boolean.FALSE);
				this.getModel().deleteEntryData(KEY_ENTRYENTITY);

                //展示维度列
				initDimColumn();
            } else {
				// Dims [finvorgid, fcustid] are summarized at fcustid, and any list containing
				// fmaterialid takes the material path.
				String summaryDim = getSummaryDim(dims);
				if (StringUtils.equals(summaryDim,"fmaterialid")) {
                    initDimColumn();
                    //隐藏、显示物料维度信息
                    hiddenOrShowMaterialDimColumn(Boolean.TRUE);
                    //树结构维度为物料情况下
					JSONObject data = this.getCache().getAsObject("require_plan_data_cache");
					// The material path reads the raw cached data and does not use the tree.
					JSONObject summaryData = summaryMaterialData(data.getJSONObject("data"),metrics,dims);
					showRequirePlanData(summaryData,metrics);

                    // Cells are disabled after every fill on both paths.
                    setColEditable(Boolean.FALSE);
                    //先展示第一个指标

                    String hasInit = this.getCache().get(KEY_HAS_INIT_SHOW_METRIC);
                    // Runs once per page. The first time this branch is reached, the metric combo
                    // is narrowed to the first default metric and the other metric columns are
                    // hidden. The cache flag then keeps this from overriding the user's later
                    // choices.
                    if (StringUtils.isEmpty(hasInit) || StringUtils.equals(hasInit,"0")) {
                        //未初始化，默认展示第一个指标，
                        List<String> initShowMetrics = new ArrayList<>();
                        List<String> defaultMetrics = this.getCache().getAsList(DEFAULT_SHOW_METRIC,String.class);
                        if (defaultMetrics != null && !defaultMetrics.isEmpty()) {
                            initShowMetrics.add(defaultMetrics.get(0));
                        }
                        this.getModel().setValue(COMBO_METRIC_SELECTOR, String.format(",%s,",StringUtils.join(initShowMetrics,",")));
                        handleMetricDisplay(initShowMetrics);
                        this.getCache().put(KEY_HAS_INIT_SHOW_METRIC,"1");
                    }
                } else {
					initDimColumn();
                    //隐藏、显示物料维度信息
                    hiddenOrShowMaterialDimColumn(Boolean.FALSE);
					// DETAIL_SUMMARY_TYPE_MAPPING turns the dimension key into the tree node type
					// to summarize at.
					String nodeType = RequirePlanConstants.DETAIL_SUMMARY_TYPE_MAPPING.get(summaryDim);

					Boolean isSingleSummary = Boolean.FALSE;
					// With one dimension, nodes with equal numbers merge into one summed row. With
					// several, each node at the summary level gives its own row.
					if (dims.size()==1) {
                        isSingleSummary = Boolean.TRUE;
                    }
					JSONObject data = summaryDimData(nodeType,metrics,isSingleSummary,dims);
					showRequirePlanData(data,metrics);

                    setColEditable(Boolean.FALSE);
                }
            }

        }
    }

    /**
     * 展示、隐藏物料维度信息
     * @param visible
     */
    private void hiddenOrShowMaterialDimColumn(Boolean visible) {
        // The material name and number columns are shown only when rows are per material.
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit: fieldEdits) {
            String key = fieldEdit.getFieldKey();
            if (key.equals("material_name") || key.equals("material_number")) {
                fieldEdit.setVisible(key,visible);
            }
        }
    }

    /**
     * 获取需要聚合的维度,按物料、客户、仓库、库存组织的顺序，直接聚合到上一层
     * @param dims
     * @return
     */
    private String getSummaryDim(List<String> dims) {
        // Precedence is material, then customer, then warehouse, then org. A list with none of
        // them falls back to material.
        if (dims.contains("fmaterialid")) {
            return "fmaterialid";
        }
        if (dims.contains("fcustid")) {
            return "fcustid";
        }
        if (dims.contains("fwarehouseid")) {
            return "fwarehouseid";
        }
        if (dims.contains("finvorgid")) {
            return "finvorgid";
        }
        return "fmaterialid";
    }


    /**
     * 加工好的数据显示
     * @param data
     * @param metrics
     */
    private void showRequirePlanData(JSONObject data,List<String> metrics) {
        // Flattens each summary row into a grid row: the dimension names plus, for each selected
        // metric, its forecast and history columns. A metric absent from a row gets an empty
        // object, so its columns are written as null and show blank.
        JSONObject preData = data.getJSONObject("data");
        if (preData != null) {
            JSONArray requirePlanRowData = new JSONArray();
            preData.keySet().stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String rowKeyId) {
                    JSONObject materialData = preData.getJSONObject(rowKeyId);
                    JSONObject indicators = materialData.getJSONObject("indicator");
                    JSONObject materialRowData = new JSONObject();
                    materialRowData.put("org",materialData.getString("orgName"));
                    materialRowData.put("warehouse",materialData.getString("warehouseName"));
                    materialRowData.put("material_name",materialData.getString("name"));
                    materialRowData.put("material_number",materialData.getString("number"));
                    materialRowData.put("customer",materialData.getString("customerName"));
                    //按指标处理,其他的历史和预测结果列空
                    for (String metric : metrics) {
                        JSONObject metricData = indicators.getJSONObject(metric);
                        if (metricData != null) {
                            genMaterialRowData(materialRowData,metricData,metric);
                        } else {
                            genMaterialRowData(materialRowData,new JSONObject(),metric);
                        }

                    }
                    requirePlanRowData.add(materialRowData);
                }
            });
            showMaterialMetricRow(requirePlanRowData);
        }

    }
    //初始化维度列，是否显示、列名
    private void initDimColumn() {
	    // Shows a column listed in DETAIL_PRE_DIM_TYPE_MAP only if its mapped dimension is
	    // selected, and retitles it from the rename map when a rename exists under the key given
	    // by DIM_TYPE_MAPPING. Columns not in that map are left alone.
	    EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
	    List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
	    List<String> preDimTypes = this.getCache().getAsList(CURRENT_SELECTED_DIMS,String.class);

		JSONObject fieldKeyRenameJo =this.getCache().getAsObject(KEY_FIELDKEY_RENAME_MAP);
        for (FieldEdit fieldEdit: fieldEdits) {
            String key = fieldEdit.getFieldKey();
            if (RequirePlanConstants.DETAIL_PRE_DIM_TYPE_MAP.containsKey(key)) {
                String mappingName =  RequirePlanConstants.DETAIL_PRE_DIM_TYPE_MAP.get(key);
                if (!preDimTypes.contains(mappingName)) {
                    fieldEdit.setVisible(key,Boolean.FALSE);
                } else {
					fieldEdit.setVisible(key,Boolean.TRUE);

					// 字段重命名
                    String dimFieldKey = RequirePlanConstants.DIM_TYPE_MAPPING.get(mappingName);
					if (fieldKeyRenameJo != null && fieldKeyRenameJo.containsKey(dimFieldKey)) {
						String renameName = fieldKeyRenameJo.getString(dimFieldKey);
						fieldEdit.setCaption(new LocaleString(renameName));
                    }
                }
            }
        }
    }
    /**
     * Copies one metric's data keys to grid keys. With metric 'm' and ftntype 2, value1 and value2
     * go to fea_m_1 and fea_m_2. With fhistorytntype 3, value_3, value_2 and value_1 go to
     * his_m_3, his_m_2 and his_m_1. Missing values are stored as null.
     */
    private JSONObject genMaterialRowData(JSONObject materialRowData,JSONObject metricData,String metric) {
        int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
        int pretntype = Integer.parseInt(this.getCache().get("ftntype"));

        for (int i = 0; i <pretntype; i++) {
            BigDecimal data = metricData.getBigDecimal(String.format("%s%s",FEATURE_PRE_COL_VALUE_FIX, i + 1));
            materialRowData.put(String.format("%s%s_%s",FEATURE_PRE_COL_FIX,metric, i + 1),data);
        }

        for (int i = fhistorytntype; i > 0; i --) {
            BigDecimal data = metricData.getBigDecimal(String.format("%s%s",HISTORY_PRE_COL_VALUE_FIX, i));
            materialRowData.put(String.format("%s%s_%s",HISTORY_PRE_COL_FIX,metric, i),data);
        }
        return materialRowData;
    }

    //物料、指标维度数据展示
    private void showMaterialMetricRow(JSONArray requirePlanRowData) {
    	//删除表格已有数据
    	this.getModel().deleteEntryData(KEY_ENTRYENTITY);
    	// The grid has just been cleared, so every call starts from an empty entry.
    	int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
		int pretntype = Integer.parseInt(this.getCache().get("ftntype"));


		// Column keys are rebuilt for the selected metrics from the cached period counts; 12 is
		// only the initial list capacity.
		List<String> showFList = new ArrayList<>(12);
		List<String> showHisList = new ArrayList<>(12);
        List<String> metrics = this.getCache().getAsList(CURRENT_SELECTED_METRIC,String.class);
		for (String metric : metrics) {
            for (int i =0; i < pretntype ; i ++) {
                showFList.add(String.format("%s%s_%s",FEATURE_PRE_COL_FIX,metric, i + 1));
            }

            for (int i =fhistorytntype; i > 0 ; i --) {
                showHisList.add(String.format("%s%s_%s",HISTORY_PRE_COL_FIX,metric, i));
            }
        }
        int count = requirePlanRowData.size();
        // With no rows the method returns after clearing, and the cached row count keeps its
        // earlier value.
        if (count == 0) {
            return;
        }
        this.getCache().put(CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY,String.valueOf(count));
        // All rows are created in one batch and then filled through the returned row indices.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY,count);
        for (int i = 0; i < count; i++) {
            JSONObject rowData = requirePlanRowData.getJSONObject(i);
            String export_invorg = rowData.getString("org");
            String export_warehouse = rowData.getString("warehouse");
            String export_material_name = rowData.getString("material_name");
            String export_material_number = rowData.getString("material_number");
            String export_customer = rowData.getString("customer");

            this.getModel().setValue("org",export_invorg,rowIndex[i]);
            this.getModel().setValue("warehouse",export_warehouse,rowIndex[i]);
            this.getModel().setValue("material_name",export_material_name,rowIndex[i]);
            this.getModel().setValue("material_number",export_material_number,rowIndex[i]);
            this.getModel().setValue("customer",export_customer,rowIndex[i]);
            for (String his : showHisList) {
                BigDecimal bd = rowData.getBigDecimal(String.format("%s",his));
                // Zero and missing values show blank. Other values are rounded half-up to two
                // places, so 12.345 shows as 12.35.
                if (bd != null) {
                    if (bd.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue(his,null,rowIndex[i]);
                    } else {
                        this.getModel().setValue(his,bd.setScale(2,BigDecimal.ROUND_HALF_UP),rowIndex[i]);
                    }

                } else {
                    this.getModel().setValue(his,null,rowIndex[i]);
                }
            }

            for (String fea : showFList) {
                BigDecimal bd = rowData.getBigDecimal(String.format("%s",fea));
                if (bd != null) {
                    if (bd.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue(fea,null,rowIndex[i]);
                    } else {
                        this.getModel().setValue(fea,bd.setScale(2,BigDecimal.ROUND_HALF_UP),rowIndex[i]);
                    }

                } else {
                    this.getModel().setValue(fea,null,rowIndex[i]);
                }
            }
        }
    }

    /**
     * 数据汇总
     * @param materials
     * @param metrics
     * @param dims 当前选择的维度
     * @return
     */
    private JSONObject summaryMaterialData(JSONObject materials, List<String> metrics,List<String> dims) {
        // Merges material records into rows keyed by the numbers of the selected dimensions, in
        // org, warehouse, customer, material order, joined by '_'. With dims [finvorgid,
        // fmaterialid], records for org O1 and material M1 under two customers both key to
        // 'O1_M1', and their values are summed. The first record seen supplies the row's names.
        JSONObject data = new JSONObject();
        JSONObject preData = new JSONObject();
        data.put("data",preData);
        //先将material数据汇总
        if (materials != null && !materials.isEmpty()) {
            //以选中维度对应的 orgNumber、warehouseNumber、customerNumber、materialNumber 用 "_" 拼接作为唯一id

            materials.keySet().stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String materialId) {
                    JSONObject material = materials.getJSONObject(materialId);
                    String number = material.getString("number");
                    String name = material.getString("name");
                    String orgNumber = material.getString("orgNumber");
                    String warehouseNumber = material.getString("warehouseNumber");
                    String customerNumber = material.getString("customerNumber");

                    List<String> rowKeys = new LinkedList<>();
                    if (dims.contains("finvorgid")) {
                        rowKeys.add(orgNumber);
                    }
                    if (dims.contains("fwarehouseid")) {
                        rowKeys.add(warehouseNumber);
                    }
                    if (dims.contains("fcustid")) {
                        rowKeys.add(customerNumber);
                    }
                    if (dims.contains("fmaterialid")) {
                        rowKeys.add(number);
                    }
                    String rowKeyId = String.format("%s",StringUtils.join(rowKeys,"_"));
                    if (!preData.containsKey(rowKeyId)) {
                        JSONObject materialData = new JSONObject();
                        JSONObject indicators = new JSONObject();
                        materialData.put("indicator",indicators);
                        materialData.put("name",name);
                        materialData.put("number",number);
                        materialData.put("orgName",material.getString("orgName"));
                        materialData.put("warehouseName",material.getString("warehouseName"));
                        materialData.put("customerName",material.getString("customerName"));
                        preData.put(rowKeyId,materialData);
                    }
                    JSONObject materialData  = preData.getJSONObject(rowKeyId);
                    JSONObject indicators = materialData.getJSONObject("indicator");
                    JSONObject indicatorData = material.getJSONObject("indicator");

                    // Each selected metric keeps its own running sum per row, created empty on
                    // first use and filled by algPreData.
                    for (String metric : metrics) {
                        if (!indicators.containsKey(metric)) {
                            indicators.put(metric, new JSONObject());
                        }
                        JSONObject metricSum = indicators.getJSONObject(metric);
                        JSONObject metricData = indicatorData.getJSONObject(metric);
                        algPreData(metricSum,metricData);
                    }
                }
            });
        }
        return data;
    }

    /**
     * 按所需展示的维度聚合数据
     * @param nodeType 维度
     * @param metrics 指标集
       @param isSingleSummary 是否单聚合，即只选择了一个维度的情况
     * @return
     */
    private JSONObject summaryDimData(String nodeType, List<String> metrics,Boolean isSingleSummary,List<String> dims) {
        // Wraps the tree summary in the same {data: {...}} shape that summaryMaterialData returns,
        // so showRequirePlanData handles both.
        JSONObject data = new JSONObject();
        JSONObject preData = new JSONObject();
        data.put("data",preData);

        if (tree != null) {
            List<RequirePlanBase> nodes = tree.getChildren();
            summaryDimNodes(nodes,nodeType,preData,metrics,isSingleSummary,dims);
        }
        return data;
    }

    /**
     * 按维度聚合预测数据
     * @param nodes 某一层的子节点
     * @param summaryNodeType 需要聚合的节点类型
     * @param preData 存储最终需要在表格展示的数据
     * @param metrics 展示的指标
     * @param isSingleSummary 是否单聚合
     * @param dims 当前选中的维度
     *
     */
    private void summaryDimNodes(List<RequirePlanBase> nodes,String summaryNodeType,JSONObject preData,List<String> metrics,Boolean isSingleSummary,List<String> dims) {
        //按节点类型递归生成
        if (nodes != null && !nodes.isEmpty()) {
            // Descends level by level, judging a level by its first node's type, until it reaches
            // summaryNodeType. If no level matches, preData stays empty.
            RequirePlanBase firstNode = nodes.get(0);
            String _nodeType = firstNode.getNodeType();
            if (StringUtils.equals(_nodeType,summaryNodeType)) {
                if (!isSingleSummary) {
                    //多维度聚合，存在多列
                    for (RequirePlanBase node : nodes) {
                        String _nodeId = node.getNodeId();
                        node.getNodeType();
                        // The row key is cut from the node id, which must hold the org, warehouse
                        // and customer parts at positions 0, 1 and 2, separated by '_'. Id 'a_b_c'
                        // with dims org and customer gives key 'a_c'. A node whose key repeats
                        // replaces the earlier row.
                        String[] nodeIds = _nodeId.split("_");
                        List<String> rowKeys = new LinkedList<>();
                        if (dims.contains("finvorgid")) {
                            rowKeys.add(nodeIds[0]);
                        }
                        if (dims.contains("fwarehouseid")) {
                            rowKeys.add(nodeIds[1]);
                        }
                        if (dims.contains("fcustid")) {
                            rowKeys.add(nodeIds[2]);
                        }
                        String rowKeyId = String.format("%s",StringUtils.join(rowKeys,"_"));

                        //多维度，不需要进行汇总逻辑，其本身为汇总后的数据
                        JSONObject materialData = new JSONObject();
                        JSONObject indicators = new JSONObject();
                        for (String metric : metrics) {
                            //获取此节点下物料节点
                            JSONObject summaryData = genSummaryData(materialData, node, metric);
                            indicators.put(metric, summaryData);
                        }
                        materialData.put("indicator",indicators);
                        preData.put(rowKeyId,materialData);
                    }
                }else {
                    for (RequirePlanBase node : nodes) {
                        String nodeType = node.getNodeType();
                        String nodeNumber = node.getNodeNumber();
                        // Single-dimension rows are keyed by node type and number, so nodes with
                        // equal numbers add into one row.
                        String rowKeyId = String.format("%s_%s",nodeType,nodeNumber);
                        if (!preData.containsKey(rowKeyId)) {
                            JSONObject materialData = new JSONObject();
                            JSONObject indicators = new JSONObject();
                            materialData.put("indicator",indicators);
                            preData.put(rowKeyId,materialData);
                        }
                        JSONObject materialData = preData.getJSONObject(rowKeyId);
                        JSONObject indicators = materialData.getJSONObject("indicator");
                        //指标累加
                        for (String metric : metrics) {
                            if (!indicators.containsKey(metric)) {
                                indicators.put(metric, new JSONObject());
                            }
                            JSONObject metricSum = indicators.getJSONObject(metric);
                            // genSummaryData also writes the names of the node's materials into
                            // the shared materialData, which becomes the row shown.
                            JSONObject summaryData = genSummaryData(materialData, node, metric);
                            //基于已有指标预测数据进行累加
                            algPreData(metricSum,summaryData);
                        }

                    }
                }
            } else {
                // Collects the children of every node at this level and recurses one level down.
                List<RequirePlanBase> subs = new ArrayList<>();
                for (RequirePlanBase node:nodes) {
                    List<RequirePlanBase> children = node.getChildren();
                    if (children != null && !children.isEmpty()) {
                        subs.addAll(children);
                    }
                }
                summaryDimNodes(subs,summaryNodeType,preData,metrics,isSingleSummary,dims);
            }
        }
    }

    /**
     * 聚合某一级别维度下的数据
     * @param materialData 用于存储聚合后的数据
     * @param node 维度节点
     * @param metric 选中的指标
     * @return 聚合后的所有数据
     */
    private JSONObject genSummaryData(JSONObject materialData,RequirePlanBase node,String metric) {
        // Sums one metric over every material leaf under the node. Each leaf's JSON is read from
        // the per-material cache entries that resetDimShowTree writes. A leaf without that metric
        // adds nothing, and a node without material leaves gives an empty object.
        List<RequirePlanBase> allMaterialNodes = findMaterialNodes(node.getChildren());
        JSONObject summaryData = new JSONObject();
        if (allMaterialNodes != null && !allMaterialNodes.isEmpty()) {
            allMaterialNodes.stream().forEach(new Consumer<RequirePlanBase>() {
                @Override
                public void accept(RequirePlanBase requirePlanBase) {
                    String type = requirePlanBase.getNodeType();
                    // Only nodes of type material are read; any other node in the list is skipped.
                    if (StringUtils.equalsIgnoreCase(type,"material")) {
                        RequirePlanMaterial material = (RequirePlanMaterial)requirePlanBase;
                        String materialId = material.getNodeId();
                        JSONObject data = getCache().getAsObject(String.format("%s_%s",type,materialId));
                        JSONObject indicators = data.getJSONObject("indicator");
                        JSONObject predata =  indicators.getJSONObject(metric);
                        if (predata != null) {
                            algPreData(summaryData,predata);
                        }
                        //仅使用最后一个物料的名称作为汇总等级节点名称
                        materialData.put("orgName",data.getString("orgName"));
                        materialData.put("warehouseName",data.getString("warehouseName"));
                        materialData.put("customerName",data.getString("customerName"));
                    }
                }
            });
        }
        return summaryData;
    }

    /**
     * 累加预测数据
     * @param sum 相加之后的数据
     * @param predata 需要累加的数据
     *
     */
    private void algPreData(JSONObject sum,JSONObject predata) {
        // Adds predata into sum key by key, over forecast keys value1..valueN and history keys
        // value_M..value_1, with N and M taken from the cached period counts. Missing values count
        // as zero and keys beyond the counts are ignored. With ftntype 2, an empty sum plus
        // {value1: 5} gives {value1: 5, value2: 0}, and then adding {value1: 3, value2: 4} gives
        // {value1: 8, value2: 4}.
        int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
        int pretntype = Integer.parseInt(this.getCache().get("ftntype"));


        List<String> showFList = new ArrayList<>(12);
        List<String> showHisList = new ArrayList<>(12);

        for (int i =0; i < pretntype ; i ++) {
			showFList.add(String.format("%s%s",FEATURE_PRE_COL_VALUE_FIX, i + 1));
        }

        for (int i =fhistorytntype; i > 0 ; i --) {
			showHisList.add(String.format("%s%s",HISTORY_PRE_COL_VALUE_FIX, i));
        }

        for (String his : showHisList) {
            BigDecimal bd = predata.getBigDecimal(his);
            if (!sum.containsKey(his)) {
                if (bd != null) {
                    sum.put(his,bd);
                } else {
                    sum.put(his,new BigDecimal(0));
                }
            } else {
                BigDecimal temp = sum.getBigDecimal(his);
                if (temp != null) {
                    sum.put(his,temp.add(bd == null ? new BigDecimal(0) : bd));
                } else {
                    // A key that is present with a null value restarts from the incoming value, or
                    // from zero.
                    sum.put(his,((bd == null) ? new BigDecimal(0) : bd).add(new BigDecimal(0)));
                }
            }
        }

        for (String fea : showFList) {
            BigDecimal bd = predata.getBigDecimal(fea);
            if (!sum.containsKey(fea)) {
                if (bd != null) {
                    sum.put(fea,bd);
                } else {
                    sum.put(fea,new BigDecimal(0));
                }
            } else {
                BigDecimal temp = sum.getBigDecimal(fea);
                if (temp != null) {
                    sum.put(fea,temp.add(bd == null ? new BigDecimal(0) : bd));
                } else {
                    sum.put(fea,((bd == null) ? new BigDecimal(0) : bd).add(new BigDecimal(0)));
                }
            }
        }
    }

    /**
     * 深度递归查找物料节点
     * @param nodes 子节点集
     * @return
     */
    private List<RequirePlanBase> findMaterialNodes(List<RequirePlanBase> nodes) {
        // Returns the first level below whose first node has type material, gathering the children
        // of every node at each level. For an org node whose warehouses each hold materials, it
        // returns all those materials in one list. It returns an empty list when the levels run
        // out first.
        if (!nodes.isEmpty()) {
            RequirePlanBase first = nodes.get(0);
            String nodeType = first.getNodeType();
            if (!StringUtils.equalsIgnoreCase(nodeType,"material")) {
                List<RequirePlanBase> allNodes = new ArrayList<>();
                for (RequirePlanBase item: nodes) {
                    allNodes.addAll(item.getChildren());
                }
                return findMaterialNodes(allNodes);
            } else {
                return nodes;
            }
        } else {
            return new ArrayList<RequirePlanBase>();
        }
    }


}
