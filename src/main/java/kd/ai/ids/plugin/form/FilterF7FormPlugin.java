/*
 * Shows a picker dialog for the values of one filter dimension, in single-select or multi-select
 * mode. The rows come from a FilterItemProvider parsed from the "provider" show parameter, not
 * from a database query. initialize parses the provider before the first getControl of the list,
 * so onGetControl can hand it to the IdsF7BillList it builds in place of the form's list.
 * beforeBindData marks the provider's preselected ids, afterBindData and the listeners keep the
 * selected-items panel in step, and OK returns the selected rows filled with name and number.
 * destory saves the provider's changes back.
 */
package kd.ai.ids.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.plugin.control.FilterItemProvider;
import kd.ai.ids.plugin.control.IdsF7BillList;
import kd.ai.ids.plugin.tool.VirtualEntityTools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;

/**
 * 过滤条件维度筛选界面 单选、多选框
 */
public class FilterF7FormPlugin extends BaseFormPlugin implements CreateListColumnsListener {
    private static final String KEY_BILL_LIST               = "billlistap";
    private static final String KEY_SEARCHAP                = "searchap";//搜索控件
    private static final String KEY_SEARCH_TEXT             = "searchText";//搜索文本缓存key
    private static final String KEY_BTN_OK                  = "btnok";
    private static final String KEY_GRIDVIEW                = "gridview";
    /**
     * Only the exact string "false" turns on single-select mode; a missing or different value
     * keeps multi-select.
     */
    private static final String KEY_PARAM_MULTI_SELECT      = "multiSelect";
    private static final String KEY_TITLE      = "title";
    private static final String KEY_PARAM_PROVIDER      = "provider";
    private static final String KEY_FLEXPANELAP_1      = "flexpanelap1";
    /**
     * Created lazily by getEntityType, so onGetControl and initialize share one virtual entity
     * type for each plugin instance.
     */
    private MainEntityType entityType                       = null;
    /**
     * Parsed in initialize, then shared with the list control, the inner data provider, the
     * selected-item conversion and the OK handler.
     */
    private FilterItemProvider filterItemProvider;

    private MainEntityType getEntityType() {
        if (entityType == null) {
            entityType = VirtualEntityTools.createEntityType();
        }
        return entityType;
    }

    @Override
    public void initialize() {
        super.initialize();
        //获取初始化参数
        initFilterItemProvider();

        getView().addCustomControls(new String[]{KEY_BILL_LIST});
        IdsF7BillList billList = getControl(KEY_BILL_LIST);
        //实体动态
        billList.getContext().setEntryEntityDtos(EntityTypeUtil.getEntryEntities(getEntityType()));
        // The list's entity id is the virtual entity's name that onGetControl assigned.
        billList.getContext().setBillListEntityId(billList.getEntityId());
        //过滤器内容
        billList.setListUserOption(new ListUserOption());
        //列表内容jsonArray
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new BillListDataProvider()));
        //设置F7控件
        billList.getContext().setLookup(true);
        //替换list
        Container container = getControl(KEY_FLEXPANELAP_1);
        // Puts the custom list in place of the container child with the same key, so the container
        // renders the replacement; only the first match is replaced.
        for (int i = 0; i < container.getItems().size(); i++) {
            if (KEY_BILL_LIST.equals(container.getItems().get(i).getKey())){
                container.getItems().set(i, billList);
                break;
            }
        }
        //增加列表列
        billList.addCreateListColumnsListener(this);
        if (isNotMultiSelect()){
            billList.setMulti(false);
        }
    }

    private boolean isNotMultiSelect() {
        //存在判断是否多选
        FormShowParameter fsp = getView().getFormShowParameter();
        String multiSelect = fsp.getCustomParam(KEY_PARAM_MULTI_SELECT);
        String expect = "false";
        // Comparing from the literal side is null-safe: an absent parameter gives false, meaning
        // multi-select.
        return expect.equals(multiSelect);
    }

    /**
     * 从界面参数初始化维度数据提供者
     */
    private void initFilterItemProvider(){
        //获取控件出参
        FormShowParameter fsp = getView().getFormShowParameter();
        String providerJson = fsp.getCustomParam(KEY_PARAM_PROVIDER);
        if (StringUtils.isNotEmpty(providerJson)){
            filterItemProvider = FilterItemProvider.fromJsonString(providerJson);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String labelName = filterItemProvider.getLabel().getName();
        Label title = getControl(KEY_TITLE);
        title.setText(labelName);
        if (isNotMultiSelect()){
            IdsF7BillList billList = getControl("billlistap");
            // In single-select mode the selected-items panel is hidden, since only one row can be
            // picked.
            getView().setVisible(false,billList.getContext().getF7SeletedControlId());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取控件出参的id恢复选中状态
        List<String> selectedIdList = filterItemProvider.getSelectedIdList();
        // A null or empty list restores nothing; null ids are skipped, and each other id is pushed
        // as a selected row before binding, so those rows show as checked.
        if (selectedIdList != null && !selectedIdList.isEmpty()) {
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            for (String pkId : selectedIdList) {
                if (pkId == null){
                    continue;
                }
                ListSelectedRow listSelectedRow = new ListSelectedRow(pkId, Boolean.TRUE);
                listSelectedRowCollection.add(listSelectedRow);
            }
            IdsF7BillList billList = getControl(KEY_BILL_LIST);
            billList.putSelectedRows(listSelectedRowCollection);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化赋值一个selectlist
        if (!isNotMultiSelect()){
            IdsF7BillList billList = getControl("billlistap");
            F7SelectedList f7SelectedList = getControl(billList.getContext().getF7SeletedControlId());
            if (f7SelectedList != null){
                f7SelectedList.addItems(
                        getF7SelectedItems(billList.getSelectedRows())
                );
            }
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        //注册selectedlist事件
        IdsF7BillList billList = getControl(KEY_BILL_LIST);
        // Panel listeners are needed only when the panel is shown, which is in multi-select mode.
        if (!isNotMultiSelect()){//多选时注册
            addF7SelectedListener(billList);
        }
        //按钮
        addClickListeners(KEY_BTN_OK);
        //searchAp的enter事件
        Search search = getControl(KEY_SEARCHAP);
        // The text is stored in the page cache before rebinding, because
        // BillListDataProvider.getData reads it from there on the reload.
        search.addEnterListener(
                (SearchEnterEvent searchEnterEvent) -> {
                    //1. cache缓存text
                    getCache().put(KEY_SEARCH_TEXT,searchEnterEvent.getText());
                    //2. billList 做刷新
                    billList.bindData(null);
                }
        );
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        String parentViewKey = KEY_GRIDVIEW;
        // Columns are appended after any existing ones, with the running size as sequence; with no
        // prior columns "number" gets 0 and "name" gets 1. The keys match the record fields read
        // elsewhere.
        columns.add(createListColumn("number","编码",columns.size(),parentViewKey));
        columns.add(createListColumn("name","名称",columns.size(),parentViewKey));
    }

    private ListColumn createListColumn(String key,String caption,int colIndex,String parentViewKey){
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setParentViewKey(parentViewKey);
        return col;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (KEY_BILL_LIST.equals(key)) {
            // Builds the replacement only once; later lookups already return an IdsF7BillList and
            // are left as they are. The original control's children are copied over, treating it
            // as a Container.
            if (!(e.getControl() instanceof IdsF7BillList)) {
                IdsF7BillList billList = new IdsF7BillList();
                billList.setKey(key);
                billList.setView(this.getView());
                MainEntityType entityType = this.getEntityType();
                billList.setEntityId(entityType.getName());
                billList.setEntityType(entityType);
                billList.getItems().addAll(e.<Container>getControl().getItems());
                //设置provider
                billList.setFilterItemProvider(filterItemProvider);
                e.setControl(billList);
            }
        }
    }

    /**
     * 转换f7 list
     * @param listSelectedRowCollection
     * @return
     */
    private List<ValueTextItem> getF7SelectedItems(ListSelectedRowCollection listSelectedRowCollection) {
        List<ValueTextItem> valueTextItems = new ArrayList<>();
        // Each primary key is turned into a string id and resolved through the provider; unknown
        // ids are skipped, and the text shown is the record's "name".
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            String id = String.valueOf(listSelectedRow.getPrimaryKeyValue());
            DynamicObject record = filterItemProvider.getDataById(id);
            if (record == null){
                continue;
            }
            valueTextItems.add(new ValueTextItem(id, record.getString("name")));
        }
        return valueTextItems;
    }

    /**
     * listrow点击后，重新加载selectedlist；
     * 删除后、清除所有后，恢复selecrowids，重新保存一次页面缓存
     * @param billList 列表控件
     */
    void addF7SelectedListener(IdsF7BillList billList) {
        //上下文中找控件
        F7SelectedList f7SelectedList = getControl(billList.getContext().getF7SeletedControlId());
        // If the context names no selected-list control, no panel listeners are registered.
        if (f7SelectedList != null) {
            //选中事件
            ListRowClickListener listRowadapter = new ListRowClickListener() {
                @Override
                public void listRowClick(ListRowClickEvent listRowClickEvent) {
                    // A row click adds the items for the rows carried by the click event to the
                    // panel.
                    f7SelectedList.addItems(getF7SelectedItems(listRowClickEvent.getListSelectedRowCollection()));
                }
            };

            billList.addListRowClickListener(listRowadapter);
            //remove事件
            f7SelectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> {
                // The removed item's id (the event parameter as a string) goes to
                // restoreSelection, then the page cache is saved so the list's selection survives
                // the next request.
                billList.restoreSelection(f7SelectedListRemoveEvent.getParam().toString());
                billList.getListCache().savePageCache();
            });
            //移除所有事件
            f7SelectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
                //clear selected rows
                billList.clearSelection();
                //do save
                billList.getListCache().savePageCache();
            });
            //排序事件
            f7SelectedList.addF7SelectedListSortListener(f7SelectedListSortEvent -> {
                //1.更新selrow table缓存
                //2.重新add入f7sellist
                ListSelectedRowCollection listSelectedRowCollection = billList.sortListSelectedRowsByKeys(f7SelectedListSortEvent.getSortItems());
                // The list reorders its selected rows by the panel's sort keys, and the panel is
                // refilled in that order.
                f7SelectedList.addItems(getF7SelectedItems(listSelectedRowCollection));
                //3.重新保存页面缓存
                billList.getListCache().savePageCache();
            });
            //4.清空选择事件
            billList.addClearSelectionListener(event -> {
                //只做UI效果
                f7SelectedList.removeAllItemsByClient();
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        if (KEY_BTN_OK.equals(btnKey)) {
            //重置每级纬度缓存
            resetSubDimlevel(filterItemProvider.getLabel().getId());

            //获取billlist被选中的row 并返回父界面
            IdsF7BillList billList = getControl(KEY_BILL_LIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Each selected row gets billNo = id plus the record's name and number; rows the
            // provider cannot resolve are still returned, unchanged.
            for (ListSelectedRow listSelectedRow : selectedRows) {
                //设置billNo、name、number
                String id = String.valueOf(listSelectedRow.getPrimaryKeyValue());
                DynamicObject record = filterItemProvider.getDataById(id);
                if (record == null) {
                    continue;
                }
                listSelectedRow.setBillNo(id);
                listSelectedRow.setName(record.getString("name"));
                listSelectedRow.setNumber(record.getString("number"));
            }
            // An empty selection is returned with the clear flag set, not as a plain empty
            // collection.
            if (selectedRows.isEmpty()) {
                selectedRows.setClearFlag(true);
            }
            getView().returnDataToParent(selectedRows);
            getView().close();
        }
    }

    //重置每级纬度缓存
    private void resetSubDimlevel(String currDimlevel){
        // Removes the session entry "ListData_<id>" and the page-cache entry "SelectedList_<id>"
        // for every label after the current one in getAllLabelId order. For ids [a, b, c] and
        // current b, the index is 1 and only c is cleared; if the current id is absent, indexOf
        // gives -1 and all are cleared; a null list clears nothing.
        List<String> allLabelIdList = filterItemProvider.getAllLabelId();
        //查找下级维度
        if (allLabelIdList != null) {
            int index = allLabelIdList.indexOf(currDimlevel);
            for (int i = 0; i < allLabelIdList.size(); i++) {
                String dimlevel = allLabelIdList.get(i);
                if (i > index){
                    //处理session缓存
                    SessionCache.get().remove("ListData_"+dimlevel);
                    //处理pagecache
                    getCache().remove("SelectedList_"+dimlevel);
                }
            }
        }
    }

    @Override
    public void destory() {
        super.destory();
        //参数回传
        filterItemProvider.saveChanges();
    }

    /**
     * Non-static so it can read the plugin's page cache and provider.
     */
    public class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            //从缓存中获取filter
            String search = FilterF7FormPlugin.this.getCache().get(KEY_SEARCH_TEXT);
            // Start and limit page through the provider, filtered by the last search text, which
            // is null before any search. The collection and total count are copied into the query
            // result so the list can show paging.
            QueryResult queryResult = filterItemProvider.getData(start, limit, search);
            this.getQueryResult().setCollection(queryResult.getCollection());
            this.getQueryResult().setDataCount(queryResult.getDataCount());
            return queryResult.getCollection();
        }
    }
}
