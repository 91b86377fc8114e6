/*
 * Drives a data-model lineage page. On new data it resolves a subservice id from the form's
 * appIdentifier parameter and the request's tenant, loads the lineage graph from
 * IDataModelService, hands it to a custom graph control, and builds a tree of tables grouped by
 * warehouse level. A page cache holds the state that later events share: the subservice id, the
 * graph as JSON text, the current table and whether the detail panel is open. Tree clicks and the
 * graph's showTblInfo event both fill the detail panel and field grid through getLineageTable.
 * Search reloads the graph, rebuilds the full tree and then filters it by table name.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.constants.DataModeConstants;
import kd.ai.ids.core.entity.model.DataModeLevel;
import kd.ai.ids.core.entity.model.DataModeTree;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.IDataModelService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 *
 *  * description:数据模型表详情
 *  *
 *
 */
public class DataModeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * Used only by treeNodeClick to log clicked node ids and the table name taken from them.
     */
    private static final Log logger = LogFactory.getLog(DataModeFormPlugin.class);
    /**
     * Created in initialize and keyed by the view's page id; getCache returns null until then, so
     * no handler may run before initialize.
     */
    private IdsPageCache cache;

    /**
     * Looked up once per plugin instance, when the field is initialised.
     */
    private IDataModelService service = (IDataModelService) Services.get(IDataModelService.class);

    /**
     * The tree owned by this plugin instance. genDataModeTree clears and refills
     * it, and search replaces its children.
     */
    private DataModeTree tree = new DataModeTree();

    /**
     * Cache key for the JSON text of the last graph loaded; search and treeNodeClick read it back
     * as an array, so a tree click redraws the graph without calling the service.
     */
    private static final String LINEAGE_GRAPH_CACHE = "lineage_graph_cache";

    /**
     * Control key of the graph; customEvent matches incoming event keys against it, and
     * showLineageGraph also sends it as containerId.
     */
    private static final String CUSTOM_CONTROL_BLOOD_RELATION = "ai_ids_lineage_graph";
    /**
     * Event names raised by the graph control and handled in customEvent.
     */
    private static final String CUSTOM_EVENT_SHOW_TABLE = "showTblInfo";
    private static final String CUSTOM_EVENT_HIDDEN_TABLE = "hiddenTblInfo";

    /**
     * Entry grid whose rows dynamicShowTableFieldsRow rebuilds with the field_name, field_type and
     * field_desc columns.
     */
    private static final String CONTROL_TABLE_ENTRY_GRID = "table_grid";
    private static final String CONTROL_LABEL_TABLE_NAME = "table_name";
    private static final String CONTROL_LABEL_TABLE_COMMENT = "table_desc";
    private static final String CONTROL_LABEL_TABLE_BASE_INFO = "base_info";
    /**
     * Image control whose clicks open or close the table detail panel.
     */
    private static final String CONTROL_IMAGE = "imageap";

    /**
     * Panel holding the table labels and field grid; its visibility is mirrored in the cache under
     * CURRENT_TABLE_INFO_IS_SHOW.
     */
    private static final String PANEL_TABLE_INFO = "table_info";

    // 缓存当前表
    private static final String CACHE_CURRENT_TABLE = "current_select_table";

    /**
     * Cache key for the subservice id; dynamicShowTableFieldsRow and loadingLineageGraphData read
     * it, so getSubserviceId must run before either.
     */
    private static final String CACHE_SUBSERVICE_ID = "subserviceid";

    /**
     * Holds "true" or "false" as text; Boolean.parseBoolean reads a missing value (null) as false.
     */
    private static final String CURRENT_TABLE_INFO_IS_SHOW = "current_table_info_is_show";

    private static final String TREE_CONTROL_KEY = "tabletree";


    private static final String TREE_SEARCH_CONTROL = "tree_search";
    /**
     * Id of the hidden root node; every level directory is added beneath it.
     */
    private static final String TREE_ROOT_NODE = "lineage";

    public IdsPageCache getCache() {
        return cache;
    }

    /**
     * The null check keeps an existing cache if initialize runs again on the same instance.
     */
    @Override
    public void initialize() {
        super.initialize();

        if (cache == null) {

            cache = new IdsPageCache(getView().getPageId());
        }
    }

    /**
     * Writes pending cache changes when the plugin is destroyed.
     */
    @Override
    public void destory() {
        super.destory();
        if (cache != null) {
            cache.saveChanges();
        }
    }

    /**
     * Releases the page cache when the page is released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (cache != null) {
            cache.release();
        }
    }

    /**
     * Routes image clicks to click, tree node clicks to treeNodeClick and search enter presses to
     * search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Image image = this.getControl(CONTROL_IMAGE);
        image.addClickListener(this);

        TreeView treeView = getView().getControl(TREE_CONTROL_KEY);
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl(TREE_SEARCH_CONTROL);
        search.addEnterListener(this);
    }


    /**
     * The subservice id is fetched first because initLineageGraph reads it from the cache to load
     * the graph.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取子服务id
        getSubserviceId();

        Image image = this.getControl(CONTROL_IMAGE);
        image.setUrl("kingdee/ai-ids/modelanalysic/img/right_14_15.png");

        // 初始化血缘关系图
        this.initLineageGraph();

        // 隐藏描述信息面板
        getCache().put(CURRENT_TABLE_INFO_IS_SHOW, String.valueOf(Boolean.FALSE));
        // The panel starts hidden, matching the "false" flag stored just above, so the first image
        // click opens it.
        getView().setVisible(false, PANEL_TABLE_INFO);
    }


    /**
     * Resolves appIdentifier to a data app id, then asks for the subservice id of that app using
     * the org id and the tenant id taken from the TenantDTO; both appIdentifier and the result are
     * cached.
     */
    private void getSubserviceId() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 获取应用id
        String appIdentifier = (String) fsp.getCustomParam("appIdentifier");
        getCache().put("appIdentifier", appIdentifier);

        RequestContext rc = RequestContext.get();

        // The tenant id passed on is the one returned in the DTO, not the request context's own
        // value.
        TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String dataappId = Services.get(IDataappService.class).getAppIdByPlatformCode(appIdentifier);

        String subserviceId = Services.get(IDataappService.class).getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), dataappId);
        getCache().put(CACHE_SUBSERVICE_ID, subserviceId);
    }


    /**
     * Only the image key is handled; any other control click does nothing beyond the base call.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        if (StringUtils.equalsIgnoreCase(key, CONTROL_IMAGE)) {
            // 点击图标,收起/展开表信息
            String status = getCache().get(CURRENT_TABLE_INFO_IS_SHOW);
            // Toggle: a stored "false" shows the panel and stores "true"; the next click hides it
            // again.
            getView().setVisible(!Boolean.parseBoolean(status), PANEL_TABLE_INFO);
            getCache().put(CURRENT_TABLE_INFO_IS_SHOW, String.valueOf(!Boolean.parseBoolean(status)));
        }
    }

    /**
     * Forces the panel open and the flag to "true", so the following image click closes it rather
     * than reopening it.
     */
    private void refreshTableInfo(String tblName) {
        // 展开描述信息
        getCache().put(CURRENT_TABLE_INFO_IS_SHOW, String.valueOf(Boolean.TRUE));
        // 记录当前选中的表
        getCache().put(CACHE_CURRENT_TABLE, tblName);
        getView().setVisible(Boolean.TRUE, PANEL_TABLE_INFO);
        dynamicShowTableFieldsRow(tblName);
    }

    /**
     * Fetches one table's details through the service and writes them to the three labels and the
     * field grid; an empty name does nothing.
     */
    private void dynamicShowTableFieldsRow(String tableName) {
        // 获取表详情
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        // 移除表名中的换行符
        tableName = tableName.replaceAll("\n", "");

        // The name used here has had every newline removed, so "ods_order\n" is looked up as
        // "ods_order".
        String subserviceId = getCache().get(CACHE_SUBSERVICE_ID);
        JSONObject data = service.getLineageTable(subserviceId, tableName);

        // When the service returns null, labels and grid keep whatever the previous table put
        // there.
        if (data != null) {
            // 设置表详情
            String tblName = data.getString("tblName"); //表名
            String tblComment = data.getString("tblComment"); //表注释
            String tblType = data.getString("tblType"); //表类型
            String nodeType = data.getString("nodeType"); //表分层

            Label tblNameLabel = (Label) this.getControl(CONTROL_LABEL_TABLE_NAME);
            Label tblCommentLabel = (Label) this.getControl(CONTROL_LABEL_TABLE_COMMENT);
            Label tblBasicInfoLabel = (Label) this.getControl(CONTROL_LABEL_TABLE_BASE_INFO);
            tblNameLabel.setText(tblName);
            tblCommentLabel.setText(tblComment);
            // Combines table type and layer into one line, for example "model" with "dwd" gives
            // "业务表-dwd".
            tblBasicInfoLabel.setText(getTblInfo(tblType, nodeType));

            // 设置表字段详情
            JSONArray tblColumns = data.getJSONArray("tblColumns");
            this.getModel().deleteEntryData(CONTROL_TABLE_ENTRY_GRID);
            // Missing or empty column data returns here, once the previous table's rows are cleared.
            if (tblColumns == null || tblColumns.isEmpty()) {
                return;
            }
            // Each column's name, data_type and description are copied under the grid's own field
            // keys before rows are created.
            JSONArray list = new JSONArray(tblColumns.size());

            for (int i = 0; i < tblColumns.size(); ++i) {
                JSONObject tbl = tblColumns.getJSONObject(i);
                String name = tbl.getString("name");
                String dataType = tbl.getString("data_type");
                String description = tbl.getString("description");

                JSONObject row = new JSONObject();
                row.put("field_name", name);
                row.put("field_type", dataType);
                row.put("field_desc", description);
                list.add(row);
            }

            // 设置表格数据
            int count = list.size();
            if (count == 0) {
                return;
            }
            // Creates all rows in one call; the returned indexes are used below to place each
            // field's values.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(CONTROL_TABLE_ENTRY_GRID, count);

            for (int i = 0; i < count; i++) {
                JSONObject field = list.getJSONObject(i);
                String fieldName = field.getString("field_name");
                String fieldType = field.getString("field_type");
                String fieldDesc = field.getString("field_desc");

                this.getModel().setValue("field_name", fieldName, rowIndex[i]);
                this.getModel().setValue("field_type", fieldType, rowIndex[i]);
                this.getModel().setValue("field_desc", fieldDesc, rowIndex[i]);

                // Disables editing of the three field columns in row i, so the grid is display
                // only.
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"field_name"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"field_type"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"field_desc"});
            }
        }
    }

    // 初始化血缘关系图
    private void initLineageGraph() {
        // 加载血缘关系图
        JSONArray data = loadingLineageGraphData();
        // 显示图形
        showLineageGraph(data == null ? new JSONArray() : data, null);
        // 生成树形资源图
        genDataModeTree(data);
        // 显示树
        showLineageTree(this.tree);
    }


    /**
     * Calls the service on every invocation and overwrites the cached JSON text, so cache readers
     * see the latest load.
     */
    private JSONArray loadingLineageGraphData() {
        String subserviceId = getCache().get(CACHE_SUBSERVICE_ID);
        // 加载血缘关系图
        JSONArray data = service.getLineageGraph(subserviceId);
        // 缓存结果
        getCache().put(LINEAGE_GRAPH_CACHE, JSONObject.toJSONString(data));
        return data;
    }



    // 解析节点所在层
    private DataModeConstants.DwLevel parseLevel(JSONArray fqn) {
        // The second fqn element wins if DwLevel.contains accepts it, and is then resolved by enum
        // constant name; for example ["db","dwd","t1"] gives dwd when "dwd" is accepted.
        if (fqn.size() >= 2) {
            String level = fqn.getString(1);
            if (DataModeConstants.DwLevel.contains(level)) {
                return DataModeConstants.DwLevel.valueOf(level);
            }
        }

        // Otherwise each element is compared exactly with the level strings in the fixed order
        // ods, dwd, dws, ads, so a list holding both the ods and ads strings maps to ods; no match
        // gives other.
        List<String> items = fqn.toJavaList(String.class);
        if (items.contains(DataModeConstants.DwLevel.ods.getLevel())) {
            return DataModeConstants.DwLevel.ods;
        } else if (items.contains(DataModeConstants.DwLevel.dwd.getLevel())) {
            return DataModeConstants.DwLevel.dwd;
        } else if (items.contains(DataModeConstants.DwLevel.dws.getLevel())) {
            return DataModeConstants.DwLevel.dws;
        } else if (items.contains(DataModeConstants.DwLevel.ads.getLevel())) {
            return DataModeConstants.DwLevel.ads;
        }
        return DataModeConstants.DwLevel.other;
    }

    /**
     * Groups every table record under a directory node for its level and returns the plugin's own
     * tree, refilled in place.
     */
    private DataModeTree genDataModeTree(JSONArray data) {
        // 根据返回的数据，生成资源树形结构
        if (this.tree != null) {
            // Clearing first keeps repeated calls from search from adding the same tables twice;
            // on null or empty data the tree is left with no directories.
            this.tree.getChildren().clear();
            if (data == null || data.isEmpty()) {
                return tree;
            }
            List<DataModeLevel> dirs = this.tree.getChildren();
            for (int i = 0; i < data.size(); i++) {
                JSONObject item = data.getJSONObject(i);
                JSONArray fqn = item.getJSONArray("fqn");
                String tblName = item.getString("tblName");
                String tblType = item.getString("tblType");

                // A record with no fqn, or an empty one, is filed under other without calling
                // parseLevel.
                DataModeConstants.DwLevel level = DataModeConstants.DwLevel.other;
                if (fqn != null && !fqn.isEmpty()) {
                    level = parseLevel(fqn);
                }

                DataModeLevel table = new DataModeLevel("TABLE_", tblName);
                table.setTblType(tblType);
                table.setDwLevel(level);
                // 每创建一个子节点，就在子节点列表中查找需要的目录，如果没有目录就需要创建一个
                DataModeLevel existDir = this.tree.findGroup(level.getLevel());
                if (existDir == null) {
                    // 如果没有，就创建一个
                    DataModeLevel dir = new DataModeLevel("DIR_", level.getLevel());
                    dir.setDwLevel(level);
                    dir.getChildren().add(table);
                    dirs.add(dir);
                } else {
                    existDir.getChildren().add(table);
                }

            }
            // Orders directories by their level's index, ascending; List.sort is stable, so equal
            // indexes keep first-seen order.
            dirs.sort(new Comparator<DataModeLevel>() {
                @Override
                public int compare(DataModeLevel o1, DataModeLevel o2) {
                    return o1.getDwLevel().getIndex() - o2.getDwLevel().getIndex();
                }
            });
            this.tree.setChildren(dirs);
        }
        return this.tree;
    }


    /**
     * Rebuilds the view from scratch: all nodes are deleted, then the hidden root and the tree's
     * directories and tables are added again.
     */
    private void showLineageTree(DataModeTree tree) {
        TreeView treeView = (TreeView) getView().getControl(TREE_CONTROL_KEY);
        if (treeView != null) {
            treeView.deleteAllNodes();
            treeView.setMulti(false);
            String rootNodeId = TREE_ROOT_NODE;
            // The root has an empty parent id and is hidden, so the level directories appear as
            // the top rows.
            TreeNode root = new TreeNode("", rootNodeId, "血缘关系");
            treeView.setRootVisible(false);
            treeView.addNode(root);
            treeView.expand(TREE_ROOT_NODE);
            treeView.setDraggable(false);
            if (tree != null) {
                List<DataModeLevel> groups = tree.getChildren();
                addTreeNodes(root, rootNodeId, groups);
            }
        }
    }

    /**
     * Adds each node under the given parent, then recurses into its children, so directories carry
     * tables one level below.
     */
    private void addTreeNodes(TreeNode root, String rootNodeId, List<DataModeLevel> groups) {
        for (DataModeLevel group : groups) {
            String nodeId = group.getNodeId();
            String nodeName = group.getNodeName();
            String nodeType = group.getNodeType();

            String showName = "";
            if (StringUtils.equalsIgnoreCase(nodeType, "DIR_")) {
                // 目录
                if (StringUtils.equalsIgnoreCase(nodeName, DataModeConstants.DwLevel.other.getLevel())) {
                    // The other directory shows only its display name; every other level shows the
                    // name with its level in brackets, e.g. "Name（dwd）".
                    showName = String.format("%s", DataModeConstants.DwLevel.parseName(nodeName));
                } else {
                    showName = String.format("%s（%s）", DataModeConstants.DwLevel.parseName(nodeName), nodeName);
                }
            } else {
                // 表
                showName = String.format("%s", nodeName);
            }


            // The parent is given by id, so node ids must be unique across the whole tree.
            TreeNode tNode = new TreeNode(rootNodeId, nodeId, showName);
            JSONObject data = new JSONObject();
            // Both kinds carry nodeType, nodeName and nodeId as data; only table nodes also get
            // the table icon.
            if (StringUtils.equalsIgnoreCase(nodeType, "DIR_")) {
                data.put("nodeType", "DIR_");
                data.put("nodeName", nodeName);
                data.put("nodeId", nodeId);
                tNode.setData(data);
            } else {
                tNode.setIcon("kdfont kdfont-geshibiaoge2");
                data.put("nodeType", "TABLE_");
                data.put("nodeName", nodeName);
                data.put("nodeId", nodeId);
                tNode.setData(data);
            }

            root.addChild(tNode);

            List<DataModeLevel> tables = group.getChildren();

            if (!tables.isEmpty()) {
                // Sorts the model's own child list by node name in place before adding it, so the
                // stored tree order changes too.
                tables.sort(new Comparator<DataModeLevel>() {
                    @Override
                    public int compare(DataModeLevel o1, DataModeLevel o2) {
                        return o1.getNodeName().compareTo(o2.getNodeName());
                    }
                });
                addTreeNodes(tNode, nodeId, tables);
            }
        }
    }


    /**
     * "source" maps to "源表" and "model" to "业务表-" plus the layer, both case-insensitively; any
     * other type, null included, is returned unchanged.
     */
    private String getTblInfo(String tblType, String nodeType) {
        if (StringUtils.equalsIgnoreCase("source", tblType)) {
            return "源表";
        }

        if (StringUtils.equalsIgnoreCase("model", tblType)) {
            return String.format("%s-%s", "业务表", nodeType);
        }

        return tblType;
    }


    /**
     * Only events whose key is the graph control are handled; other keys fall through to the base
     * call only.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String controlKey = e.getKey();
        String eventName = e.getEventName();

        if (CUSTOM_CONTROL_BLOOD_RELATION.equals(controlKey)) {
            if (CUSTOM_EVENT_SHOW_TABLE.equals(eventName)) {
                // The event arguments are JSON text; only their tblName is read, and empty text or
                // text that parses to null is ignored.
                String args = e.getEventArgs();
                if (!StringUtils.isEmpty(args)) {
                    JSONObject info = JSONObject.parseObject(args);
                    if (info != null) {
                        String tblName = info.getString("tblName");
                        // 显示指定表
                        refreshTableInfo(tblName);
                    }
                }
            } else if (CUSTOM_EVENT_HIDDEN_TABLE.equals(eventName)) {
                // Closing from the graph stores "false" too, so the next image click opens the
                // panel again.
                getCache().put(CURRENT_TABLE_INFO_IS_SHOW, String.valueOf(Boolean.FALSE));
                getView().setVisible(Boolean.FALSE, PANEL_TABLE_INFO);
            }
        }
    }

    // 显示血缘关系图形
    private void showLineageGraph(JSONArray tables, String selectedTable) {
        // Payload for the graph: the table list plus the selected table name, which is null on the
        // first draw and the clicked table after a tree click.
        JSONObject graphData = new JSONObject();
        graphData.put("graphData", tables);
        graphData.put("selectedTable", selectedTable);

        HashMap<String, Object> customData = new HashMap<>();
        customData.put("chartType", "ids_lineage_graph");
        customData.put("containerId", CUSTOM_CONTROL_BLOOD_RELATION);
        customData.put("timestamp", new Date().getTime());
        customData.put("data", graphData);
        // Both the first draw and the redraw after a tree click send the CREATE_NEW_DATA event
        // name.
        customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("pageId", this.getView().getPageId());

        CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL_BLOOD_RELATION);
        customControl.setData(customData);
    }

    /**
     * Every enter press reloads the graph from the service and rebuilds the full tree from the
     * cached copy before filtering.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 重新获取tree
        loadingLineageGraphData();
        JSONArray data = getCache().getAsArray(LINEAGE_GRAPH_CACHE);
        genDataModeTree(data);

        // Empty text shows the full tree; otherwise only directories with at least one match are
        // kept.
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(text)) {
            showLineageTree(this.tree);
        } else {
            List<DataModeLevel> groups = searchGroups(text);
            if (!groups.isEmpty()) {
                // The tree's children are replaced with filtered copies. The unfiltered
                // tree is rebuilt on the next search.
                this.tree.getChildren().clear();
                this.tree.setChildren(groups);
                showLineageTree(this.tree);
                // Expands each kept directory so its matching tables are visible straight away.
                expandGroups(groups);
            } else {
                // With no match the tree keeps only its hidden root, so the view appears empty.
                this.tree.getChildren().clear();
                showLineageTree(this.tree);
            }
        }
    }

    /**
     * Expands the view nodes whose ids equal the given directories' node ids.
     */
    public void expandGroups(List<DataModeLevel> groups) {
        TreeView treeView = (TreeView) getView().getControl(TREE_CONTROL_KEY);

        groups.stream().forEach(new Consumer<DataModeLevel>() {
            @Override
            public void accept(DataModeLevel dataModeLevel) {
                String nodeId = dataModeLevel.getNodeId();
                treeView.expand(nodeId);
            }
        });
    }

    /**
     * Builds new directory objects that hold only matching tables; for example, with text "order",
     * a dwd directory holding dwd_order and dwd_user yields a copy holding only dwd_order, and a
     * directory with no match is dropped.
     */
    public List<DataModeLevel> searchGroups(String text) {
        if (tree != null) {
            List<DataModeLevel> groups = this.tree.getChildren();
            List<DataModeLevel> newGroups = new ArrayList<>();
            if (groups == null || groups.isEmpty()) {
                return newGroups;
            }

            for (DataModeLevel group : groups) {
                List<DataModeLevel> res = searchTableByGroup(group.getChildren(), text);
                if (!res.isEmpty()) {
                    DataModeLevel newGroup = copyGroup(group);
                    newGroup.setChildren(res);
                    newGroups.add(newGroup);
                }
            }
            return newGroups;
        }
        return new ArrayList<>();
    }

    /**
     * Copies every shown field except the children, so setting filtered children on the copy
     * leaves the original directory's list untouched.
     */
    public DataModeLevel copyGroup(DataModeLevel group) {
        DataModeLevel newGroup = new DataModeLevel();
        newGroup.setDwLevel(group.getDwLevel());
        newGroup.setTblType(group.getTblType());
        newGroup.setNodeId(group.getNodeId());
        newGroup.setNodeName(group.getNodeName());
        newGroup.setNodeType(group.getNodeType());

        return newGroup;
    }

    // 根据节点名称查找表
    public List<DataModeLevel> searchTableByGroup(List<DataModeLevel> tables, String text) {
        // Keeps TABLE_ nodes whose name contains the text; the type check ignores case but the
        // name match does not, so "ord" finds "ods_order" while "ORD" does not.
        if (tables == null || tables.isEmpty()) {
            return new ArrayList<>();
        }

        List<DataModeLevel> res = tables.stream().filter(new Predicate<DataModeLevel>() {
            @Override
            public boolean test(DataModeLevel dataModeLevel) {
                String nodeType = dataModeLevel.getNodeType();
                String tableName = dataModeLevel.getNodeName();

                return StringUtils.equalsIgnoreCase(nodeType, "TABLE_") &&
                        tableName.indexOf(text) != -1;
            }
        }).collect(Collectors.toList());

        return res;
    }

    /**
     * Table nodes are recognised by the TABLE_ prefix of their node id, and the rest of the id is
     * used as the table name; directory clicks are only logged.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 获取选中节点的内容
        Object obj = evt.getNodeId();
        String nodeId = (String) obj;

        logger.info("click node id : {}", nodeId);

        if (nodeId.startsWith("TABLE_")) {
            String tblName = nodeId.substring("TABLE_".length());
            logger.info("show tbl : {}", tblName);
            refreshTableInfo(tblName);
            // Redraws the graph from the cached table list with the clicked table selected,
            // without calling the service again.
            JSONArray tables = getCache().getAsArray(LINEAGE_GRAPH_CACHE);
            showLineageGraph(tables == null ? new JSONArray() : tables, tblName);
        } else {
            logger.info("directory click ,id : {}", nodeId);

        }
    }
}
