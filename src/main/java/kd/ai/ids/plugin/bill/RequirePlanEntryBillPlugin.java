/*
 * Drives a requirement-plan entry form. On open it reads a plan id and configuration from the show
 * parameters, fills the header from the stored ids_requireplan record, builds the dimension,
 * metric and period combos, and loads plan data from the require-plan service. That data becomes a
 * RequirePlanTree of inventory org, warehouse, customer and material nodes, shown in a tree view.
 * Clicking a material fills one grid row per chosen metric with that material's values; clicking a
 * dimension node sums the values of every material under it. Edits to amount, adopted-quantity or
 * average-price cells recompute the linked cell, and toolbar actions move the stored bill between
 * statuses A, B and C. Almost all state is kept in a page cache under string keys, so handlers run
 * in separate requests share it; a hidden export grid and a custom chart control are filled from
 * the same data.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.constants.RequirePlanConstants;
import kd.ai.ids.core.entity.model.RequirePlanBase;
import kd.ai.ids.core.entity.model.RequirePlanCustomer;
import kd.ai.ids.core.entity.model.RequirePlanInv;
import kd.ai.ids.core.entity.model.RequirePlanMaterial;
import kd.ai.ids.core.entity.model.RequirePlanTree;
import kd.ai.ids.core.entity.model.RequirePlanWarehouse;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IRequirePlanService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.ListUtils;
import kd.ai.ids.core.utils.PermUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The plugin is its own listener for tree, listbox, search and grid-cell events; registerListener
 * attaches it to each control.
 */
public class RequirePlanEntryBillPlugin extends AbstractBillPlugIn
        implements TreeNodeClickListener, TreeNodeCheckListener, TreeNodeQueryListener, ListboxClickListener, SearchEnterListener, CellClickListener {

    /**
     * Page-scoped cache created in initialize from the view's page id, saved in destory and
     * released in pageRelease. Nearly every handler reads the selected node, the visible columns
     * and the metric row layout from here rather than from fields, and values are put as strings
     * or JSON text.
     */
    private IdsPageCache cache;

    /**
     * Shared dimension tree, cleared and refilled in place by resetDimShowTree. Tree view ids are
     * derived from its nodes as type_id, e.g. material_1001, and the lookup helpers walk it level
     * by level.
     */
    public RequirePlanTree tree = new RequirePlanTree();

    public IdsPageCache getCache() {
        return this.cache;
    }

    private static final Log logger = LogFactory.getLog(RequirePlanEntryBillPlugin.class);

    /**
     * Returns plan data as JSON with a dic section (dimension dictionaries) and a data section
     * (one entry per material), and also returns mark-analysis data for the chart.
     */
    private IRequirePlanService requirePlanService= Services.get(IRequirePlanService.class);

    /**
     * Maps tree view ids (type_id) to the TreeNode objects built in addTreeNodes, so that
     * loadingRequirePlanData and search can pass the same object to focusNode. Entries are added
     * or overwritten on every rebuild and are never removed.
     */
    private Map<String, TreeNode> treeNodeMap = new ConcurrentHashMap<>();


    private static final String KEY_BAR_SAVE = "bar_save";

    private static final String KEY_BAR_SUBMIT = "bar_submit";

    private static final String KEY_BAR_UNSUBMIT = "bar_unsubmit";

    private static final String KEY_BAR_AUDIT = "bar_audit";

    private static final String KEY_BAR_UNAUDIT = "bar_unaudit";
    private static final String KEY_BAR_EXPORT = "bar_export";

    /**
     * Main metric grid: one row per chosen metric; forecast periods are columns value1..valueN and
     * history periods are columns value_1..value_N.
     */
    private static final String KEY_ENTRYENTITY = "ids_req_indicator_entry";
    private static final String KEY_EXPORT_ENTRYENTITY = "export_entryentity";

    /**
     * Column key scheme: forecast columns are PRE_COL_FLAG plus an index (value1, value2) and
     * history columns are HISTORY_PRE_COL_FIX plus an index (value_1, value_2). The underscore
     * alone tells the two families apart in propertyChanged, cellClick and showPeriodGridColumn.
     */
    private static final char PRE_COL_SPE_FLAG = '_';

    private static final String PRE_COL_FLAG = "value";

    private static final String FEATURE_PRE_COL_FIX = PRE_COL_FLAG;

    /**
     * Evaluates to value_, the prefix shared by every history column key.
     */
    private static final String HISTORY_PRE_COL_FIX = String.format("%s%s", PRE_COL_FLAG, PRE_COL_SPE_FLAG);

    /**
     * Cache key for the ids of metrics whose combo item is locked (canselect false);
     * isMetricCanModifyChange forces these back into the metric combo if the user unticks them.
     */
    private static final String DEFAULT_CANNOT_MODIFY_METRICS = "default_cannot_modify_metrics";

    private static final String COMBO_METRIC_SELECTOR = "metric_select";

    private static final String COMBO_HIS_PRE_SELECTOR = "his_select";

    private static final String COMBO_FEATURE_PRE_SELECTOR = "feature_select";

    private static final String COMBO_DIM_SELECTOR = "dim_select";

    private static final String COMBO_ADOPTQTY_SELECTOR = "fill_select";

    /**
     * Grid column holding the metric id of each row; materialNodeClick reads it to find the row's
     * entry id, and hiddenGridColumn pins it together with the name column.
     */
    private static final String ENTRY_COL_INDICATOR = "indicator";

    private static final String ENTRY_COL_INDICATOR_NAME = "indicator_name";

    private static final String COMBO_PREMODELTYPE_ID = "modeltypeid";


    /**
     * Id of the invisible root node; every top-level plan node is parented to it, and it matches
     * no prefix in treeNodeClick.
     */
    private static final String TREE_ROOT_NODE = "dim";

    private static final String TREE_CONTROL_KEY = "dim_tree";

    private static final boolean TREE_NODE_DISPLAY_NUMBER = false;

    private static final boolean TREE_SEARCH_INGRO_CASE = true;

    /**
     * Prefixes matched by treeNodeClick. Each is a node type plus an underscore, which is exactly
     * how tree view ids are built from type and id.
     */
    private static final String TREE_NODE_PREFIX_MATERIAL = "material_";

    private static final String TREE_NODE_PREFIX_INVORG  = "invorg_";

    private static final String TREE_NODE_PREFIX_WAREHOUSE = "warehouse_";

    private static final String TREE_NODE_PREFIX_CUSTOMER = "customer_";

    /**
     * Cache key for the list of visible history column keys, e.g. [value_1, value_2, value_3].
     */
    private static final String CURRENT_DISPLAY_COL_HIS_CACHE_KEY = "pre_period_col_his_cache";

    /**
     * Cache key for the list of visible forecast column keys, e.g. [value1, value2].
     */
    private static final String CURRENT_DISPLAY_COL_FEA_CACHE_KEY = "pre_period_col_fea_cache";

    /**
     * Cache key for the number of metric rows, stored as a decimal string. setColEditable and
     * setAllHisMetricColDisable parse it with Integer.parseInt, so dynamicShowMetricRow must have
     * stored it before either runs.
     */
    private static final String CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY = "current_metric_row_count";

    /**
     * Cache key holding the type of the selected node: material, customer, warehouse or invorg. An
     * empty value means nothing is selected yet.
     */
    private static final String CURRENT_SELECTED_NODE_TYPE = "current_select_node_type_";

    /**
     * Cache key holding the selected tree view id, e.g. customer_88 or material_1001.
     */
    private static final String CURRENT_SELECTED_NODE_ID = "current_select_node_id_";

    /**
     * Cache key for a JSON object that maps each displayed metric id to its config entry; its key
     * set decides which rows are filled, summed and locked.
     */
    private static final String CURRENT_SHOW_METRICS = "current_show_metrics";

    /**
     * Prefix of the per-metric cache keys holding that metric's grid row index, e.g.
     * current_metric_row_index_famount maps to "2".
     */
    private static final String CURRENT_METRIC_ROW_INDEX = "current_metric_row_index_";

    /**
     * Cache key for the reverse map, from a row index string to a metric id, used by cellClick to
     * learn which metric a clicked row belongs to.
     */
    private static final String ROW_INDEX_MAPPING_METRICS = "row_index_mappping_metrics";

    private static final String CURRENT_ADOPTQTY_TYPE = "current_adoptqty_type";

    private static final String CONTROL_LIST_BOX = "listboxap";

    /**
     * Prefix for cached metric display names, e.g. indicator_famount maps to the configured name;
     * written by initCombo.
     */
    private static final String INDICATOR_NAME_CACHE_PRE = "indicator_";

    /**
     * Prefixes of the cache keys that hold each dimension node's sums, written by dimNodeClick.
     * The tree view id is appended with no separator, e.g. dim_sum_data_qtywarehouse_5.
     */
    private static final String DIM_SUM_DATA_NODE_PRE = "dim_sum_data_";
    private static final String DIM_SUM_DATA_NODE_PRE_AMOUNT = "dim_sum_data_amount";

    private static final String DIM_SUM_DATA_NODE_PRE_QTY = "dim_sum_data_qty";

    /**
     * Listbox item ids and chart value types: fqty draws quantities and famount draws amounts.
     * famount is also the metric id of the amount row in the grid.
     */
    private static final String CHAT_SHOW_METRIC_QTY = "fqty";

    private static final String CHAT_SHOW_METRIC_AMOUNT = "famount";



    /**
     * Cache key for the listbox choice that currently drives the chart; initCombo seeds it with
     * fqty.
     */
    private static final String CHAT_SHOW_PRE_TYPE_ACTIVE = "active_chat_pre_type";

    /**
     * Labels whose clicks expand or collapse the whole subtree of the selected dimension node.
     */
    private static final String CONTROL_LABEL_EXPAND = "bar_expand";
    private static final String CONTROL_LABEL_COLLAPSE = "bar_collapse";

    /**
     * Label that shows the base unit of the selected material.
     */
    private static final String CONTROL_LABEL_BASE_UNIT = "label_baseunit";

    private static final String CONTROL_LABEL_COUNT_UNIT = "label_countunit";

    private static final   String TREE_SEARCH_CONTROL = "dim_tree_search";

    private static final boolean ENTRY_INDICATOR_COL_FIX = true;

    private static final   String CUSTOM_EVENT_SHOW_TIPS = "showTip";

    /**
     * Key of the custom chart control; it also forms part of the uniqueCode sent with each chart
     * payload.
     */
    private static final String CUSTOM_CONTROL_CHAT = "ai_ids_req_value_ana";


    /**
     * Cache key for a JSON map from business field keys to display names, built by
     * loadingBizAssociateScheme and read by initExportGridColumn.
     */
    private static final String KEY_FIELDKEY_RENAME_MAP = "fieldkey_rename_map";

    private static final String CURRENT_VALUE_CHANGED_CELL_FIELD_KEY = "current_value_changed_cell_field_key";

    /**
     * Creates the page cache from the view's page id. Every other method goes through getCache, so
     * this must run before any handler touches the cache.
     */
    @Override
    public void initialize(){
        super.initialize();
        // Reuses a cache that already exists rather than replacing it.
        if (cache == null) {
            this.cache = new IdsPageCache(this.getView().getPageId());
        }
    }

    /**
     * After the base teardown, calls saveChanges on the cache if one was created.
     */
    @Override
    public void destory(){
        super.destory();
        if (cache != null) {
            cache.saveChanges();
        }
    }

    /**
     * After the base release, releases the page cache if one was created.
     */
    @Override
    public void pageRelease(EventObject e){
        super.pageRelease(e);
        if (cache != null) {
            cache.release();
        }
    }

    /**
     * Attaches this plugin to every control it handles: tree query, click and check; the chart
     * listbox; cell clicks on the metric grid; clicks on the expand and collapse labels; and Enter
     * in the tree search box. Each control must exist in the form under these keys, or the casts
     * and listener calls fail.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 树
        final TreeView treeView = (TreeView)this.getView().getControl(TREE_CONTROL_KEY);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        // 下拉列表
        Listbox box = this.getView().getControl(CONTROL_LIST_BOX);
        box.addListboxClickListener(this);
        // 分录
        final EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        entryGrid.addCellClickListener(this);

        //一键展开
        Label expand = this.getControl(CONTROL_LABEL_EXPAND);
        expand.addClickListener(this);
        expand.addItemClickListener(this);

        //一键折叠
        Label collapse = this.getControl(CONTROL_LABEL_COLLAPSE);
        collapse.addClickListener(this);
        collapse.addItemClickListener(this);

        Search search = this.getControl(TREE_SEARCH_CONTROL);
        search.addEnterListener(this);
    }

    /**
     * Entry point that fills the page. Without an id custom parameter nothing is loaded. The order
     * matters: config_tag is cached before initCombo, whose period helpers read it back. initCombo
     * creates the metric rows and column caches that the later setColEditable calls parse.
     * initRequirePlanBillHead stores the rename map that the export grid reads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The export grid is populated below but kept hidden on the form.
        getView().setVisible(false,KEY_EXPORT_ENTRYENTITY);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object idObject = formShowParameter.getCustomParam("id");
        if (null == idObject) {
            return;
        }
        // The cast expects the caller to pass the id as a Long; any other numeric type throws
        // ClassCastException.
        long requirePlanId = (long)idObject;
        // The config must carry fpredimentype, findicators, fhistorytntype, ftntype,
        // fhistoryperiods, fpreperiods and fpretimetype, all of which are read later.
        JSONObject requirePlanConfig = (JSONObject) formShowParameter.getCustomParam("config_tag");
        // Stored as JSON text; other methods read it back through getAsObject or
        // JSONObject.parseObject.
        this.getCache().put("config_tag", JSONObject.toJSONString(requirePlanConfig));

        this.initCombo(requirePlanConfig);
        this.initListbox();
        this.initRequirePlanBillHead(requirePlanId);
        this.loadingRequirePlanData(requirePlanId);
        this.loadingExportRequirePlanData(requirePlanId);

    }

    /**
     * Offers the two chart modes, quantity (fqty) and amount (famount); listboxClick stores the
     * chosen item id under CHAT_SHOW_PRE_TYPE_ACTIVE.
     */
    private void initListbox() {

        ListboxItem listboxItem1 = new ListboxItem(CHAT_SHOW_METRIC_QTY,"数量");
        ListboxItem listboxItem2 = new ListboxItem(CHAT_SHOW_METRIC_AMOUNT,"金额");
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(listboxItem1);
        itemlist.add(listboxItem2);
        Listbox box = this.getView().getControl(CONTROL_LIST_BOX);
        box.addItems(itemlist);
    }

    /**
     * Fetches all plan data for the configured dimensions and caches the raw JSON, so
     * handleDimChange can rebuild the tree without calling the service again. It then renders the
     * tree and selects its first top-level node as if it had been clicked.
     */
    private void loadingRequirePlanData(long requirePlanId) {
        // fpredimentype was cached as a list by initCombo, which runs before this method.
        List<String> dims = this.getCache().getAsList("fpredimentype", String.class);
        JSONObject data = requirePlanService.loadingRequireData(requirePlanId,dims,new HashMap<>());

        this.getCache().put("require_plan_data_cache",JSONObject.toJSONString(data));

        //一键生成树结构
        tree = this.resetDimShowTree(dims,data);

        if (tree != null) {
            this.showTree(tree);

            List<RequirePlanBase> nodes = tree.getChildren();

            // An empty tree leaves no node selected, so later handlers see an empty node type and
            // keep the cells locked.
            if ((nodes != null) && (!nodes.isEmpty())) {

                RequirePlanBase firstNode = nodes.get(0);

                String nodeId = firstNode.getNodeId();

                String nodeType = firstNode.getNodeType();

                // Tree view id format type_id, e.g. invorg_12; dimNodeClick and findCurrentNode
                // cut the type and underscore off again.
                String treeNodeId = String.format("%s_%s", nodeType,nodeId);
                //默认单元格不可编辑
                setColEditable(false);
                // These literals equal CURRENT_SELECTED_NODE_TYPE and CURRENT_SELECTED_NODE_ID, so
                // the selection is recorded under the usual keys.
                this.getCache().put("current_select_node_type_",nodeType);

                this.getCache().put("current_select_node_id_",treeNodeId);

                this.dimNodeClick(treeNodeId,nodeType);
                TreeView treeView = (TreeView)this.getView().getControl(TREE_CONTROL_KEY);
                TreeNode node = treeNodeMap.get(treeNodeId);
                if (node != null) {
                    treeView.focusNode(node);
                }

            }

        }
    }

    /**
     * 处理维度变化
     * @param e
     */
    private void handleDimChange(PropertyChangedArgs e) {
        // 1. 新值
        ChangeData[] changeData = e.getChangeSet();
        List<String> dims = new ArrayList<>();
        if (changeData[0] != null) {
            String newValue = (String) changeData[0].getNewValue();
            if (!StringUtils.isEmpty(newValue)) {
                // Multi-select combo values are wrapped in commas, e.g. ",finvorgid,fcustid,".
                // Dropping the first character and everything from the last comma onward leaves
                // "finvorgid,fcustid", which splits into two ids. An emptied combo leaves dims
                // empty, so resetDimShowTree adds no dimension levels.
                String []arrays =  newValue.substring(1,newValue.lastIndexOf(',')).split(",");
                dims = Arrays.asList(arrays);
            }
        }
        //2. 加载当前需求计划数据
        JSONObject data = this.getCache().getAsObject("require_plan_data_cache");
        this.tree = this.resetDimShowTree(dims,data);
        if (tree != null) {
            this.showTree(tree);
        }
    }

    /**
     * Clears the tree view and adds an invisible root with id dim, then attaches the
     * RequirePlanTree children beneath it, with single selection and dragging switched off.
     */
    private void showTree(RequirePlanTree tree) {
        TreeView treeView = (TreeView)this.getView().getControl(TREE_CONTROL_KEY);
        if (treeView != null) {

            treeView.deleteAllNodes();

            treeView.setMulti(false);
            String rootNodeId = TREE_ROOT_NODE;
            TreeNode root = new TreeNode("",rootNodeId,"维度");
            treeView.setRootVisible(false);
            treeView.addNode(root);
            treeView.expand(TREE_ROOT_NODE);
            treeView.setDraggable(false);
            if (tree != null) {
                List<RequirePlanBase> nodes = tree.getChildren();
                this.addTreeNodes(root,rootNodeId,nodes);

            }
        }
    }

    /**
     * Depth-first walk that creates one TreeNode per plan node, with id type_id and the parent's
     * id, records it in treeNodeMap and attaches it to root. Material nodes are attached only
     * while the tree has the fmaterialid level. Unticking the material dimension therefore hides
     * materials in the view, even though they stay in the model and in treeNodeMap.
     */
    private void addTreeNodes(TreeNode root,String rootNodeId,List<RequirePlanBase> rootNodes) {

        for (RequirePlanBase node:rootNodes) {
            //TreeNode
            String nodeId = node.getNodeId();
            String nodeName = node.getNodeName();
            String nodeType = node.getNodeType();

            String nodeNumber = node.getNodeNumber();

            String currentNodeId = String.format("%s_%s",nodeType,nodeId);
            String showName = "";

            // The label is the node name alone; the node number is not shown.
            showName = String.format("%s",nodeName);
            TreeNode tNode = new TreeNode(rootNodeId,currentNodeId,showName);
            treeNodeMap.put(currentNodeId,tNode);

           if (StringUtils.equals(nodeType,"material")) {

               if (tree.containsLevel("fmaterialid")) {
                   root.addChild(tNode);
               }
           } else {
                root.addChild(tNode);
           }

           if (!node.getChildren().isEmpty()) {
               this.addTreeNodes(tNode,currentNodeId,node.getChildren());

           }

        }
    }

    /**
     * Clears and refills the shared tree from the service JSON. data.dic holds one dictionary per
     * dimension, mapping id to name, number and parent_org or parent_warehouse; data.data holds
     * one entry per material with dim ids, name, number and indicator values. Levels are built
     * top-down: org, then warehouse, then customer. Each level hangs under the nearest chosen
     * level above it, or at the top when none is chosen. Returns the same tree object, or null
     * only when the field is null.
     */
    private  RequirePlanTree resetDimShowTree(List<String> lists,JSONObject data) {

        if (tree != null) {

            tree.getChildren().clear();

            tree.getLevels().clear();

           //all dims
            List<String> dims = lists.stream().filter(new java.util.function.Predicate<String>() {
                @Override
                public boolean test(String s) {
                    return true;
                }
            }).collect(Collectors.toList());

            // dic needs an entry for every chosen dimension; a missing one fails when keySet is
            // called on it.
            JSONObject dic = data.getJSONObject("dic");

            if (dims.contains("finvorgid")) {
                JSONObject org = dic.getJSONObject("finvorgid");
                org.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String orgId) {
                        JSONObject orgEntry = org.getJSONObject(orgId);
                        String name = orgEntry.getString("name");
                        String number = orgEntry.getString("number");
                        RequirePlanBase orgNode = new RequirePlanInv(orgId,name);
                        orgNode.setNodeNumber(number);
                        tree.addChild(orgNode);
                    }
                });
                // Recording the level is what later steps check to decide where their nodes
                // attach.
                tree.addLevel("finvorgid");
            }

            if (dims.contains("fwarehouseid")) {
                // With orgs present, each warehouse goes under the org named in parent_org. A
                // warehouse whose org is not in the tree is left out.
                if (tree.containsLevel("finvorgid")) {
                    //给组织添加仓库
                    JSONObject warehouse = dic.getJSONObject("fwarehouseid");
                    warehouse.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String warehouseId) {
                            JSONObject whEntry = warehouse.getJSONObject(warehouseId);
                            String name = whEntry.getString("name");
                            String parentOrg = whEntry.getString("parent_org");
                            String number = whEntry.getString("number");
                            RequirePlanBase whNode = new RequirePlanWarehouse(warehouseId,name);
                            whNode.setNodeNumber(number);
                            whNode.setParent(parentOrg);

                            RequirePlanBase parentNode = findParentNode(tree.getChildren(),parentOrg,"invorg");
                            if (parentNode != null) {
                                parentNode.addChild(whNode);
                            }
                        }
                    });

                } else {
                    // Without orgs, warehouses become top-level nodes.
                    JSONObject warehouse = dic.getJSONObject("fwarehouseid");
                    warehouse.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String warehouseId) {
                            JSONObject whEntry = warehouse.getJSONObject(warehouseId);
                            String name = whEntry.getString("name");
                            String number = whEntry.getString("number");
                            RequirePlanBase whNode = new RequirePlanWarehouse(warehouseId,name);
                            whNode.setNodeNumber(number);
                            tree.getChildren().add(whNode);
                        }
                    });
                }
                tree.addLevel("fwarehouseid");

            }

            if (dims.contains("fcustid")) {
                // With warehouses present, each customer goes under the warehouse named in
                // parent_warehouse, whatever the org level holds.
                if (tree.containsLevel("fwarehouseid")) {
                    JSONObject customer = dic.getJSONObject("fcustid");
                    customer.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String custId) {
                            JSONObject custEntry = customer.getJSONObject(custId);
                            String name = custEntry.getString("name");
                            String number = custEntry.getString("number");
                            String parentWarehouse = custEntry.getString("parent_warehouse");
                            RequirePlanBase custNode = new RequirePlanCustomer(custId,name);
                            custNode.setNodeNumber(number);
                            custNode.setParent(parentWarehouse);

                            RequirePlanBase parentNode = findParentNode(tree.getChildren(),parentWarehouse,"warehouse");
                            if (parentNode != null) {
                                parentNode.addChild(custNode);
                            }

                        }
                    });
                    tree.addLevel("fcustid");
                } else {
                    if (dims.contains("finvorgid")) {
                        // No warehouse level: customers hang under their parent_org when orgs were
                        // chosen; otherwise they become top-level nodes in the branch below.
                        JSONObject customer = dic.getJSONObject("fcustid");
                        customer.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String custId) {
                                JSONObject custEntry = customer.getJSONObject(custId);
                                String name = custEntry.getString("name");
                                String parentOrg = custEntry.getString("parent_org");
                                String number = custEntry.getString("number");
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
                        //直接放在树下面
                        JSONObject customer = dic.getJSONObject("fcustid");
                        customer.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String custId) {
                                JSONObject custEntry = customer.getJSONObject(custId);
                                String name = custEntry.getString("name");
                                String number = custEntry.getString("number");
                                RequirePlanBase custNode = new RequirePlanCustomer(custId,name);
                                custNode.setNodeNumber(number);
                                tree.getChildren().add(custNode);
                            }
                        });

                    }
                    tree.addLevel("fcustid");
                }
            }

            JSONObject preData = data.getJSONObject("data");
            // Materials attach to the lowest chosen level: customer, else warehouse, else org,
            // else the top. For example, with dims [finvorgid, fcustid], a material whose
            // dim.fcustid is 7 goes under customer_7. If that customer was not built, the material
            // is still cached but not added to the tree.
            if (tree.containsLevel("fcustid")) {

                preData.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String materialId) {

                        JSONObject materialData = preData.getJSONObject(materialId);
                        JSONObject dimData = materialData.getJSONObject("dim");
                        String custId = dimData.getString("fcustid");
                        RequirePlanBase parentNode = findParentNode(tree.getChildren(),custId,"customer");
                        String name = materialData.getString("name");
                        RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId, name);
                        materalNode.setData(materialData);

                        String number = materialData.getString("number");

                        materalNode.setNodeNumber(number);

                        if (parentNode != null) {
                            parentNode.addChild(materalNode);
                        }
                       // The cache key is the node type plus the material id, which is also the
                       // material's tree view id. materialNodeClick can therefore use the clicked
                       // id directly as the key.
                       RequirePlanEntryBillPlugin.this.getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId), JSONObject.toJSONString(materialData));
                    }
                });
                tree.addLevel("fmaterialid");
            } else {
                if (tree.containsLevel("fwarehouseid")) {
                    preData.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String materialId) {
                            JSONObject materialData = preData.getJSONObject(materialId);
                            JSONObject dimData = materialData.getJSONObject("dim");
                            String warehouseId = dimData.getString("fwarehouseid");
                            RequirePlanBase parentNode = findParentNode(tree.getChildren(),warehouseId,"warehouse");
                            String name = materialData.getString("name");
                            RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId, name);
                            materalNode.setData(materialData);
                            if (parentNode != null) {
                                parentNode.addChild(materalNode);
                            }
                            String number = materialData.getString("number");

                            materalNode.setNodeNumber(number);

                            RequirePlanEntryBillPlugin.this.getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId), JSONObject.toJSONString(materialData));
                        }
                    });
                    tree.addLevel("fmaterialid");
                } else {
                    if (tree.containsLevel("finvorgid")) {
                        preData.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String materialId) {
                                JSONObject materialData = preData.getJSONObject(materialId);
                                JSONObject dimData = materialData.getJSONObject("dim");
                                String invorgId = dimData.getString("finvorgid");
                                RequirePlanBase parentNode = findParentNode(tree.getChildren(),invorgId,"invorg");
                                String name = materialData.getString("name");
                                RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId, name);
                                materalNode.setData(materialData);
                                if (parentNode != null) {
                                    parentNode.addChild(materalNode);
                                }
                                String number = materialData.getString("number");

                                materalNode.setNodeNumber(number);

                                RequirePlanEntryBillPlugin.this.getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId), JSONObject.toJSONString(materialData));
                            }
                        });
                        tree.addLevel("fmaterialid");
                    } else {
                        // No dimension level at all: materials become top-level nodes and need no
                        // dim section.
                        preData.keySet().stream().forEach(new Consumer<String>() {
                            @Override
                            public void accept(String materialId) {
                                JSONObject materialData = preData.getJSONObject(materialId);
                                String name = materialData.getString("name");
                                RequirePlanMaterial materalNode = new RequirePlanMaterial(materialId, name);
                                materalNode.setData(materialData);
                                String number = materialData.getString("number");

                                materalNode.setNodeNumber(number);

                                tree.addChild(materalNode);
                                RequirePlanEntryBillPlugin.this.getCache().put(String.format("%s_%s",materalNode.getNodeType(),materialId), JSONObject.toJSONString(materialData));
                            }
                        });
                        tree.addLevel("fmaterialid");
                    }
                }
            }

            // The material level is always built, so material data is cached and sums work. It is
            // dropped from the recorded levels when fmaterialid was not chosen, which makes
            // addTreeNodes skip material nodes.
            if (!dims.contains("fmaterialid")) {
                tree.removeLevel("fmaterialid");
            }

        }

        return tree;
    }

    /**
     * 根据物料节点的id，也就是树节点ID，而非数据库的ID
     * @param nodes
     * @return
     */
    private RequirePlanMaterial findMaterialNode(List<RequirePlanBase> nodes,String materialTreeNodeId) {
        List<RequirePlanBase> materialNodes = findMaterialNodes(nodes);
        RequirePlanMaterial materialNode = null;
        if ((materialNodes != null) && (!materialNodes.isEmpty())) {
            List<RequirePlanBase> _nodes =
            materialNodes.stream().filter(new java.util.function.Predicate<RequirePlanBase>() {
                @Override
                public boolean test(RequirePlanBase requirePlanBase) {
                    String _nodeId = requirePlanBase.getNodeId();
                    String nodeType = requirePlanBase.getNodeType();
                    return StringUtils.equalsIgnoreCase(materialTreeNodeId, String.format("%s_%s", nodeType,_nodeId));
                }
            }).collect(Collectors.toList());

            if ((_nodes != null) && (!_nodes.isEmpty())) {
                return (RequirePlanMaterial) _nodes.get(0);
            }
        }
        return materialNode;
    }

    /**
     * 查找父节点获取物料节点
     * @param nodes
     * @param parentNodeId
     * @param parentNodeType
     * @return
     */
    private List<RequirePlanBase> findMaterialNodes(List<RequirePlanBase> nodes,String parentNodeId,String parentNodeType) {

        RequirePlanBase currentNode = findParentNode(nodes,parentNodeId,parentNodeType);
        if (currentNode != null) {
           return findMaterialNodes(currentNode.getChildren());
        }
        return new ArrayList<>();
    }

    /**
     * 初始化返回所有物料节点
     * @param nodes
     * @return
     */
    private List<RequirePlanBase> findMaterialNodes(List<RequirePlanBase> nodes) {
        if (!nodes.isEmpty()) {
            RequirePlanBase first = nodes.get(0);

            String nodeType = first.getNodeType();

            if (!StringUtils.equalsIgnoreCase(nodeType,"material")) {
                List<RequirePlanBase> allNodes = new ArrayList<>();
                for (RequirePlanBase item:nodes) {
                    allNodes.addAll(item.getChildren());
                }
                return findMaterialNodes(allNodes);
            } else {
                return nodes;
            }

        } else {
            return new ArrayList<>();
        }
    }

    private List<RequirePlanBase> searchMaterialNodesByStr(String findStr,String searchType) {
        return searchMaterialNodesByStr(tree.getChildren(),findStr,searchType);
    }

    /**
     * Uses the same level-by-level descent to reach the materials, then keeps those whose number
     * (searchType number) or name (searchType name) contains findStr, ignoring case. For example,
     * ab matches the number AB-01.
     */
    private List<RequirePlanBase> searchMaterialNodesByStr(List<RequirePlanBase> nodes,String findStr,String searchType) {

        if ((nodes != null) && (!nodes.isEmpty())) {

            RequirePlanBase first = nodes.get(0);

            String nodeType = first.getNodeType();

            if (!StringUtils.equalsIgnoreCase(nodeType,"material")) {
                List<RequirePlanBase> allNodes = new ArrayList<>();
                for (RequirePlanBase item:nodes) {
                    allNodes.addAll(item.getChildren());
                }
                return searchMaterialNodesByStr(allNodes,findStr,searchType);
            } else {
                List<RequirePlanBase> res = new ArrayList<>();

                for (RequirePlanBase node:nodes) {
                    String number = node.getNodeNumber();
                    String name = node.getNodeName();
                    if (StringUtils.equalsIgnoreCase(searchType,"number") && (number.toLowerCase().indexOf(findStr.toLowerCase()) != -1)) {
                        res.add(node);
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(searchType,"name") && (name.toLowerCase().indexOf(findStr.toLowerCase()) != -1)) {
                        res.add(node);
                    }
                }
                return res;
            }
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Level-order search for a node of findNodeType with id findNodeId, compared ignoring case.
     * Each level is judged by its first node's type; the method returns null when that type is
     * never reached or no id matches. It returns the matching node itself, which callers then use
     * as a parent while building the tree.
     */
    private RequirePlanBase findParentNode(List<RequirePlanBase> nodes, String findNodeId,String findNodeType) {

        if (nodes.isEmpty()) {
            return null;
        }

        RequirePlanBase node = nodes.get(0);

        String nodeType = node.getNodeType();

        if (!StringUtils.equalsIgnoreCase(nodeType,findNodeType)) {
            List<RequirePlanBase> allNodes = new ArrayList<>();
            for (RequirePlanBase item:nodes) {
                allNodes.addAll(item.getChildren());
            }
            return findParentNode(allNodes,findNodeId,findNodeType);
        } else {
            for(RequirePlanBase requirePlanBase:nodes) {
                String type = requirePlanBase.getNodeType();
                String nodeId = requirePlanBase.getNodeId();
                if (StringUtils.equalsIgnoreCase(type,findNodeType) && (StringUtils.equalsIgnoreCase(nodeId,findNodeId))) {
                    return requirePlanBase;
                }
            }

            return null;
        }
    }

    /**
     * Loads the stored ids_requireplan record and copies its plan id, bill number and status into
     * the form. It caches the status as billsatus_cache for setFeaMetricColDisable, loads the
     * field renames for the plan's model type, and then sets the toolbar.
     */
    private void initRequirePlanBillHead(long pk) {
        DynamicObject requirePlanObject = BusinessDataServiceHelper.loadSingle(pk,"ids_requireplan");
        IDataModel model = this.getModel();
        String modeltypeid =  requirePlanObject.getString("modeltypeid");

        String billno = requirePlanObject.getString("billno");

        model.setValue("requireplanid",pk);
        model.setValue("billno",billno);

        DynamicObject period = requirePlanObject.getDynamicObject("periodid");
        // Expects the plan to reference a period whose primary key is a long.
        long periodid = (long)period.getPkValue();
        // 加载对应分析场景
        loadingBizAssociateScheme(modeltypeid, periodid);
        String billstatus = requirePlanObject.getString("billstatus");

        model.setValue("billstatus",billstatus);

        // The cache key is spelled billsatus_cache everywhere it is read and written, so the
        // spelling must stay the same.
        this.getCache().put("billsatus_cache",billstatus);

        this.refreshBtnStatus();

        // At first open no node has been chosen yet, so the cached type is empty and save is
        // disabled, even though refreshBtnStatus has just enabled it for status A.
        String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);

        IFormView view = this.getView();
        if (!StringUtils.equalsIgnoreCase(currentNodeType,"material")) {

            view.setEnable(false,KEY_BAR_SAVE);
        } else {
            view.setEnable(true,KEY_BAR_SAVE);
        }

    }

    /**
     * Maps the bill status in the model to toolbar buttons and cell editability. A (temp-saved)
     * enables save and submit and, on a material node, opens the period cells. B (submitted)
     * allows only unsubmit and audit, and C (audited) allows only unaudit; both lock every period
     * cell. Any other status leaves buttons and cells as they were.
     */
    private void refreshBtnStatus() {

        IDataModel model = this.getModel();

        String billstatus = (String) model.getValue("billstatus");

        IFormView view = this.getView();

        if (StringUtils.equalsIgnoreCase(billstatus,"A")) {
            // Also switches the form show parameter to EDIT status for A and VIEW status for B and
            // C.
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            view.setEnable(true,KEY_BAR_SAVE);//暂存
            view.setEnable(true,KEY_BAR_SUBMIT);//提交
            view.setEnable(false,KEY_BAR_UNSUBMIT);//撤销
            view.setEnable(false,KEY_BAR_AUDIT);//审核
            view.setEnable(false,KEY_BAR_UNAUDIT);//反审核

            //处于可编辑状态
            String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);

            if (StringUtils.equalsIgnoreCase(currentNodeType,"material")) {
                // Order matters: first open every period cell, then lock all history cells and the
                // forecast cells of non-editable metrics. Only the amount, average-price and
                // adopted-quantity forecast cells stay open.
                this.setColEditable(true);
                this.setAllHisMetricColDisable();
                this.setFeaMetricColDisable();
            }

        } else if (StringUtils.equalsIgnoreCase(billstatus,"B")) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            view.setEnable(false,KEY_BAR_SAVE);//暂存
            view.setEnable(false,KEY_BAR_SUBMIT);//提交
            view.setEnable(true,KEY_BAR_UNSUBMIT);//撤销
            view.setEnable(true,KEY_BAR_AUDIT);//审核
            view.setEnable(false,KEY_BAR_UNAUDIT);//反审核
            this.setColEditable(false);
        } else if (StringUtils.equalsIgnoreCase(billstatus,"C")) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            view.setEnable(false,KEY_BAR_SAVE);//暂存
            view.setEnable(false,KEY_BAR_SUBMIT);//提交
            view.setEnable(false,KEY_BAR_UNSUBMIT);//撤销
            view.setEnable(false,KEY_BAR_AUDIT);//审核
            view.setEnable(true,KEY_BAR_UNAUDIT);//反审核
            this.setColEditable(false);
        }
    }

    /**
     * Cancels the post-back of any field whose key starts with value_, i.e. every history column.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldKey = e.getKey();
        if (fieldKey.startsWith(HISTORY_PRE_COL_FIX)) {
            e.setCancel(true);
        }
    }

    /**
     * Routes model changes. The metric, history-period, forecast-period and dimension combos each
     * have their own handler. Any other field whose key starts with value and has no underscore is
     * a forecast cell, e.g. value3, and goes to rowFeatureCellDataChange. The fill_select combo is
     * excluded by name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        if (StringUtils.equalsIgnoreCase(name,COMBO_METRIC_SELECTOR)) {

            // Clearing the linked-edit origin first means the rows refilled by handleMetricChange
            // cannot trigger amount, quantity or price recalculation.
            this.getCache().remove("metric_cell_value_change_type");
            this.handleMetricChange(e); //指标变化
        } else if (StringUtils.equalsIgnoreCase(name,COMBO_HIS_PRE_SELECTOR)) {
            //历史期变化
            this.handlePeriodSelectChange(e,HISTORY_PRE_COL_FIX);
        } else if (StringUtils.equalsIgnoreCase(name,COMBO_FEATURE_PRE_SELECTOR)) {
           //预测期变化
            this.handlePeriodSelectChange(e,PRE_COL_FLAG);
        } else if (StringUtils.equalsIgnoreCase(name,COMBO_DIM_SELECTOR)) {
            //按照维度计算
            this.handleDimChange(e);
        } else if (!StringUtils.equalsIgnoreCase(name,COMBO_ADOPTQTY_SELECTOR) && name.startsWith(PRE_COL_FLAG) && (name.indexOf(PRE_COL_SPE_FLAG) == -1)) {
            ChangeData[] data = e.getChangeSet();
            this.rowFeatureCellDataChange(name,data);
        }

    }

    /**
     *
     * @param fieldKey 当前变化的字段
     * @param changeData
     */
    private void rowFeatureCellDataChange(String fieldKey,ChangeData[] changeData) {

        if (changeData != null) {

            if (changeData.length > 0) {

                ChangeData data = changeData[0];
                DynamicObject dynamicObject = data.getDataEntity();
                String metric = dynamicObject.getString(ENTRY_COL_INDICATOR);
                // Empty when no linkable cell was clicked since the last refill, in which case no
                // branch below runs.
                String changeType = this.getCache().get("metric_cell_value_change_type");
                //金额变化引起的改变
                if (StringUtils.equals(metric, CHAT_SHOW_METRIC_AMOUNT)) {
                    if (StringUtils.equals(changeType,metric)) {
                        this.amountFeatureDataChange(fieldKey,data);
                    }
                }
                if (StringUtils.equals(metric, "fadoptqty")) {
                    if (StringUtils.equals(changeType,metric)) {
                        this.adoptFeatureDataChange(fieldKey,data);
                    }
                }

                if (StringUtils.equals(metric,"favgprice")) {
                    if (StringUtils.equals(changeType,metric)) {
                        this.avgPriceFeatureDataChange(fieldKey,data);
                    }
                }

            }
        }


    }

    /**
     * Applies one foreground color to a single grid cell, identified by field key and row.
     */
    private void changeRelationCellStyle(String fieldKey,int row,String coreColor) {
        EntryGrid grid = this.getControl(KEY_ENTRYENTITY);

        CellStyle cs = new CellStyle();
        cs.setFieldKey(fieldKey);
        cs.setRow(row);
        cs.setForeColor(coreColor);
        List<CellStyle> cellStyles = new ArrayList<>(1);
        cellStyles.add(cs);
        grid.setCellStyle(cellStyles);
    }


    /**
     * 金额单元格数据发生变化的情况
     * @param fieldKey
     * @param data
     */
    private void amountFeatureDataChange(String fieldKey, ChangeData data) {
        Object oldValue = data.getOldValue();
        Object newValue = data.getNewValue();
        BigDecimal beforeValue = (BigDecimal)oldValue;
        BigDecimal afterValue = (BigDecimal)newValue;
        // Both values are cast to BigDecimal; an unchanged value ends the method here.
        if (beforeValue.compareTo(afterValue) == 0) {
            return;
        }
        // Row indexes come from dynamicShowMetricRow. An empty value means the metric never had a
        // row, and the showMetrics check below guards against stale entries from earlier
        // selections.
        String avgRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,"favgprice"));
        String adoptqtyRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,"fadoptqty"));
        EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
        if (!StringUtils.isEmpty(avgRow) && !StringUtils.isEmpty(adoptqtyRow)) {
            JSONObject showMetrics = this.getCache().getAsObject(CURRENT_SHOW_METRICS);
            if (showMetrics != null) {
                //算出入库数量 = 金额 / 均价
                if (showMetrics.containsKey("favgprice") && showMetrics.containsKey("fadoptqty")) {
                    DynamicObject avgDynamicObject = grid.getModel().getEntryRowEntity(KEY_ENTRYENTITY,Integer.parseInt(avgRow));
                    BigDecimal avgPrice = avgDynamicObject.getBigDecimal(fieldKey);
                    if (avgPrice.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal newQty = afterValue.divide(avgPrice, 2, 4);
                        this.getModel().setValue(fieldKey,newQty,Integer.parseInt(adoptqtyRow));
                        //按照金额的变化修改数据关联变化数量的 单元格颜色
                        String changeType = this.getCache().get(String.format("metric_cell_value_change_type"));
                        if (StringUtils.equalsIgnoreCase(changeType,CHAT_SHOW_METRIC_AMOUNT)) {
                            this.changeRelationCellStyle(fieldKey,Integer.parseInt(adoptqtyRow),"#5582F3");
                            String amountRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,CHAT_SHOW_METRIC_AMOUNT));
                            this.changeRelationCellStyle(fieldKey,Integer.parseInt(amountRow),"#212121");
                        }
                    }
                }

            }
        }
    }

    private void setCurrentChangedField(String field) {
        this.getCache().put(CURRENT_VALUE_CHANGED_CELL_FIELD_KEY,field);
    }

    private String getCurrentChangedField() {
        return this.getCache().get(CURRENT_VALUE_CHANGED_CELL_FIELD_KEY);
    }

    /**
     *  amount = adopt_qty * avgPrice
     * @param fieldKey
     * @param data
     */
    private void adoptFeatureDataChange(String fieldKey, ChangeData data) {
        Object oldValue = data.getOldValue();
        Object newValue = data.getNewValue();
        BigDecimal beforeValue = (BigDecimal)oldValue;
        BigDecimal afterValue = (BigDecimal)newValue;
        if (beforeValue.compareTo(afterValue) == 0) {
            return;
        }

        String avgRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,"favgprice"));
        String amountRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,CHAT_SHOW_METRIC_AMOUNT));
        EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
        if (!StringUtils.isEmpty(avgRow) && !StringUtils.isEmpty(amountRow)) {
            JSONObject showMetrics = this.getCache().getAsObject(CURRENT_SHOW_METRICS);
            if (showMetrics != null) {
                //算出入库金额
                if (showMetrics.containsKey("favgprice") && showMetrics.containsKey(CHAT_SHOW_METRIC_AMOUNT)) {
                    DynamicObject avgDynamicObject = grid.getModel().getEntryRowEntity(KEY_ENTRYENTITY,Integer.parseInt(avgRow));
                    BigDecimal avgPrice = avgDynamicObject.getBigDecimal(fieldKey);
                    BigDecimal newAmount = afterValue.multiply(avgPrice);
                    this.getModel().setValue(fieldKey,newAmount,Integer.parseInt(amountRow));
                    //数量变化引起的金额单元格颜色变化
                    String changeType = this.getCache().get(String.format("metric_cell_value_change_type"));
                    if (StringUtils.equalsIgnoreCase(changeType,"fadoptqty")) {
                        this.changeRelationCellStyle(fieldKey, Integer.parseInt(amountRow),"#5582F3");
                        //当前变化的单元格，颜色恢复黑色
                        String adoptqtyRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,"fadoptqty"));
                        //修改颜色 为黑色
                        this.changeRelationCellStyle(fieldKey,Integer.parseInt(adoptqtyRow),"#212121");
                    }
                }

            }
        }
    }

    /**
     * 均价变化，重新计算金额
     * @param fieldKey
     * @param data
     */
    private void avgPriceFeatureDataChange(String fieldKey, ChangeData data) {
        Object oldValue = data.getOldValue();
        Object newValue = data.getNewValue();

        BigDecimal beforeValue = (BigDecimal)oldValue;
        BigDecimal afterValue = (BigDecimal)newValue;
        if (beforeValue.compareTo(afterValue) == 0) {
            return;
        }

        String adoptqtyRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,"fadoptqty"));
        String amountRow = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,CHAT_SHOW_METRIC_AMOUNT));
        EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
        if (!StringUtils.isEmpty(adoptqtyRow) && !StringUtils.isEmpty(amountRow)) {
            JSONObject showMetrics = this.getCache().getAsObject(CURRENT_SHOW_METRICS);
            if (showMetrics != null) {
                //算出入库金额
                if (showMetrics.containsKey("fadoptqty") && showMetrics.containsKey(CHAT_SHOW_METRIC_AMOUNT)) {
                    DynamicObject adoptDynamicObject  = grid.getModel().getEntryRowEntity(KEY_ENTRYENTITY,Integer.parseInt(adoptqtyRow));
                    BigDecimal adoptQty = adoptDynamicObject.getBigDecimal(fieldKey);
                    BigDecimal newAmount = afterValue.multiply(adoptQty);
                    this.getModel().setValue(fieldKey,newAmount,Integer.parseInt(amountRow));
                    String changeType = this.getCache().get(String.format("metric_cell_value_change_type"));
                    if (StringUtils.equalsIgnoreCase(changeType,"favgprice")) {
                        this.changeRelationCellStyle(fieldKey, Integer.parseInt(amountRow),"#5582F3");
                    }
                }

            }
        }
    }

    /**
     * On a material node, a click on a forecast cell (value plus digits, no underscore) in the
     * amount, adopted-quantity or average-price row records that metric as the edit origin, which
     * rowFeatureCellDataChange checks. Clicks anywhere else keep the previous origin.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

        String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);

        if (StringUtils.equalsIgnoreCase(currentNodeType,"material")) {
            String fieldKey = cellClickEvent.getFieldKey();
            int row = cellClickEvent.getRow();

            if (fieldKey.startsWith(PRE_COL_FLAG) && (fieldKey.indexOf(PRE_COL_SPE_FLAG) == -1)) {

                JSONObject rowMetricMapping = this.getCache().getAsObject(ROW_INDEX_MAPPING_METRICS);

                // Row-to-metric map written by dynamicShowMetricRow; for example, "0" maps to the
                // first chosen metric.
                String metric = rowMetricMapping.getString(String.valueOf(row));
                //记录当前点击的可联动指标
                if (StringUtils.equalsIgnoreCase(metric,CHAT_SHOW_METRIC_AMOUNT) || StringUtils.equalsIgnoreCase(metric, "fadoptqty") || StringUtils.equalsIgnoreCase(metric,"favgprice")) {
                   this.getCache().put("metric_cell_value_change_type",metric);
                }

            }
        }


    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 设置非默认其他指标不可选
     * @param metrics
     * @return
     */
    private boolean isMetricCanModifyChange(List<String> metrics) {

        List<String> canNotEditMetrics = this.getCache().getAsList(DEFAULT_CANNOT_MODIFY_METRICS,String.class);
        if (canNotEditMetrics != null) {

            List<String> unSelectMetrics =  canNotEditMetrics.stream().filter(new java.util.function.Predicate<String>() {
                @Override
                public boolean test(String s) {
                    return !metrics.contains(s);
                }
            }).collect(Collectors.toList());
            //说明 入库数量某个选项至少有一个不再列表中
            if (!unSelectMetrics.isEmpty()) {
                // Same comma-wrapped format that initMetricSelect writes, e.g.
                // ",famount,fadoptqty,".
                this.getModel().setValue("metric_select",String.format(",%s,", StringUtils.join(canNotEditMetrics,",")));
                return false;
            }

            List<String> lists = metrics.stream().filter(new java.util.function.Predicate<String>() {
                @Override
                public boolean test(String s) {
                    return !canNotEditMetrics.contains(s);
                }
            }).collect(Collectors.toList());

            if (lists.isEmpty()) {
                JSONObject indicators = this.getCache().getAsObject(CURRENT_SHOW_METRICS);
                if (indicators != null) {
                    List<String> shows = new ArrayList<>();
                    indicators.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            shows.add(s);
                        }
                    });

                    // The ids returned by ListUtils.diff are treated as displayed metrics whose
                    // rows must be removed.
                    List<String> hiddens = ListUtils.diff(shows,metrics);

                    if (!hiddens.isEmpty()) {
                        for (String metricId:hiddens) {
                           String row = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,metricId));
                           if ((row != null) && (!StringUtils.isEmpty(row))) {
                               int rowindex = Integer.parseInt(row);
                               this.getModel().deleteEntryRow(KEY_ENTRYENTITY,rowindex);
                               indicators.remove(metricId);
                           }
                        }

                        this.getCache().put(CURRENT_SHOW_METRICS,JSONObject.toJSONString(indicators));

                    }
                }
                return true;
            }
        }

        return true;
    }

    /**
     * Parses the ticked metric ids and validates them. It then rebuilds the grid rows in the order
     * of findicators in the cached config, not in tick order. Finally it reloads values for the
     * selected node, using the same editability steps as treeNodeClick.
     */
    private void handleMetricChange(PropertyChangedArgs e) {

        //1、获取指标
        ChangeData[] changeData = e.getChangeSet();
        List<String> metrics = new ArrayList<>();
        if (changeData[0] != null) {
            String newValue = (String) changeData[0].getNewValue();
            if (!StringUtils.isEmpty(newValue)) {
                // Same comma-wrapped parsing as in handleDimChange: ",famount,fqty," yields
                // [famount, fqty].
                String []arrays =  newValue.substring(1,newValue.lastIndexOf(',')).split(",");
                metrics = Arrays.asList(arrays);
            }
        }

        if (!this.isMetricCanModifyChange(metrics)) {
            return;
        }

        // config_tag was cached as JSON text in afterCreateNewData.
        String json = this.getCache().get("config_tag");

        JSONObject requirePlanConfig = JSONObject.parseObject(json);

        JSONArray findicators = requirePlanConfig.getJSONArray("findicators");

        JSONArray selected = new JSONArray();

        for (int i = 0;i < findicators.size();i++) {
            JSONObject indicator = findicators.getJSONObject(i);
            String id = indicator.getString("id");
            if (metrics.contains(id)) {
                selected.add(indicator);
            }
        }

        this.dynamicShowMetricRow(selected);

        //重新加载数据
        if (!StringUtils.isEmpty(this.getCache().get(CURRENT_SELECTED_NODE_TYPE))) {

            String nodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);

            String nodeId = this.getCache().get(CURRENT_SELECTED_NODE_ID);

            // Material node: open all cells, lock non-editable forecast rows and every history
            // cell, then refill. setFeaMetricColDisable also locks the editable rows unless the
            // cached status is A, so the end state follows the bill status. Dimension nodes stay
            // fully locked.
            if (StringUtils.equalsIgnoreCase(nodeType,"material")) {
                this.setColEditable(true);
                this.setFeaMetricColDisable();
                this.setAllHisMetricColDisable();
                this.materialNodeClick(nodeId);
            } else if (StringUtils.equalsIgnoreCase(nodeType,"customer")) {
                this.setColEditable(false);
                this.dimNodeClick(nodeId,nodeType);
            } else if (StringUtils.equalsIgnoreCase(nodeType,"invorg")) {
                this.setColEditable(false);
                this.dimNodeClick(nodeId,nodeType);
            } else if (StringUtils.equalsIgnoreCase(nodeType,"warehouse")) {
                this.setColEditable(false);
                this.dimNodeClick(nodeId,nodeType);
            }

        } else {
            //默认情况单元格不可编辑
            this.setColEditable(false);
        }
    }

    /**
     * Locks history cells value_1..value_N in rows 0..count-1, where N is the number of visible
     * history columns. This matches the visible set only because visible history columns are
     * always the first N, as initHisSelect and handlePeriodSelectChange produce them.
     */
    private void setAllHisMetricColDisable() {
        int rowcount = Integer.parseInt(this.getCache().get(CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY));
        List<String> showHisList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        int hisCount = showHisList.size();

        for (int i = 0;i < rowcount;i++) {
            for (int j = 0;j < hisCount;j++) {
                this.getView().setEnable(false,i,new String[]{String.format("%s%s",HISTORY_PRE_COL_FIX,j+1)});
            }
        }
    }

    /**
     * 更新选择的历史期信息，对应修改展示
     * @param e
     */
    private void handlePeriodSelectChange(PropertyChangedArgs e,String flag) {

        //1、获取指标
        ChangeData[] changeData = e.getChangeSet();
        List<String> his = new ArrayList<>();
        if (changeData[0] != null) {

            String newValue = (String) changeData[0].getNewValue();

            if (!StringUtils.isEmpty(newValue)) {
                his.add(newValue);
            }
        }

        if ((his != null) && (!his.isEmpty())) {
            String hisFirst = his.get(0);
            // Text after the flag, e.g. "value_3".substring(6) is "3" and "value4".substring(5) is
            // "4".
            int showCount = Integer.parseInt(hisFirst.substring(flag.length()));
            List<String> showLists = new ArrayList<>(showCount);
            for (int i = 0;i < showCount;i++) {
                showLists.add(String.format("%s%s",flag,i+1));
            }
            this.showPeriodGridColumn(showLists,flag);
        }
        //重新加载数据
        if (!StringUtils.isEmpty(this.getCache().get(CURRENT_SELECTED_NODE_TYPE))) {
            String nodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);
            String nodeId = this.getCache().get(CURRENT_SELECTED_NODE_ID);

            if (StringUtils.equalsIgnoreCase(nodeType,"material")) {
                this.setColEditable(true);
                this.setFeaMetricColDisable();
                this.setAllHisMetricColDisable();
                this.materialNodeClick(nodeId);
            } else if (StringUtils.equalsIgnoreCase(nodeType,"customer")) {
                this.setColEditable(false);
                this.dimNodeClick(nodeId,nodeType);
            } else if (StringUtils.equalsIgnoreCase(nodeType,"invorg")) {
                this.setColEditable(false);
                this.dimNodeClick(nodeId,nodeType);
            } else if (StringUtils.equalsIgnoreCase(nodeType,"warehouse")) {
                this.setColEditable(false);
                this.dimNodeClick(nodeId,nodeType);
            }

        } else {
            //默认情况单元格不可编辑
            this.setColEditable(false);
        }
    }

    /**
     * Shows the columns in showList, hides the others of the same family, then caches the list as
     * the visible set. With the history flag only value_ keys are touched; with the forecast flag,
     * keys containing an underscore are skipped, so one family never affects the other. Headers
     * are not renamed here, because changeHeaderNames already labelled every column at init.
     */
    private void showPeriodGridColumn(List<String> showList,String flag) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        List<FieldEdit> fieldEdits =  entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit:fieldEdits) {
            String key = fieldEdit.getFieldKey();
            if (!key.startsWith(PRE_COL_FLAG)) {
                continue;
            }

            if (StringUtils.equalsIgnoreCase(flag,HISTORY_PRE_COL_FIX)) {
                if (!key.startsWith(flag)) {
                    continue;
                }
                if (showList.contains(key)) {
                    fieldEdit.setVisible(key,true);
                } else {
                    fieldEdit.setVisible(key,false);
                }

            } else if (StringUtils.equalsIgnoreCase(flag,PRE_COL_FLAG)) {
                if (key.contains(String.valueOf(PRE_COL_SPE_FLAG))) {
                    continue;
                }
                if (showList.contains(key)) {
                    fieldEdit.setVisible(key,true);
                } else {
                    fieldEdit.setVisible(key,false);
                }
            }
        }

        if (StringUtils.equalsIgnoreCase(flag,HISTORY_PRE_COL_FIX)) {
            this.getCache().put(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,showList);
        } else if (StringUtils.equalsIgnoreCase(flag,PRE_COL_FLAG)) {
            this.getCache().put(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,showList);
        }
    }


    /**
     * Replaces all grid rows with one row per selected metric, writing its id and name. It then
     * caches the row count, the metric-to-config map, the row-to-metric map, and one row-index key
     * per metric. An empty selection stores zero and empty maps. Row-index keys of metrics no
     * longer shown are not removed, which is why readers also check CURRENT_SHOW_METRICS.
     */
    private void dynamicShowMetricRow(JSONArray selectMetrics) {
        this.getModel().deleteEntryData(KEY_ENTRYENTITY);
        int count = selectMetrics.size();
        if (count == 0) {
            this.getCache().put(CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY,String.valueOf(0));
            this.getCache().put(CURRENT_SHOW_METRICS,JSONObject.toJSONString(new JSONObject()));
            this.getCache().put(ROW_INDEX_MAPPING_METRICS,JSONObject.toJSONString(new JSONObject()));
            return;
        }
        // Returns the index of each newly created row, used for every setValue and cache entry
        // below.
        int []rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY,count);

        JSONObject indicator = new JSONObject();

        //key:row index,value:metric
        JSONObject rowMetricIndexs = new JSONObject();

        for (int i = 0;i < count;i++) {

            JSONObject metric = selectMetrics.getJSONObject(i);
            String metricName = metric.getString("name");
            String metricId = metric.getString("id");
            this.getModel().setValue(ENTRY_COL_INDICATOR,metricId,rowIndex[i]);
            this.getModel().setValue(ENTRY_COL_INDICATOR_NAME,metricName,rowIndex[i]);
            this.getCache().put(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,metricId),String.valueOf(rowIndex[i]));
            // Keys are row index strings, e.g. "0" maps to famount.
            rowMetricIndexs.put(String.valueOf(rowIndex[i]),metricId);
            indicator.put(metricId,metric);
        }

        this.getCache().put(CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY,String.valueOf(selectMetrics.size()));
        this.getCache().put(CURRENT_SHOW_METRICS,JSONObject.toJSONString(indicator));
        this.getCache().put(ROW_INDEX_MAPPING_METRICS,JSONObject.toJSONString(rowMetricIndexs));
    }

    /**
     * Reads the plan configuration: fpredimentype as slash-separated dimension ids (e.g.
     * "finvorgid/fcustid"), findicators as the metric list, and fhistorytntype and ftntype as the
     * number of history and forecast periods. It fills every combo, caches these values for later
     * handlers, creates the default metric rows, hides surplus period columns and locks the period
     * cells.
     */
    private void initCombo(JSONObject requirePlanConfig) {
        String fpredimentype = requirePlanConfig.getString("fpredimentype");

        //维度混合
        List<String> lists = Arrays.asList(fpredimentype.split("/"));

        // Stored as a list; loadingRequirePlanData, loadingExportRequirePlanData and
        // initExportGridColumn read it back with getAsList.
        this.getCache().put("fpredimentype",lists);

        // The chart starts in quantity mode.
        this.getCache().put(CHAT_SHOW_PRE_TYPE_ACTIVE,"fqty");
        //1.维度combo 动态切换
        this.initDimSelectCombo(lists);

        //2.指标combo 动态切换
        JSONArray findicators  = requirePlanConfig.getJSONArray("findicators");

        if (findicators != null) {
            this.initMetricSelect(findicators);
        }

        // Cached as a JSON array; dimNodeClick reads it to learn which metrics may be summed.
        this.getCache().put("findicators",findicators);

        if ((findicators != null) && (!findicators.isEmpty())) {
            for (int i = 0; i < findicators.size(); i++) {
                JSONObject indicator = findicators.getJSONObject(i);
                String id = indicator.getString("id");
                String name = indicator.getString("name");
                this.getCache().put(String.format("%s%s",INDICATOR_NAME_CACHE_PRE,id), name);
            }
        }

        //2.历史期
        int fhistorytntype = requirePlanConfig.getIntValue("fhistorytntype");

        //3.预测期
        int pretntype = requirePlanConfig.getIntValue("ftntype");

        // Stored as strings; the export helpers parse them back with Integer.parseInt.
        this.getCache().put("fhistorytntype",String.valueOf(fhistorytntype));
        this.getCache().put("ftntype",String.valueOf(pretntype));

        //4.结果默认展示多少维度  根据默认维度，默认指标和历史期、预测期，将最终需求计划展示到单据中去
        List<String> showHisList = initHisSelect(fhistorytntype);
        List<String> showFList = initFeatureSelect(pretntype);
        this.hiddenGridColumn(showHisList,showFList);

        //默认单元格不可编辑
        this.setColEditable(false);
        this.setFeaMetricColDisable();
    }

    /**
     * Returns the fhistoryperiods labels in config order. Callers treat the last label as the
     * newest history period, so value_t maps to index size - t.
     */
    private List<String> getHisPeriods(JSONObject config) {

        JSONArray fhistoryperiods = config.getJSONArray("fhistoryperiods");

        List<String> list = new LinkedList<>();

        for (int i = 0; i < fhistoryperiods.size(); i++) {
            list.add(fhistoryperiods.getString(i));
        }
        return list;
    }

    /**
     * Returns the fpreperiods labels in config order; value_t maps to index t - 1, so value1 is
     * the first forecast period.
     */
    private List<String> getFeaPeriods(JSONObject config) {

        JSONArray fpreperiods = config.getJSONArray("fpreperiods");

        List<String> list = new LinkedList<>();

        for (int i = 0; i < fpreperiods.size(); i++) {
            list.add(fpreperiods.getString(i));
        }
        return list;
    }

    /**
     * Hides every value or value_ column that is in neither list, leaving visible columns as the
     * form defines them. It then pins the metric id and name columns, labels the period headers,
     * and caches both lists as the visible sets.
     */
    private void hiddenGridColumn(List<String> showHisList,List<String> showFList) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit:fieldEdits) {
            String key = fieldEdit.getFieldKey();
            if (key.startsWith(HISTORY_PRE_COL_FIX) ||key.startsWith(PRE_COL_FLAG)) {
                if (!(showHisList.contains(key) || showFList.contains(key))) {
                    fieldEdit.setVisible(key,false);
                }
            }
        }

        // 指标列固定
        Optional.ofNullable(entryGrid).ifPresent(e -> {
            e.setColumnProperty(ENTRY_COL_INDICATOR,"isFixed", true);
            e.setColumnProperty(ENTRY_COL_INDICATOR_NAME,"isFixed", true);
        });


        this.changeHeaderNames(showHisList, HISTORY_PRE_COL_FIX);
        this.changeHeaderNames(showFList,PRE_COL_FLAG);
        this.getCache().put(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,showHisList);
        this.getCache().put(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,showFList);
    }

    /**
     * Labels each column with its period. History columns count back from the newest label: with 6
     * history periods, value_1 gets hisPeriods[5] and value_6 gets hisPeriods[0]. Forecast columns
     * count forward: value1 gets feaPeriods[0] and also receives two fixed color properties.
     */
    private void changeHeaderNames(List<String> list,String flag) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        JSONObject config = this.getCache().getAsObject("config_tag");
        if (StringUtils.equalsIgnoreCase(flag,HISTORY_PRE_COL_FIX)) {
            List<String> hisPeriods = this.getHisPeriods(config);
            int hisCount = hisPeriods.size();
            for (String his:list) {
                //FIX_1 -> 1
                int t = Integer.parseInt(his.substring(HISTORY_PRE_COL_FIX.length()));
                String period = hisPeriods.get(hisCount - t);
                entryGrid.setColumnProperty(his,"header",new LocaleString(period));
            }
        } else if (StringUtils.equalsIgnoreCase(flag,PRE_COL_FLAG)) {
            List<String> feaPeriods = this.getFeaPeriods(config);
            for (String fea:list) {
                //FIX1 -> 1
                int t = Integer.parseInt(fea.substring(PRE_COL_FLAG.length()));
                String period = feaPeriods.get(t-1);
                entryGrid.setColumnProperty(fea,"header",new LocaleString(period));
                //此处默认高亮
                if (t == 1) {
                    entryGrid.setColumnProperty(fea,"tbc","#C7E5FF");
                    entryGrid.setColumnProperty(fea,"bc","#C7E5FF");
                }
            }
        }
    }



    /**
     * 初始化历史期下拉选项
     */
    private List<String> initHisSelect(int count) {
        //历史期类型
        List<String> res = new ArrayList<>();
        ComboEdit select = this.getControl(COMBO_HIS_PRE_SELECTOR);
        List<ComboItem> items = new ArrayList<>();
        JSONObject config = this.getCache().getAsObject("config_tag");
        List<String> hisPeriods = getHisPeriods(config);
        for (int i = 0;i < count;i++) {
            if (i == 0) {
                ComboItem item = new ComboItem();
                String date = hisPeriods.get(count - 1);
                item.setCaption(new LocaleString(date));
                item.setValue(String.format("%s%s", HISTORY_PRE_COL_FIX, 1));
                items.add(item);
                res.add(String.format("%s%s", HISTORY_PRE_COL_FIX, 1));

            } else {
                ComboItem item = new ComboItem();
                String date = hisPeriods.get(count - 1);
                item.setCaption(new LocaleString(String.format("%s 至 %s", hisPeriods.get(count-i-1), date)));
                item.setValue(String.format("%s%s",HISTORY_PRE_COL_FIX,i+1));
                items.add(item);
                res.add(String.format("%s%s",HISTORY_PRE_COL_FIX,i+1));
            }
        }
        select.setComboItems(items);
        this.getModel().setValue("his_select",String.format("%s",String.format("%s%s",HISTORY_PRE_COL_FIX,count)));
        return res;
    }


    /**
     * Builds the forecast combo. Item i covers forecast periods 1..i+1 and has value value<i+1>.
     * With [F1, F2] the items are value1 "F1" and value2 "F1 至 F2". The combo is set to
     * value<count>, i.e. every period, and every key is returned.
     */
    private List<String> initFeatureSelect(int count) {
        //预测期类型
        List<String> res = new ArrayList<>();
        ComboEdit select = this.getControl(COMBO_FEATURE_PRE_SELECTOR);
        List<ComboItem> items = new ArrayList<>();
        JSONObject config = this.getCache().getAsObject("config_tag");
        List<String> feaPeriods = getFeaPeriods(config);
        for (int i = 0;i < count;i++) {
            if (i == 0) {
                String date = feaPeriods.get(i);
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(date));
                item.setValue(String.format("%s%s",PRE_COL_FLAG,1));
                items.add(item);
                res.add(String.format("%s%s",PRE_COL_FLAG,1));
            } else {
                ComboItem item = new ComboItem();
                String date = feaPeriods.get(i);
                item.setCaption(new LocaleString(String.format("%s 至 %s", feaPeriods.get(0), date)));
                item.setValue(String.format("%s%s",PRE_COL_FLAG,i+1));
                items.add(item);
                res.add(String.format("%s%s",PRE_COL_FLAG,i+1));
            }
        }
        select.setComboItems(items);

        this.getModel().setValue(COMBO_FEATURE_PRE_SELECTOR,String.format("%s",String.format("%s%s",PRE_COL_FLAG,count)));
        return res;
    }

    /**
     * Sets the enabled state of every visible history and forecast cell in every metric row. The
     * row count and column lists come from the cache, so a call before dynamicShowMetricRow has
     * stored the count throws NumberFormatException.
     */
    private void setColEditable(boolean enable) {
        int rowcount = Integer.parseInt(this.getCache().get(CURRENT_DISPLAY_METRIC_ROW_COUNT_KEY));
        List<String> showHisList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        List<String> showFList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);

        int hisCount = showHisList.size();

        int fCount = showFList.size();

        for (int i = 0;i < rowcount;i++) {
            for (int j = 0;j < hisCount;j++) {
                this.getView().setEnable(enable,i,new String[]{String.format("%s%s",HISTORY_PRE_COL_FIX,j+1)});
            }

            for (int m = 0;m < fCount;m++) {
                this.getView().setEnable(enable,i,new String[]{String.format("%s%s",PRE_COL_FLAG,m+1)});
            }
        }

    }

    /**
     * Forecast locking per displayed metric row. Only famount, favgprice and fadoptqty may stay
     * open, and only on a material node with cached status A; every other row, node type or status
     * gets its forecast cells disabled. It runs after setColEditable(true) to narrow what that
     * call opened.
     */
    private void setFeaMetricColDisable() {

        JSONObject indicators = this.getCache().getAsObject(CURRENT_SHOW_METRICS);
        //特殊处理，只有金额、均价和入库数量可编辑
        List<String> canEditMetrics = Arrays.asList("famount,favgprice,fadoptqty".split(","));
        // Cached status, written by initRequirePlanBillHead and by each status action.
        String billstatus = this.getCache().get("billsatus_cache");
        if (indicators != null) {
            IFormView view = this.getView();
            List<String> showFList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);
            int fCount = showFList.size();
            String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);
            indicators.keySet().stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String metric) {

                    String rowIndexText =  RequirePlanEntryBillPlugin.this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,metric));

                    if ((rowIndexText != null) && (!StringUtils.isEmpty(rowIndexText))) {
                        int metricRowIndex = Integer.parseInt(rowIndexText);
                        for (int m = 0;m < fCount;m++) {
                            if (canEditMetrics.contains(metric)) {
                                //处于非物料状态，操作单元格不可编辑
                                if (StringUtils.equalsIgnoreCase(currentNodeType,"material")) {
                                    //提交和审核后不可以编辑
                                    if (!StringUtils.equalsIgnoreCase(billstatus,"A")) {
                                        view.setEnable(false,metricRowIndex,new String[]{String.format("%s%s",PRE_COL_FLAG,m+1)});
                                    } else {
                                        view.setEnable(true,metricRowIndex,new String[]{String.format("%s%s",PRE_COL_FLAG,m+1)});
                                    }
                                } else {
                                    view.setEnable(false,metricRowIndex,new String[]{String.format("%s%s",PRE_COL_FLAG,m+1)});
                                }
                            } else {
                                view.setEnable(false,metricRowIndex,new String[]{String.format("%s%s",PRE_COL_FLAG,m+1)});
                            }

                        }
                    }

                }
            });

        }

    }

    /**
     * Creates one combo item per configured dimension, captioned org, warehouse, customer or
     * material; an unknown id gets an empty caption. Every item starts ticked, in the
     * comma-wrapped format that handleDimChange parses.
     */
    private void initDimSelectCombo(List<String> lists) {
        ComboEdit dimSelect = this.getControl(COMBO_DIM_SELECTOR);
        List<ComboItem> dimSelectItems = new ArrayList<>(lists.size());
        List<String> defaultSelect = new ArrayList<>(lists.size());
        for (String dim:lists) {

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

        this.getModel().setValue(COMBO_DIM_SELECTOR,String.format(",%s,", StringUtils.join(defaultSelect,",")));

    }

    /**
     * Lists only metrics whose canshow is true. Those with canselect false are ticked and
     * disabled, recorded as the locked set, and become the initial grid rows; selectable metrics
     * start unticked. Example: famount with canselect false and fqty with canselect true give the
     * combo value ",famount," and one grid row.
     */
    private JSONArray initMetricSelect(JSONArray findicators) {
        //1、指标列表
        ComboEdit select = this.getControl(COMBO_METRIC_SELECTOR);
        List<ComboItem> items = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(',');
        ComboItem ci = null;
        List<String> defaultSelect = new ArrayList<>();
        JSONArray selectMetrics = new JSONArray();
        for (int i = 0; i < findicators.size(); i++) {
            JSONObject item = findicators.getJSONObject(i);
            String name = item.getString("name");
            String id = item.getString("id");

            // getBooleanValue treats a missing flag as false, so a metric without canshow is not
            // listed, and one without canselect is locked.
            boolean canshow = item.getBooleanValue("canshow");
            if (canshow) {
                boolean canselect = item.getBooleanValue("canselect");
                ci = new ComboItem();
                ci.setCaption(new LocaleString(name));
                ci.setValue(id);
                if (!canselect) {
                    defaultSelect.add(id);
                    selectMetrics.add(item);
                    ci.setDisable(true);
                }
                items.add(ci);
            }
        }
        select.setComboItems(items);

        this.getCache().put(DEFAULT_CANNOT_MODIFY_METRICS,defaultSelect);

        this.getModel().setValue(COMBO_METRIC_SELECTOR,String.format(",%s,",
                StringUtils.join(defaultSelect,",")));

        //2、动态展示指标
        this.dynamicShowMetricRow(selectMetrics);

        return selectMetrics;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        treeNodeEvent.getNodeId();

    }

    /**
     * Shows one material. It reads the material's cached JSON by tree view id, fills the header
     * fields and records the selection. It copies each metric's stored entry id onto the matching
     * grid row, fills the visible period cells of displayed metrics, and refreshes the chart with
     * sales and mark-analysis data. The cached fields used are entryids, indicator, id,
     * fpredimentypeCode and fpredimentypeCodeName.
     */
    private void materialNodeClick(String nodeId) {
        JSONObject data = this.getCache().getAsObject(nodeId);
        JSONObject entryids = data.getJSONObject("entryids");
        JSONObject indicator = data.getJSONObject("indicator");
        String materialId = data.getString("id");
        //初始化需求计划表头信息
        this.initRequireHead(data,materialId);
        String fpredimentypeCode = data.getString("fpredimentypeCode");
        String fpredimentypeCodeName = data.getString("fpredimentypeCodeName");


        this.getCache().put(CURRENT_SELECTED_NODE_TYPE,"material");
        this.getCache().put(CURRENT_SELECTED_NODE_ID,nodeId);
        data.get("fid");

        //将分录id赋值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        JSONObject showMetrics =  this.getCache().getAsObject(CURRENT_SHOW_METRICS);
        //分录列表赋值分录ID
        entryEntity.stream().forEach(new Consumer<DynamicObject>() {
            @Override
            public void accept(DynamicObject object) {
                String indicator = object.getString("indicator");
                //查询指标的entryid
                Object entryid = entryids.get(indicator);
                // Gives the grid row the id of the persisted entry for its metric, so save writes
                // back to that entry; a metric missing from entryids gets a null id.
                object.set("id",entryid);
            }
        });

        //重新填充的值不是用户编辑，清除联动类型
        this.getCache().remove("metric_cell_value_change_type");
        if ((indicator != null) && (!indicator.isEmpty())) {

            indicator.keySet().stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String metric) {
                    // Metrics present in the data but not displayed are skipped.
                    if (showMetrics.containsKey(metric)) {
                        JSONObject predata = indicator.getJSONObject(metric);
                        RequirePlanEntryBillPlugin.this.showPreData(predata,metric);
                    }
                }
            });

            // The chart mode comes from the cache; initCombo defaults it to fqty.
            JSONObject salePreData = getMaterialSalePredictAnaChatData(indicator,this.getActivePretype());

            //添加预测维度
            salePreData.put("fpredimentypeCodeName", fpredimentypeCodeName);

            //展示销售分析和标记分析
            JSONObject markData = this.loadMarkAnaData(fpredimentypeCode, indicator);
            markData.put("fpredimentypeCodeName", fpredimentypeCodeName);

            this.showSaleAnaAndMarkPredictChat(salePreData,markData);

        }
    }

    /**
     * Copies org, warehouse and customer from materialProp, and the material id, into the header
     * fields. When the model returns the material as a DynamicObject, it also shows the material's
     * base unit name in a label.
     */
    private void initRequireHead(JSONObject data,String materialId) {
        if (data != null) {
            JSONObject materialProp = data.getJSONObject("materialProp");
            if (materialProp != null) {
                this.getModel().setValue("orgid",materialProp.get("finvorgid"));
                this.getModel().setValue("warehouseid",materialProp.get("fwarehouseid"));
                //获取客户
                this.getModel().setValue("custid",materialProp.get("fcustid"));
            }
            this.getModel().setValue("materialid",materialId);
        }

        Object obj = this.getModel().getValue("materialid");

        if (obj instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) obj;
            // Reads the base unit's name through a dotted property path on the material reference.
            String baseunit = dy.getString("baseunit.name");
            Label labelBaseunit = (Label) this.getControl(CONTROL_LABEL_BASE_UNIT);
            labelBaseunit.setText(String.format("基本单位：%s",baseunit));
            Label control = this.getControl(CONTROL_LABEL_COUNT_UNIT);
        }
    }

    private String getActivePretype() {
        return this.getCache().get(CHAT_SHOW_PRE_TYPE_ACTIVE);
    }

    /**
     * 取上期的均价
     * @param indicator
     * @return
     */
    private BigDecimal getLastHistoryAvgPrice(JSONObject indicator) {

        if (indicator.containsKey("favgprice")) {
            JSONObject data = indicator.getJSONObject("favgprice");
            if (data.containsKey("value_1")) {
                BigDecimal bd = data.getBigDecimal("value_1");
                return bd;
            }
        }

        return new BigDecimal(0);
    }

    /**
     * Builds the chart's period labels: the hCount newest history labels, oldest first, then the
     * first fCount forecast labels. Example: history labels H1..H5 with hCount 2 and fCount 2 give
     * [H4, H5, F1, F2].
     */
    private List<String> combinPeriod(JSONObject config,int fCount,int hCount) {
        JSONArray fhistoryperiods = config.getJSONArray("fhistoryperiods");
        JSONArray fpreperiods = config.getJSONArray("fpreperiods");

        List<String> list = new LinkedList<>();

        int hisCount = fhistoryperiods.size();

        for (int i = hCount;i > 0;--i) {
            list.add(fhistoryperiods.getString(hisCount-i));
        }

        for (int i = 0; i < fCount; i++) {
            list.add(fpreperiods.getString(i));
        }
        return list;
    }

    /**
     * Produces {id, name, valueList} for the chart, with values in the same order as combinPeriod.
     * History keys are walked from the last in showHList back to value_1, i.e. oldest to newest,
     * then forecast keys follow in order. A missing key gives a null entry.
     */
    private JSONObject genQtyMetricData(JSONObject predata,String metricId,String metricName,List<String> showFList,List<String> showHList) {
        JSONObject metricData = new JSONObject();
        metricData.put("id",metricId);
        List<BigDecimal> valueList = new LinkedList<>();
        //历史期数据
        for (int i = showHList.size()-1;i >= 0;--i) {
            valueList.add(predata.getBigDecimal(showHList.get(i)));
        }
        //预测期数据
        for (String f:showFList) {
            valueList.add(predata.getBigDecimal(f));
        }

        metricData.put("valueList",valueList);
        metricData.put("name",metricName);

        return metricData;
    }

    /**
     * 物料相关指标，数量还原为金额
     * @param predata
     * @param metricId
     * @param showFList
     * @param showHList
     * @return
     */
    private JSONObject genMaterialAmountMetricData(JSONObject avgPrices,JSONObject predata,String metricId,String metricName,List<String> showFList, List<String> showHList, boolean metricCanMultiply) {
        JSONObject metricData = new JSONObject();
        metricData.put("id",metricId);
        List<BigDecimal> valueList = new LinkedList<>();
        //历史期数据
        for (int i = showHList.size()-1;i >= 0;--i) {

            BigDecimal value = predata.getBigDecimal(showHList.get(i));
            if (metricCanMultiply) {
               if (avgPrices != null) {
                   BigDecimal price = avgPrices.getBigDecimal(showHList.get(i));
                   if (price == null) {
                       valueList.add(value);
                   } else {
                       valueList.add(price.multiply(value));
                   }
               } else {
                   valueList.add(value);
               }
            } else {
               valueList.add(value);
            }
        }

        //预测期数据
        for (String f:showFList) {
            BigDecimal value = predata.getBigDecimal(f);
            if (metricCanMultiply) {
                if (avgPrices != null) {
                    BigDecimal price = avgPrices.getBigDecimal(f);
                    if (price == null) {
                        valueList.add(value);
                    } else {
                        valueList.add(price.multiply(value));
                    }
                } else {
                    valueList.add(value);
                }
            } else {
                valueList.add(value);
            }
        }

        metricData.put("valueList",valueList);
        metricData.put("name",metricName);
        return metricData;
    }

    /**
     * Same layout with no conversion; used for dimension sums, whose amounts were already
     * converted by algPreAmountData.
     */
    private JSONObject genAmountMetricData(JSONObject predata,String metricId,String metricName,List<String> showFList, List<String> showHList) {
        JSONObject metricData = new JSONObject();
        metricData.put("id",metricId);
        List<BigDecimal> valueList = new LinkedList<>();
        //历史期数据
        for (int i = showHList.size()-1;i >= 0;--i) {

            BigDecimal value = predata.getBigDecimal(showHList.get(i));
            valueList.add(value);
        }

        //预测期数据
        for (String f:showFList) {
            BigDecimal value = predata.getBigDecimal(f);
            valueList.add(value);
        }

        metricData.put("valueList",valueList);
        metricData.put("name",metricName);
        return metricData;
    }

    /**
     * Dispatches on the id prefix. For a material it records the selection, enables save only for
     * status A, sets cell editability in three steps and shows the material. For a customer,
     * warehouse or org it records the selection, locks the cells and shows the sums. The root id
     * dim matches no prefix and is ignored.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        Object obj = evt.getNodeId();
        String nodeId = (String)obj;
        if(nodeId.startsWith(TREE_NODE_PREFIX_MATERIAL)){
            // 设置当前选中和双击的节点，主要是为了折叠和展开
            this.getCache().put(CURRENT_SELECTED_NODE_TYPE,"material");
            this.getCache().put(CURRENT_SELECTED_NODE_ID,nodeId);
            IDataModel model = this.getModel();
            // The status is read from the form model here; setFeaMetricColDisable uses the cached
            // copy instead.
            String billstatus = (String) model.getValue("billstatus");
            if (!StringUtils.equalsIgnoreCase(billstatus,"A")) {
                //处于不可编辑状态
                this.setColEditable(false);
                IFormView view = this.getView();
                view.setEnable(false,KEY_BAR_SAVE);
                this.setFeaMetricColDisable();
                this.setAllHisMetricColDisable();
                this.materialNodeClick(nodeId);
            } else {

                IFormView view = this.getView();
                view.setEnable(true,KEY_BAR_SAVE);

                //处于可编辑状态
                this.setColEditable(true);
                this.setAllHisMetricColDisable();
                this.setFeaMetricColDisable();
                this.materialNodeClick(nodeId);
            }

        } else if (nodeId.startsWith(TREE_NODE_PREFIX_CUSTOMER)) {
            // 设置当前选中和双击的节点，主要是为了折叠和展开
            this.getCache().put(CURRENT_SELECTED_NODE_TYPE,"customer");
            this.getCache().put(CURRENT_SELECTED_NODE_ID,nodeId);
            //处于不可编辑状态
            this.setColEditable(false);
            this.dimNodeClick(nodeId,"customer");
        } else if (nodeId.startsWith(TREE_NODE_PREFIX_WAREHOUSE)) {
            // 设置当前选中和双击的节点，主要是为了折叠和展开
            this.getCache().put(CURRENT_SELECTED_NODE_TYPE,"warehouse");
            this.getCache().put(CURRENT_SELECTED_NODE_ID,nodeId);
            //处于不可编辑状态
            this.setColEditable(false);
            this.dimNodeClick(nodeId,"warehouse");
        } else if (nodeId.startsWith(TREE_NODE_PREFIX_INVORG)) {
            // 设置当前选中和双击的节点，主要是为了折叠和展开
            this.getCache().put(CURRENT_SELECTED_NODE_TYPE,"invorg");
            this.getCache().put(CURRENT_SELECTED_NODE_ID,nodeId);
            //处于不可编辑状态
            this.setColEditable(false);
            this.dimNodeClick(nodeId,"invorg");
        }

    }

    /**
     * Shows the aggregate of all materials under a dimension node. The type and underscore are cut
     * from nodeId to get the raw id, e.g. warehouse_5 gives 5. Save is disabled because sums
     * cannot be edited. Two sets of sums are built: alldata holds quantities, and allAmountData
     * holds each value multiplied by that material's average price for the period. Both are cached
     * per node for listboxClick, and the chart is drawn in the active mode.
     */
    private void dimNodeClick(String nodeId,String nodeType) {

        IFormView view = this.getView();
        //客户 仓库  组织
        view.setEnable(false,KEY_BAR_SAVE);

        if (tree != null) {
            String _nodeId = nodeId.substring(nodeType.length()+1);
            List<RequirePlanBase> allMaterialNodes = this.findMaterialNodes(tree.getChildren(),_nodeId,nodeType);;
            if ((allMaterialNodes != null) && (!allMaterialNodes.isEmpty())) {

                JSONArray indicators = this.getCache().getAsArray("findicators");

                // A canadd flag in the config wins; when it is absent, the default comes from
                // membership in REQUIRE_DEFAULT_CANADD_METRICS.
                Map<String,Boolean> sumFlag = new HashMap<>(indicators.size());
                for (int i = 0;i < indicators.size();i++) {
                    JSONObject item = indicators.getJSONObject(i);
                    String id = item.getString("id");
                    String name= item.getString("name");
                    Boolean canadd = item.getBoolean("canadd");
                    if (canadd == null) {
                        if (RequirePlanConstants.REQUIRE_DEFAULT_CANADD_METRICS.contains(id)) {
                             canadd = true;
                        } else {
                            canadd = false;
                        }
                    }
                    sumFlag.put(id,canadd);
                }

                JSONObject showMetrics =  this.getCache().getAsObject(CURRENT_SHOW_METRICS);
                //for amount data
                JSONObject alldata = new JSONObject();
                JSONObject allAmountData = new JSONObject();

                String activePreType = this.getActivePretype();

                allMaterialNodes.stream().forEach(new Consumer<RequirePlanBase>() {
                    @Override
                    public void accept(RequirePlanBase requirePlanBase) {

                        String type = requirePlanBase.getNodeType();
                        if (StringUtils.equalsIgnoreCase(type,"material")) {

                            RequirePlanMaterial material = (RequirePlanMaterial) requirePlanBase;
                            String materialId = material.getNodeId();
                            // Reads the material_<id> entries written by resetDimShowTree or
                            // refreshTreeNodeMaterialData.
                            JSONObject data = RequirePlanEntryBillPlugin.this.getCache().getAsObject(String.format("%s_%s",type,materialId));
                            JSONObject indicator = data.getJSONObject("indicator");

                            // This material's per-period average prices. When it has no favgprice
                            // metric this is null, and its quantities are added unconverted.
                            JSONObject avgPrices = indicator.getJSONObject("favgprice");
                            //各指标汇总
                            showMetrics.keySet().stream().forEach(new Consumer<String>() {
                                @Override
                                public void accept(String metric) {

                                    JSONObject predata = indicator.getJSONObject(metric);
                                    // Unboxing expects every displayed metric to appear in
                                    // findicators, because sumFlag has no other entries.
                                    boolean cadd = sumFlag.get(metric);
                                    if (cadd) {
                                        if (alldata.containsKey(metric)) {
                                            JSONObject mdata = alldata.getJSONObject(metric);
                                            JSONObject amountData = allAmountData.getJSONObject(metric);
                                            if (predata != null) {
                                                // Example: two materials with value1 of 10 and 20 at
                                                // prices 2 and 3 give a quantity sum of 30 and an
                                                // amount sum of 10×2 + 20×3 = 80.
                                                algPreAmountData(amountData,predata,avgPrices);
                                                algPreData(mdata, predata);
                                            }
                                        } else {
                                            JSONObject mdata = new JSONObject();
                                            JSONObject amountData = new JSONObject();
                                            alldata.put(metric, mdata);
                                            allAmountData.put(metric, amountData);
                                            if (predata != null) {
                                                //预测期和历史期放到一起，兼容多维度汇总
                                                algPreAmountData(amountData,predata,avgPrices);
                                                algPreData(mdata, predata);
                                            }
                                        }
                                    } else {
                                        // A non-summable metric keeps only the last material's
                                        // data; the loop further down then clears its grid row.
                                        alldata.put(metric,predata);
                                        allAmountData.put(metric,predata);
                                    }
                                }
                            });
                        }
                    }
                });

                //修改选中的类型，变换指标重新加载使用
                this.getCache().remove("metric_cell_value_change_type");
                alldata.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String metric) {
                        JSONObject data = alldata.getJSONObject(metric);
                        if (data != null) {
                            RequirePlanEntryBillPlugin.this.showPreData(data,metric);
                        }
                    }
                });

                // Runs after the previous loop, so the rows of non-summable metrics end up empty
                // in the grid.
                showMetrics.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String metric) {
                        boolean cadd = sumFlag.get(metric);
                        if (!cadd) {
                            RequirePlanEntryBillPlugin.this.showPreData(new JSONObject(),metric);
                        }
                    }
                });

                // Keys are the prefix plus the tree view id with no separator, e.g.
                // dim_sum_data_qtyinvorg_12.
                this.getCache().put(String.format("%s%s",DIM_SUM_DATA_NODE_PRE_AMOUNT,nodeId),JSONObject.toJSONString(allAmountData));
                this.getCache().put(String.format("%s%s",DIM_SUM_DATA_NODE_PRE_QTY,nodeId),JSONObject.toJSONString(alldata));

                // Mark analysis is not computed for dimension nodes; an empty object with an empty
                // dimension name is sent in its place.
                if (StringUtils.equals(activePreType,CHAT_SHOW_METRIC_AMOUNT)) {
                    JSONObject salePreData = getDimSalePredictAnaChatData(allAmountData,this.getActivePretype());
                    JSONObject markData = new JSONObject();

                    //添加预测维度
                    salePreData.put("fpredimentypeCodeName", "");
                    markData.put("fpredimentypeCodeName", "");
                    this.showSaleAnaAndMarkPredictChat(salePreData,markData);
                } else if (StringUtils.equals(activePreType,CHAT_SHOW_METRIC_QTY)) {
                    JSONObject salePreData = getDimSalePredictAnaChatData(alldata,this.getActivePretype());
                    JSONObject markData = new JSONObject();

                    //添加预测维度
                    salePreData.put("fpredimentypeCodeName", "");
                    markData.put("fpredimentypeCodeName", "");
                    this.showSaleAnaAndMarkPredictChat(salePreData,markData);
                }

            }

        }

    }

    /**
     * Asks the require-plan service for mark analysis over the span from the first history label
     * to the last forecast label, passing the part of each label before "~" (a label "A~B" gives
     * "A"). With errcode 0 in amount mode, every tag value is multiplied by the newest history
     * average price. A null response becomes an empty object.
     */
    private JSONObject loadMarkAnaData(String fpredimentypeCode, JSONObject indicator) {
        JSONObject config = this.getCache().getAsObject("config_tag");
        String fpretimetype = config.getString("fpretimetype");
        List<String> hisPeriods = getHisPeriods(config);
        List<String> feaPeriods = getFeaPeriods(config);
        String startDateRange = hisPeriods.get(0);
        // The last forecast label supplies the end of the range.
        String endDateRange = feaPeriods.get(feaPeriods.size() - 1);
        String[] startDates = startDateRange.split("~");
        String[] endDates = endDateRange.split("~");
        JSONObject data = requirePlanService.loadMarkAnaData(fpredimentypeCode, fpretimetype, startDates[0], endDates[0]);
        if (data != null) {
            int errcode = data.getIntValue("errcode");
            if (errcode == 0) {
                String pretype = this.getActivePretype();
                if (!StringUtils.equalsIgnoreCase(pretype, CHAT_SHOW_METRIC_QTY) && StringUtils.equalsIgnoreCase(pretype, CHAT_SHOW_METRIC_AMOUNT)) {
                    data.put("fprevaluetype", CHAT_SHOW_METRIC_AMOUNT);
                    BigDecimal avgPrice = getLastHistoryAvgPrice(indicator);
                    JSONArray values = data.getJSONArray("values");
                    if ((values != null) && (!values.isEmpty())) {
                        //乘行均价
                        for (int i = 0; i < values.size(); i++) {
                            JSONObject value = values.getJSONObject(i);
                            JSONArray tags = value.getJSONArray("tags");
                            for (int j = 0; j < tags.size(); j++) {
                                JSONObject tag = tags.getJSONObject(j);
                                BigDecimal tagValue = tag.getBigDecimal("value");
                                tag.put("value", tagValue.multiply(avgPrice));
                            }
                        }
                    }
                }
            }
        } else {
            data = new JSONObject();
        }
        return data;
    }

    /**
     * Adds predata's value for every visible history and forecast column into sum, creating the
     * key on first use. Only visible columns are summed, so a change in the period combos needs a
     * fresh dimNodeClick, which handlePeriodSelectChange performs.
     */
    private void algPreData(JSONObject sum,JSONObject predata) {
        List<String> hisList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        List<String> feaList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);

        for (String his:hisList) {
            BigDecimal bd = predata.getBigDecimal(his);
            if (!sum.containsKey(his)) {
                sum.put(his,bd);
            } else {
                BigDecimal temp = sum.getBigDecimal(his);
                sum.put(his,temp.add(bd));
            }
        }

        for (String his:feaList) {
            BigDecimal bd = predata.getBigDecimal(his);
            if (!sum.containsKey(his)) {
                sum.put(his,bd);
            } else {
                BigDecimal temp = sum.getBigDecimal(his);
                sum.put(his,temp.add(bd));
            }
        }
    }

    /**
     *
     * @param sum
     * @param predata //数量值
     * @param avgPrices //均价对象
     */
    private void algPreAmountData(JSONObject sum,JSONObject predata,JSONObject avgPrices) {
        List<String> hisList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        List<String> feaList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);

        for (String his:hisList) {
            BigDecimal bd = predata.getBigDecimal(his);
            if (!sum.containsKey(his)) {
                if (avgPrices != null) {
                    BigDecimal price = avgPrices.getBigDecimal(his);
                    if (price == null) {
                        sum.put(his,bd);
                    } else {
                        sum.put(his,bd.multiply(price));
                    }
                } else {
                    sum.put(his,bd);
                }
            } else {
                BigDecimal temp = sum.getBigDecimal(his);
                if (avgPrices != null) {
                    BigDecimal price = avgPrices.getBigDecimal(his);
                    if (price == null) {
                        sum.put(his,temp.add(bd));
                    } else {
                        sum.put(his,temp.add(bd.multiply(price)));
                    }
                } else {
                    sum.put(his,temp.add(bd));
                }
            }
        }

        for (String fea:feaList) {
            BigDecimal bd = predata.getBigDecimal(fea);
            if (!sum.containsKey(fea)) {
                if (avgPrices != null) {
                    BigDecimal price = avgPrices.getBigDecimal(fea);
                    if (price == null) {
                        sum.put(fea,bd);
                    } else {
                        sum.put(fea,bd.multiply(price));
                    }
                } else {
                    sum.put(fea,bd);
                }
            } else {
                BigDecimal temp = sum.getBigDecimal(fea);
                if (avgPrices != null) {
                    BigDecimal price = avgPrices.getBigDecimal(fea);
                    if (price == null) {
                        sum.put(fea,temp.add(bd));
                    } else {
                        sum.put(fea,temp.add(bd.multiply(price)));
                    }
                } else {
                    sum.put(fea,temp.add(bd));
                }
            }
        }
    }

    /**
     * Writes predata's visible history and forecast values into the metric's grid row. Keys
     * missing from predata become null, so passing an empty object clears the row. The metric must
     * have a cached row index, or parseInt fails.
     */
    private void showPreData(JSONObject predata,String metric) {
        List<String> hisCols = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        List<String> feaCols = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);

        String index = this.getCache().get(String.format("%s%s",CURRENT_METRIC_ROW_INDEX,metric));

        for(String his:hisCols) {
            this.getModel().setValue(his,predata.getBigDecimal(his),Integer.parseInt(index));
        }
        for(String fea:feaCols) {
            this.getModel().setValue(fea,predata.getBigDecimal(fea),Integer.parseInt(index));
        }
    }


    /**
     * Maps a tree view id back to its RequirePlanTree node by removing the type_ prefix and
     * searching with findParentNode.
     */
    private RequirePlanBase findCurrentNode(String nodeId,String nodeType) {
        List<RequirePlanBase> nodes = tree.getChildren();
        String _nodeId = nodeId.substring(nodeType.length()+1);
        RequirePlanBase currentNode = this.findParentNode(nodes,_nodeId,nodeType);
       return currentNode;
    }

    /**
     * Expands the node, then recursively every descendant that has children; childless nodes such
     * as materials are not expanded themselves.
     */
    private void expandNode(TreeView treeView,RequirePlanBase currentNode,boolean expandChildren) {
        if (currentNode != null) {
            treeView.expand(String.format("%s_%s",currentNode.getNodeType(),currentNode.getNodeId()));
            if (expandChildren) {
                List<RequirePlanBase> childrens = currentNode.getChildren();
                for (RequirePlanBase child:childrens) {
                    if (!child.getChildren().isEmpty()) {
                        this.expandNode(treeView,child,true);
                    }
                }
            }
        }

    }
    /**
     * Mirror of expandNode: collapses the node and, recursively, each descendant that has
     * children.
     */
    private void collapseNode(TreeView treeView,RequirePlanBase currentNode,boolean collapseChildren) {
        if (currentNode != null) {
            treeView.collapse(String.format("%s_%s",currentNode.getNodeType(),currentNode.getNodeId()));
            if (collapseChildren) {
                List<RequirePlanBase> childrens = currentNode.getChildren();
                for (RequirePlanBase child:childrens) {
                    if (!child.getChildren().isEmpty()) {
                        this.collapseNode(treeView,child,true);
                    }
                }
            }
        }
    }

    /**
     * Only the save button is checked, against a fixed permission item on ids_requireplan_entry in
     * the ids app for the current user; every other key passes.
     */
    private boolean hasPermission(String btnKey) {
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        String appId =  AppMetadataCache.getAppInfo("ids").getAppId();
        if ("bar_save".equals(btnKey)) {
            return PermUtils.hasPermission(currentUserId, appId, "ids_requireplan_entry", "QXX0003");
        }
        // 其他按钮 无需权限控制
        return true;
    }

    /**
     * Toolbar dispatcher. Save first checks the permission and that the stored plan is still in
     * status A, then saves under a loading mask. Each status action re-checks the stored status
     * itself, and refreshBtnStatus then resyncs buttons and cells from the model's status.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();

       if (StringUtils.equalsIgnoreCase(key, KEY_BAR_SAVE)) {
           if (!hasPermission("bar_save")) {
               return;
           }
           //判断单据是否为暂存状态，为暂存状态才能修改
           boolean canEdit = this.canEdit();
           if (!canEdit) {
               this.getView().showErrorNotification("单据非暂存状态不能修改!");
               return;
           }
           // The loading mask has a 5000 timeout, and hideLoading is called as soon as save
           // returns.
           getView().showLoading(null,5000);
           this.save();
           getView().hideLoading();
       } else if (StringUtils.equalsIgnoreCase(key, KEY_BAR_SUBMIT)) {
           this.submit();
           this.refreshBtnStatus();
       } else if (StringUtils.equalsIgnoreCase(key, KEY_BAR_UNSUBMIT)) {
           this.unsubmit();
           this.refreshBtnStatus();
       } else if (StringUtils.equalsIgnoreCase(key, KEY_BAR_AUDIT)) {
           this.audit();
           this.refreshBtnStatus();
       } else if (StringUtils.equalsIgnoreCase(key, KEY_BAR_UNAUDIT)) {
           this.unaudit();
           this.refreshBtnStatus();
       }
    }

    /**
     * The expand and collapse labels act on the selected non-material node and all of its
     * descendants. With no selection, or with a material selected, they do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        RequestContext requestContext = RequestContext.get();

        Control ctl = (Control) evt.getSource();

        String key = ctl.getKey();

        if (StringUtils.equalsIgnoreCase(key,CONTROL_LABEL_EXPAND)) {
            TreeView treeView = (TreeView)this.getView().getControl(TREE_CONTROL_KEY);
            String currentNodeType = this.getCache().get("current_select_node_type_");
            String currentNodeId = this.getCache().get("current_select_node_id_");
            if (StringUtils.isEmpty(currentNodeType)) {
                return;
            }

            if (StringUtils.equalsIgnoreCase(currentNodeType,"material")) {
                return;
            } else {
                this.expandNode(treeView,findCurrentNode(currentNodeId,currentNodeType),true);
            }
            return;
        } else if (StringUtils.equalsIgnoreCase(key,CONTROL_LABEL_COLLAPSE)) {
            TreeView treeView = (TreeView)this.getView().getControl(TREE_CONTROL_KEY);
            String currentNodeType = this.getCache().get("current_select_node_type_");
            String currentNodeId = this.getCache().get("current_select_node_id_");
            if (StringUtils.isEmpty(currentNodeType)) {
                return;
            }

            if (StringUtils.equalsIgnoreCase(currentNodeType,"material")) {
                return;
            } else {
                this.collapseNode(treeView,findCurrentNode(currentNodeId,currentNodeType),true);
            }
            return;
        }

    }

    /**
     * 提交操作
     *
     */
    private void submit() {

        IDataModel model = this.getModel();

        Object requireId = model.getValue("requireplanid");

        DynamicObject object = BusinessDataServiceHelper.loadSingle(requireId,"ids_requireplan");

        if (object != null) {
            String billstatus = object.getString("billstatus");
            if (!StringUtils.equalsIgnoreCase(billstatus,"A")) {
                this.getView().showTipNotification("单据状态必须为暂存才能提交。",3000);
                return;
            }

            long userId = UserServiceHelper.getCurrentUserId();

            object.set("billstatus","B"); //提交

            object.set("modifier",userId);

            object.set("modifytime",new Date());

            // Saves through the platform's save operation on the single loaded record with default
            // options.
            SaveServiceHelper.saveOperate("ids_requireplan",new DynamicObject[]{object}, OperateOption.create());

            model.setValue("billstatus","B");

            this.getCache().put("billsatus_cache","B");

            this.getView().showSuccessNotification("提交成功",3000);
        }

    }

    /**
     *
     * 撤销
     */

    private void unsubmit() {
        IDataModel model = this.getModel();

        Object requireId = model.getValue("requireplanid");

        DynamicObject object = BusinessDataServiceHelper.loadSingle(requireId,"ids_requireplan");
        if (object != null) {
            String billstatus = object.getString("billstatus");
            if (!StringUtils.equalsIgnoreCase(billstatus,"B")) {
                this.getView().showTipNotification("单据状态必须为已提交才能撤销。",3000);
                return;
            }
            object.set("billstatus","A"); //暂存
            object.set("modifytime",new Date());
            SaveServiceHelper.saveOperate("ids_requireplan",new DynamicObject[]{object}, OperateOption.create());
            model.setValue("billstatus","A");

            this.getCache().put("billsatus_cache","A");

            this.getView().showSuccessNotification("撤销成功",3000);
        }

    }

    /**
     * Moves the stored record from B to C, stamping the auditor, the audit date and the modify
     * time.
     */
    private void audit() {
        IDataModel model = this.getModel();

        Object requireId = model.getValue("requireplanid");

        DynamicObject object = BusinessDataServiceHelper.loadSingle(requireId,"ids_requireplan");
        if (object != null) {
            String billstatus = object.getString("billstatus");
            if (!StringUtils.equalsIgnoreCase(billstatus,"B")) {
                this.getView().showTipNotification("单据状态必须为已提交才能审核。",3000);
                return;
            }

            object.set("billstatus","C");
            long userId = UserServiceHelper.getCurrentUserId();
            object.set("modifytime",new Date());
            object.set("auditor",userId);
            object.set("auditdate",new Date());
            SaveServiceHelper.saveOperate("ids_requireplan",new DynamicObject[]{object}, OperateOption.create());

            model.setValue("billstatus","C");

            this.getCache().put("billsatus_cache","C");

            this.getView().showSuccessNotification("审核成功",3000);
        }

    }

    /**
     * Moves the stored record from C back to A. Like audit, it also stamps the auditor and audit
     * date with the current user and time.
     */
    private void unaudit() {
        IDataModel model = this.getModel();

        Object requireId = model.getValue("requireplanid");

        DynamicObject object = BusinessDataServiceHelper.loadSingle(requireId,"ids_requireplan");
        if (object != null) {
            String billstatus = object.getString("billstatus");
            if (!StringUtils.equalsIgnoreCase(billstatus,"C")) {
                this.getView().showTipNotification("单据状态必须为已审核才能反审核。",3000);
                return;
            }

            object.set("billstatus","A");

            long userId = UserServiceHelper.getCurrentUserId();

            object.set("modifytime",new Date());

            object.set("auditor",userId);

            object.set("auditdate",new Date());

            SaveServiceHelper.saveOperate("ids_requireplan",new DynamicObject[]{object}, OperateOption.create());

            model.setValue("billstatus","A");

            this.getCache().put("billsatus_cache","A");
            this.getView().showSuccessNotification("反审核成功",3000);
        }
    }

    private void updateRequirePlanEntryStatus(String status) {
        IDataModel model = this.getModel();
        Object requireid = model.getValue("requireplanid");
        DynamicObject[] entries = BusinessDataServiceHelper.load("ids_requireplan_entry"
                ,"id,billno,billstaus,requireplanid",new QFilter[]{new QFilter("requireplanid","=",requireid)});

        if ((entries != null) && (entries.length > 0)) {
            Arrays.stream(entries).forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject object) {
                    object.set("billstatus",status);
                }
            });
            SaveServiceHelper.update(entries);
        }
    }

    /**
     * True only when the stored plan has status A. It is also true when there is no plan id or no
     * record, leaving the decision to save.
     */
    private boolean canEdit() {
        IDataModel model = this.getModel();
        Object requireId = model.getValue("requireplanid");
        if (requireId != null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(requireId,"ids_requireplan");
            if (object != null) {
                String billstatus  = object.getString("billstatus");
                if (StringUtils.equals(billstatus,"A")) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Writes every metric grid row with SaveServiceHelper.update, relying on the entry ids set by
     * materialNodeClick. If the plan is still in status A, it then stamps the modifier and time on
     * the plan. Finally it reloads the export grid. itemClick has already checked status A through
     * canEdit before this runs.
     */
    private void save() {

        IDataModel model = this.getModel();
        // Expects a material to be selected, because materialid is set only by initRequireHead.
        DynamicObject material = (DynamicObject) model.getValue("materialid");
        Object materialId = material.getPkValue();
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        EntryData data = entryGrid.getEntryData();
        DynamicObject []entries = data.getDataEntitys();
        SaveServiceHelper.update(entries);
        Object requireId = model.getValue("requireplanid");

        DynamicObject object = BusinessDataServiceHelper.loadSingle(requireId,"ids_requireplan");
        if (object != null) {
            String billstatus = object.getString("billstatus");
            if (!StringUtils.equalsIgnoreCase(billstatus,"A")) {
                this.getView().showErrorNotification("单据状态必须为暂存才能修改。");
                return;
            }

            long userId = UserServiceHelper.getCurrentUserId();

            object.set("modifier",userId);
            object.set("modifytime",new Date());

            SaveServiceHelper.saveOperate("ids_requireplan",new DynamicObject[]{object}, OperateOption.create());

            this.getView().showSuccessNotification("保存成功",3000);
        }

        //重新加载导出数据
        this.loadingExportRequirePlanData((long)requireId);
    }

    private void refreshData(long requireId, Object materialId) {

        String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);
        String currentNodeId = this.getCache().get(CURRENT_SELECTED_NODE_ID);

        //当前处于物料节点
        if (!StringUtils.equalsIgnoreCase(currentNodeType,"material")) {
            return;
        }

        Map<String,Object> params = new HashMap<>();
        params.put("materialid",materialId);

        List<String> dims = this.getCache().getAsList("fpredimentype", String.class);
        JSONObject data = requirePlanService.loadingRequireData(requireId,dims,params);

        if (data == null) {
            return;
        }
        JSONObject preDataJo = data.getJSONObject("data");
        if (preDataJo == null) {
            return;
        }

        preDataJo.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String _materialId) {

                JSONObject materialData = preDataJo.getJSONObject(_materialId);

                String cacheNodeId = String.format("%s_%s","material",_materialId);

                //当前处于选中节点，需要刷新节点数据，刷新节点对应的分录数据
                if (StringUtils.equalsIgnoreCase(cacheNodeId,currentNodeId)) {
                    JSONObject nodeDataJo = (JSONObject) RequirePlanEntryBillPlugin.this.getCache().getAsObject(cacheNodeId);
                    RequirePlanEntryBillPlugin.this.getCache().put(cacheNodeId,JSONObject.toJSONString(materialData));
                    //刷新物料节点在导出列表中对应的行
                    String row = RequirePlanEntryBillPlugin.this.getCache().get(String.format("%s_%s","row_material_index",cacheNodeId));
                    if (!StringUtils.isEmpty(row)) {
                        int rowindex = Integer.parseInt(row);
                        RequirePlanEntryBillPlugin.this.updateExportMaterialData(materialData,rowindex);
                    }
                }
            }
        });
    }

    private void updateExportMaterialData(JSONObject materialData,int rowindex) {
        JSONObject indicators = materialData.getJSONObject("indicator");

        JSONObject materialRowData = new JSONObject();

        materialRowData.put("export_invorg",materialData.getString("orgName"));
        materialRowData.put("export_warehouse",materialData.getString("warehouseName"));
        materialRowData.put("export_material_name",materialData.getString("name"));
        materialRowData.put("export_material_number",materialData.getString("number"));
        materialRowData.put("export_customer",materialData.getString("customerName"));

        Set<String> metrics = new HashSet<>();
        indicators.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String metric) {
                metrics.add(metric);
                JSONObject metricData = indicators.getJSONObject(metric);
                RequirePlanEntryBillPlugin.this.genExportMaterialRowData(materialRowData,metricData,metric);
            }
        });
        List<String> preExportMetrics = RequirePlanConstants.PRE_EXPORT_METRICS;
        Set<String> showMetrics = new HashSet<>();
        for (String metric:metrics) {
            if (preExportMetrics.contains(metric)) {
                showMetrics.add(metric);
            }
        }
        this.refreshExportMaterialMetricRow(materialRowData,showMetrics,rowindex);
    }

    private void refreshExportMaterialMetricRow(JSONObject materialRowData,Set<String> metrics, int rowindex) {
        int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
        //预测期
        int pretntype = Integer.parseInt(this.getCache().get("ftntype"));
        List<String> showFList = new ArrayList<>();
        List<String> showHisList = new ArrayList<>();
        for (String metric:metrics) {
            for (int i = 0; i < pretntype;++i) {
                showFList.add(String.format("%s%s_%s","fea_",metric,i+1));
            }

            for (int i = fhistorytntype;i > 0;--i) {
                showHisList.add(String.format("%s%s_%s","his_",metric,i));
            }
        }

        String export_invorg = materialRowData.getString("export_invorg");
        String export_warehouse = materialRowData.getString("export_warehouse");
        String export_material_name = materialRowData.getString("export_material_name");
        String export_material_number = materialRowData.getString("export_material_number");
        String export_customer = materialRowData.getString("export_customer");

        this.getModel().setValue("export_invorg",export_invorg,rowindex);
        this.getModel().setValue("export_warehouse",export_warehouse,rowindex);
        this.getModel().setValue("export_material_name",export_material_name,rowindex);
        this.getModel().setValue("export_material_number",export_material_number,rowindex);
        this.getModel().setValue("export_customer",export_customer,rowindex);

        for (String his:showHisList) {
            this.getModel().setValue(his,materialRowData.getBigDecimal(String.format("%s",his)),rowindex);
        }
        for (String fea:showFList) {
            this.getModel().setValue(fea,materialRowData.getBigDecimal(String.format("%s",fea)),rowindex);
        }

    }

    /**
     * Switches the chart mode and redraws. For a material it recomputes from the cached material
     * data and reloads mark analysis. For a dimension node it reuses the sums that dimNodeClick
     * cached for that node in the chosen mode, and sends no mark analysis.
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {

        String itemId = listboxEvent.getItemId();

        this.getCache().put(CHAT_SHOW_PRE_TYPE_ACTIVE,itemId);
        String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);
        String currentNodeId = this.getCache().get(CURRENT_SELECTED_NODE_ID);
        if (StringUtils.equalsIgnoreCase(currentNodeType,"material")) {

            JSONObject data = this.getCache().getAsObject(currentNodeId);
            JSONObject indicator = data.getJSONObject("indicator");

            //展示销售分析和标记分析
            JSONObject salePreData = getMaterialSalePredictAnaChatData(indicator,itemId);
            String fpredimentypeCode = data.getString("fpredimentypeCode");
            String fpredimentypeCodeName = data.getString("fpredimentypeCodeName");
            JSONObject markData = this.loadMarkAnaData(fpredimentypeCode, indicator);

            //添加预测维度
            salePreData.put("fpredimentypeCodeName", fpredimentypeCodeName);
            markData.put("fpredimentypeCodeName", fpredimentypeCodeName);
            this.showSaleAnaAndMarkPredictChat(salePreData,markData);

        } else {
            if (StringUtils.equals(itemId,CHAT_SHOW_METRIC_AMOUNT)) {
                JSONObject dimdata = this.getCache().getAsObject(String.format("%s%s",DIM_SUM_DATA_NODE_PRE_AMOUNT,currentNodeId));
                JSONObject salePreData = getDimSalePredictAnaChatData(dimdata,itemId);
                JSONObject markData = new JSONObject();

                //添加预测维度
                salePreData.put("fpredimentypeCodeName", "");
                markData.put("fpredimentypeCodeName", "");
                this.showSaleAnaAndMarkPredictChat(salePreData,markData);
            } else if (StringUtils.equals(itemId,CHAT_SHOW_METRIC_QTY)) {
                JSONObject dimdata = this.getCache().getAsObject(String.format("%s%s",DIM_SUM_DATA_NODE_PRE_QTY,currentNodeId));
                JSONObject salePreData = getDimSalePredictAnaChatData(dimdata,itemId);
                JSONObject markData = new JSONObject();

                //添加预测维度
                salePreData.put("fpredimentypeCodeName", "");
                markData.put("fpredimentypeCodeName", "");
                this.showSaleAnaAndMarkPredictChat(salePreData,markData);
            }
        }

    }

    /**
     * Finds materials whose number or name contains the text, number matches first and then name
     * matches, so a material can appear twice. It calls focusNode for each match in that order.
     * Empty text does nothing.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        TreeView treeView = (TreeView)this.getView().getControl(TREE_CONTROL_KEY);
        String[] searchTypes = {"number","name"};
        List<RequirePlanBase> res = new ArrayList<>();
        for (String type:searchTypes) {
            List<RequirePlanBase> nodes = this.searchMaterialNodesByStr(text,type);
            res.addAll(nodes);
        }
        if (!res.isEmpty()) {
            for (RequirePlanBase node:res) {
                String nodeId = node.getNodeId();
                String nodeType = node.getNodeType();
                String treeNodeId = String.format("%s_%s",nodeType,nodeId);
                TreeNode treeNode = treeNodeMap.get(treeNodeId);
                if (treeNode != null) {
                    treeView.focusNode(treeNode);
                }
            }
        }
    }

    /**
     * Export columns are named his_<metric>_<n> and fea_<metric>_<n>, e.g. fea_fqty_1, or
     * his_fqty_3 for three periods back. Columns that do not belong to an exported metric within
     * the configured counts are hidden. Dimension columns for unconfigured dimensions are hidden,
     * and shown ones are renamed from the rename map. Period headers are set last.
     */
    private void initExportGridColumn(Set<String> metrics) {
        int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
        //预测期
        int pretntype = Integer.parseInt(this.getCache().get("ftntype"));
        List<String> showFList = new ArrayList<>();
        List<String> showHisList = new ArrayList<>();
        for (String metric:metrics) {
            for (int i = 0; i < pretntype;++i) {
                showFList.add(String.format("%s%s_%s","fea_",metric,i+1));
            }

            for (int i = fhistorytntype;i > 0;--i) {
                showHisList.add(String.format("%s%s_%s","his_",metric,i));
            }
        }

        EntryGrid entryGrid = this.getControl(KEY_EXPORT_ENTRYENTITY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        List<String> preDimTypes = this.getCache().getAsList("fpredimentype", String.class);
        JSONObject fieldKeyRenameJo = this.getCache().getAsObject(KEY_FIELDKEY_RENAME_MAP);
        for (FieldEdit fieldEdit:fieldEdits) {
            String key = fieldEdit.getFieldKey();
            //维度列：未选择的维度隐藏，已选择的按业务关联方案重命名
            if (RequirePlanConstants.EXPORT_PRE_DIM_TYPE_MAP.containsKey(key)) {
                String mappingName = (String) RequirePlanConstants.EXPORT_PRE_DIM_TYPE_MAP.get(key);
                if (!preDimTypes.contains(mappingName)) {
                    fieldEdit.setVisible(key,false);
                } else {
                    // Two constant maps translate an export column key to a dimension id, and a
                    // dimension id to the business field key used in the rename map.
                    String dimFieldKey = (String) RequirePlanConstants.DIM_TYPE_MAPPING.get(mappingName);
                    if (fieldKeyRenameJo != null && fieldKeyRenameJo.containsKey(dimFieldKey)) {
                        String renameName = fieldKeyRenameJo.getString(dimFieldKey);
                        fieldEdit.setCaption(new LocaleString(renameName));
                    }
                }
            }
            if (key.startsWith("his_") || key.startsWith("fea_")) {
                if (!(showHisList.contains(key) || showFList.contains(key))) {
                    fieldEdit.setVisible(key,false);
                }
            }
        }

        this.changeExportHeaderNames(showHisList,"his_");
        this.changeExportHeaderNames(showFList,"fea_");
    }

    /**
     * The period index is the number after the last underscore. History columns count back from
     * the newest label, as in changeHeaderNames, and forecast columns count forward.
     */
    private void changeExportHeaderNames(List<String> list,String flag) {
        EntryGrid entryGrid = this.getControl(KEY_EXPORT_ENTRYENTITY);
        JSONObject config = this.getCache().getAsObject("config_tag");
        List<String> hisPeriods = this.getHisPeriods(config);
        int hisCount = hisPeriods.size();
        List<String> feaPeriods = this.getFeaPeriods(config);
        for (String fieldKey:list) {
            if (fieldKey.startsWith("his_")) {
                //his_fqty_1 -> 1
                int t = Integer.parseInt(fieldKey.substring(fieldKey.lastIndexOf("_") + 1));
                String period = hisPeriods.get(hisCount - t);
                entryGrid.setColumnProperty(fieldKey,"header",new LocaleString(period));
            } else if (fieldKey.startsWith("fea_")) {
                int t = Integer.parseInt(fieldKey.substring(fieldKey.lastIndexOf("_") + 1));
                String period = feaPeriods.get(t-1);
                entryGrid.setColumnProperty(fieldKey,"header",new LocaleString(period));
            }
        }
    }

    /**
     * Flattens each material into one export row: org, warehouse, material and customer names,
     * plus every metric's periods under his_ and fea_ keys. The exported metrics are those found
     * in any material that are also listed in PRE_EXPORT_METRICS.
     */
    private void showAllRequirePlanData(JSONObject data) {
        JSONObject preData = data.getJSONObject("data");
        if (preData != null) {
            JSONArray requirePlanData = new JSONArray();
            Set<String> metrics = new HashSet<>();
            preData.keySet().stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String materialId) {
                    JSONObject materialData = preData.getJSONObject(materialId);
                    JSONObject indicators = materialData.getJSONObject("indicator");

                    JSONObject materialRowData = new JSONObject();
                    materialRowData.put("export_invorg",materialData.getString("orgName"));
                    materialRowData.put("export_warehouse",materialData.getString("warehouseName"));
                    materialRowData.put("export_material_name",materialData.getString("name"));
                    materialRowData.put("export_material_number",materialData.getString("number"));
                    materialRowData.put("export_customer",materialData.getString("customerName"));
                    // E.g. row_material_index_material_1001; showMaterialMetricRow stores the
                    // material's export row index in the cache under this string.
                    materialRowData.put("row_material_index",String.format("%s_%s_%s","row_material_index","material",materialId));

                    indicators.keySet().stream().forEach(new Consumer<String>() {
                        @Override
                        public void accept(String metric) {
                            metrics.add(metric);
                            JSONObject metricData = indicators.getJSONObject(metric);
                            RequirePlanEntryBillPlugin.this.genExportMaterialRowData(materialRowData,metricData,metric);
                        }
                    });
                    requirePlanData.add(materialRowData);
                }
            });
            List<String> preExportMetrics = RequirePlanConstants.PRE_EXPORT_METRICS;
            Set<String> showMetrics = new HashSet<>();
            for (String metric:metrics) {
                if (preExportMetrics.contains(metric)) {
                    showMetrics.add(metric);
                }
            }
            this.initExportGridColumn(showMetrics);
            this.showMaterialMetricRow(requirePlanData,showMetrics);
        }
    }

    /**
     * Copies forecast value1..valueF into fea_<metric>_1..F and history value_1..value_H into
     * his_<metric>_1..H. F and H are the configured counts, not the visible ones.
     */
    private JSONObject genExportMaterialRowData(JSONObject materialRowData,JSONObject metricData,String metric) {
        int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
        //预测期
        int pretntype = Integer.parseInt(this.getCache().get("ftntype"));
        for (int i = 0; i < pretntype;++i) {
            BigDecimal data = metricData.getBigDecimal(String.format("%s%s",PRE_COL_FLAG,i+1));
            materialRowData.put(String.format("%s%s_%s","fea_",metric,i+1),data);
        }

        for (int i = fhistorytntype;i > 0;--i) {
            BigDecimal data = metricData.getBigDecimal(String.format("%s%s",HISTORY_PRE_COL_FIX,i));
            materialRowData.put(String.format("%s%s_%s","his_",metric,i),data);
        }
        return materialRowData;
    }

    /**
     * Rebuilds the export rows. Zero values are written as null and shown blank; other values are
     * rounded to 2 places with rounding mode 4 (half up), e.g. 3.14159 becomes 3.14. Each row is
     * expected to hold a value for every key of every exported metric.
     */
    private void showMaterialMetricRow(JSONArray data,Set<String> metrics) {
        this.getModel().deleteEntryData(KEY_EXPORT_ENTRYENTITY);
        int fhistorytntype = Integer.parseInt(this.getCache().get("fhistorytntype"));
        //预测期
        int pretntype = Integer.parseInt(this.getCache().get("ftntype"));
        List<String> showFList = new ArrayList<>();
        List<String> showHisList = new ArrayList<>();
        for (String metric:metrics) {
            for (int i = 0; i < pretntype;++i) {
                showFList.add(String.format("%s%s_%s","fea_",metric,i+1));
            }

            for (int i = fhistorytntype;i > 0;--i) {
                showHisList.add(String.format("%s%s_%s","his_",metric,i));
            }
        }

        int count = data.size();
        if (count == 0) {
            return;
        }
        int []rowIndex = this.getModel().batchCreateNewEntryRow(KEY_EXPORT_ENTRYENTITY,count);

        for (int i = 0;i < count;i++) {
            JSONObject rowData = data.getJSONObject(i);
            //记录物料在导出列表中的行号
            String rowOrgMaterialIndex = rowData.getString("row_material_index");
            // Lets later code find the material's export row from its tree view id.
            this.getCache().put(String.format("%s",rowOrgMaterialIndex),String.valueOf(rowIndex[i]));

            String export_invorg = rowData.getString("export_invorg");
            String export_warehouse = rowData.getString("export_warehouse");
            String export_material_name = rowData.getString("export_material_name");
            String export_material_number = rowData.getString("export_material_number");
            String export_customer = rowData.getString("export_customer");

            this.getModel().setValue("export_invorg",export_invorg,rowIndex[i]);
            this.getModel().setValue("export_warehouse",export_warehouse,rowIndex[i]);
            this.getModel().setValue("export_material_name",export_material_name,rowIndex[i]);
            this.getModel().setValue("export_material_number",export_material_number,rowIndex[i]);
            this.getModel().setValue("export_customer",export_customer,rowIndex[i]);

            for (String his:showHisList) {
                BigDecimal bd = rowData.getBigDecimal(String.format("%s",his));
                if (bd.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue(his,null,rowIndex[i]);
                } else {
                    this.getModel().setValue(his,bd.setScale(2,4),rowIndex[i]);
                }
            }
            for (String fea:showFList) {
                BigDecimal bd = rowData.getBigDecimal(String.format("%s",fea));
                if (bd.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue(fea,null,rowIndex[i]);
                } else {
                    this.getModel().setValue(fea,bd.setScale(2,4),rowIndex[i]);
                }
            }
        }
    }

    /**
     * Calls the service again for the full data set, also after each save, and redraws the export
     * grid. If a material is selected, its node data and cached JSON are replaced with the fresh
     * values.
     */
    private void loadingExportRequirePlanData(long requirePlanId) {
        List<String> dims = this.getCache().getAsList("fpredimentype", String.class);
        JSONObject data = requirePlanService.loadingRequireData(requirePlanId,dims,new HashMap<>());
        this.showAllRequirePlanData(data);

        String currentNodeType = this.getCache().get(CURRENT_SELECTED_NODE_TYPE);
        String currentMaterialId = this.getCache().get(CURRENT_SELECTED_NODE_ID);
        //当前选中物料节点时，同步刷新节点数据
        if (StringUtils.equalsIgnoreCase("material",currentNodeType)) {
            this.refreshTreeNodeMaterialData(data,currentMaterialId);
        }
    }

    /**
     * Finds the material node by tree view id, then the matching entry in data.data, and replaces
     * both the node data and the cached JSON; it stops at the first match.
     */
    private void refreshTreeNodeMaterialData(JSONObject data,String materialTreeNodeId) {
        if (tree != null) {
            RequirePlanMaterial materialNode = this.findMaterialNode(tree.getChildren(),materialTreeNodeId);
            if (materialNode != null) {
                JSONObject preData = data.getJSONObject("data");
                String nodeType = materialNode.getNodeType();
                Set<String> keys = preData.keySet();
                for (String materialId:keys) {
                    if (StringUtils.equalsIgnoreCase(String.format("%s_%s",nodeType,materialId),materialTreeNodeId)) {
                        JSONObject materialData = preData.getJSONObject(materialId);
                        materialNode.setData(materialData);
                        this.getCache().put(String.format("%s_%s",materialNode.getNodeType(),materialId),JSONObject.toJSONString(materialData));
                        return;
                    }
                }
            }
        }
    }

    /***
     * 实现单个物料页面状态切换
     * @param indicator
     * @param type
     * @return
     */
    private JSONObject getMaterialSalePredictAnaChatData(JSONObject indicator,String type) {
        List<String> showFList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);
        List<String> showHList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        JSONObject chatData = new JSONObject();
        JSONArray dataList = new JSONArray();
        chatData.put("dataList",dataList);

        chatData.put("fprevaluetype",type);

        JSONObject config = this.getCache().getAsObject("config_tag");
        chatData.put("periodList",combinPeriod(config,showFList.size(),showHList.size()));

        indicator.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String metric) {
                if (RequirePlanConstants.chatShowMetrics.containsKey(metric)) {
                    if (StringUtils.equalsIgnoreCase(type,CHAT_SHOW_METRIC_QTY)) {
                        JSONObject predata = indicator.getJSONObject(metric);
                        String metricTips = RequirePlanConstants.metricTips.get(metric);
                        dataList.add(genQtyMetricData(predata,metric,metricTips,showFList,showHList));
                    } else if (StringUtils.equalsIgnoreCase(type,CHAT_SHOW_METRIC_AMOUNT)) {
                        JSONObject predata = indicator.getJSONObject(metric);
                        //还原成金额
                        JSONObject avgPrices = indicator.getJSONObject("favgprice");
                        String metricTips = RequirePlanConstants.metricTips.get(metric);
                        //金额
                        if (!StringUtils.equalsIgnoreCase("fape",metric)) {
                            dataList.add(genMaterialAmountMetricData(avgPrices,predata,metric,metricTips,showFList,showHList,true));
                        } else {
                            //APE--->APE
                            dataList.add(genMaterialAmountMetricData(avgPrices,predata,metric,metricTips,showFList,showHList,false));
                        }

                    }
                }
            }

        });

        return chatData;
    }

    /**
     * Same payload for the summed data of a dimension node, which is already in the requested
     * unit, so no conversion is applied. fape is sent as an all-null series.
     */
    private JSONObject getDimSalePredictAnaChatData(JSONObject indicator,String type) {
        List<String> showFList = this.getCache().getAsList(CURRENT_DISPLAY_COL_FEA_CACHE_KEY,String.class);
        List<String> showHList = this.getCache().getAsList(CURRENT_DISPLAY_COL_HIS_CACHE_KEY,String.class);
        JSONObject chatData = new JSONObject();
        JSONArray dataList = new JSONArray();
        chatData.put("dataList",dataList);

        chatData.put("fprevaluetype",type);
        JSONObject config = this.getCache().getAsObject("config_tag");
        chatData.put("periodList",combinPeriod(config,showFList.size(),showHList.size()));

        indicator.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String metric) {
                if (RequirePlanConstants.chatShowMetrics.containsKey(metric)) {
                    if (StringUtils.equalsIgnoreCase(type,CHAT_SHOW_METRIC_QTY)) {
                        JSONObject predata = indicator.getJSONObject(metric);
                        String metricTips = RequirePlanConstants.metricTips.get(metric);
                        if (StringUtils.equals(metric,"fape")) {                  //不同维度的APE无法进行汇总
                            dataList.add(genQtyMetricData(new JSONObject(),metric,metricTips,showFList,showHList));
                        } else {
                            dataList.add(genQtyMetricData(predata,metric,metricTips,showFList,showHList));
                        }
                    } else if (StringUtils.equalsIgnoreCase(type,CHAT_SHOW_METRIC_AMOUNT)) {
                        JSONObject predata = indicator.getJSONObject(metric);
                        String metricTips = RequirePlanConstants.metricTips.get(metric);
                        if (StringUtils.equals(metric,"fape")) {                //不同维度的APE无法进行汇总
                            dataList.add(genAmountMetricData(new JSONObject(),metric,metricTips,showFList,showHList));
                        } else {
                            dataList.add(genAmountMetricData(predata,metric,metricTips,showFList,showHList));
                        }
                    }
                }
            }
        });

        return chatData;
    }

    /**
     * Sends both datasets to the custom chart control as one payload, together with a fresh
     * timestamp, the page id, a uniqueCode built from the control key and page id, and the
     * create-new-data event name.
     */
    private void showSaleAnaAndMarkPredictChat(JSONObject salePreData,JSONObject markData) {
        JSONObject data = new JSONObject();
        data.put("sale_ana_data",salePreData);
        data.put("mark_data",markData);

        Map<String,Object> customData = new HashMap<>();
        customData.put("chartType","ids_require_ana");
        customData.put("containerId", CUSTOM_CONTROL_CHAT);
        customData.put("timestamp",new Date().getTime());
        customData.put("data",data);
        customData.put("uniqueCode",CUSTOM_CONTROL_CHAT+"_"+this.getView().getPageId());
        customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("pageId",this.getView().getPageId());

        CustomControl customControl = (CustomControl)this.getControl(CUSTOM_CONTROL_CHAT);
        customControl.setData(customData);
    }

    /**
     * Handles the chart's showTip event: parses the JSON args and shows descriptionCn as a tip, or
     * an empty tip when it is absent.
     */
    @Override
    public void customEvent(CustomEventArgs e){
        super.customEvent(e);
        String controlKey = e.getKey();
        String eventName = e.getEventName();

        if (CUSTOM_CONTROL_CHAT.equals(controlKey) && CUSTOM_EVENT_SHOW_TIPS.equals(eventName)){

            String args = e.getEventArgs();

            if (!StringUtils.isEmpty(args)) {

                JSONObject info = JSONObject.parseObject(args);
                if (info != null){

                    String msg = info.getString("descriptionCn");
                    this.getView().showTipNotification(msg==null?"":msg,3000);
                }
            }
        }
    }

    /**
     * Loads the enabled business-association scheme for this model type on ids_requireplan_entry
     * in the sales-forecast app. From its field-mapping rows it builds a rename map keyed by the
     * last segment of bizobjfield, e.g. a.b.custid gives custid, plus custid.name; bizoperatorid
     * also gets bizoperatorid.operatorname. Rows without quotefield, bizobjfield or renamefield
     * add nothing. When no scheme is found, the cache key is not written.
     */
    private void loadingBizAssociateScheme(String fmodeltypeid, long periodId) {
        QFilter qFilter = new QFilter("appid", "=", Services.get(IDataappService.class).getSalesForecastAppIdByPlatformCode())
                .and("bizobj", "=", "ids_requireplan_entry")
                .and("modeltypeid", "=", fmodeltypeid)
                .and("status", "=", String.valueOf(YesNoEnum.YES.getKey()));
        DynamicObject bizAssociateSchemeDo = BusinessDataServiceHelper.loadSingle("ids_biz_associate_scheme", qFilter.toArray());
        if (bizAssociateSchemeDo != null) {
            // 重命名字段
            Map<String, String> fieldKeyRenameMap = new HashMap<>();
            DynamicObjectCollection fieldMappingDoc = bizAssociateSchemeDo.getDynamicObjectCollection("field_mapping_entry");
            if (fieldMappingDoc != null && fieldMappingDoc.size() > 0) {
                for (DynamicObject fieldMappingDo : fieldMappingDoc) {
                    String quoteField = fieldMappingDo.getString("quotefield");
                    String bizobjField = fieldMappingDo.getString("bizobjfield");
                    if (StringUtils.isEmpty(quoteField) || StringUtils.isEmpty(bizobjField)){
                        continue;
                    }
                    // Splits on a literal dot, since split takes a regular expression.
                    String[] splitArr = bizobjField.split("\\.");
                    String realBizobjFieldId = splitArr[splitArr.length - 1];
                    String renameField = fieldMappingDo.getString("renamefield");
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(renameField)) {
                        fieldKeyRenameMap.put(realBizobjFieldId, renameField);
                        fieldKeyRenameMap.put(String.format("%s.name", realBizobjFieldId), renameField);
                        if (StringUtils.equalsIgnoreCase(realBizobjFieldId, "bizoperatorid")) {
                            fieldKeyRenameMap.put(String.format("%s.operatorname", realBizobjFieldId), renameField);
                        }
                    }
                }
            }
            this.getCache().put(KEY_FIELDKEY_RENAME_MAP, JSONObject.toJSONString(fieldKeyRenameMap));
        }
    }
}
