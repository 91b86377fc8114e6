/*
 * Runs a data-labelling page with three tab keys: predict, analysis and history. The predict and
 * analysis tabs share a paged list of prediction objects, and the analysis tab lists only marked
 * objects. The history tab has a grid of labelled bills whose tag cells save as soon as they
 * change. On opening, the page resolves a sub-service id, builds one filter control per configured
 * dimension or filter item, and computes a filter query. The bill list takes its columns from
 * field metadata fetched for that query and its rows from DataMarkDetailDataProvider, which gets
 * the same DataMarkDetailContext (ctx). Tab switches, refresh, reset and batch labels recompute
 * the query and refresh the list; row operations open a detail tab or draw two analysis charts in
 * a drawer.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.enumtype.AppConfigParameterEnum;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.enumtype.DataMarkListType;
import kd.ai.ids.core.enumtype.FilterItemBizTypeEnum;
import kd.ai.ids.core.enumtype.FilterItemTypeEnum;
import kd.ai.ids.core.enumtype.MarkTypeEnum;
import kd.ai.ids.core.enumtype.ModelConfigItemEnum;
import kd.ai.ids.core.enumtype.OutlierTagTypeEnum;
import kd.ai.ids.core.enumtype.SubParameterScopeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.query.data.DataMarkFilterItemQuery;
import kd.ai.ids.core.query.data.DeleteDataMarkQuery;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.data.SaveDataMarkQuery;
import kd.ai.ids.core.query.label.LabelItem;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.control.IdsFilterItemEdit;
import kd.ai.ids.plugin.tool.ControlTools;
import kd.ai.ids.plugin.tool.FormTools;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.ai.ids.plugin.tool.ShowTipsTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * One instance builds the list columns, handles tab selection and handles toolbar clicks. Mutable
 * state sits in ctx, which is built from the page cache, in the listener guard, and under
 * page-cache keys such as the filter label-id lists and the loading flag.
 */
public class DataMarkDetailListPlugin extends BaseFormPlugin implements CreateListColumnsListener, TabSelectListener, ItemClickListener {
    /**
     * 加载数据标注汇总信息
     */
    public static final String KEY_LOAD_DATA_MARK_SUMMARY = "loadDataMarkSummary";
    /**
     * 上次使用的预测维度类型标识
     */
    public static final String KEY_PREDIMENTTYPE_LAST_LABEL_ID = "predimenttype_last_label_id";
    /**
     * 所有的预测维度类型标识
     */
    public static final String KEY_PREDIMENTTYPE_ALL_LABEL_ID = "predimenttype_all_label_id";
    /**
     * 仅维度的预测维度类型标识
     */
    public static final String KEY_PREDIMENTTYPE_DIM_LABEL_ID = "predimenttype_dim_label_id";

    /**
     * 预测维度类型名称缓存前缀
     */
    public static final String KEY_PREDIMENTTYPE_LABEL_NAME = "predimenttype_label_name_";
    /**
     * 已标注对象数量
     */
    private static final String KEY_LABEL_MARKED_OBJ_COUNT = "markedobjcount";
    /**
     * 未标注对象数量
     */
    private static final String KEY_LABEL_UNMARK_OBJ_COUNT = "unmarkobjcount";
    /**
     * 已标注对象记录数量
     */
    private static final String KEY_LABEL_MARKED_OBJ_RECORD_COUNT = "markedobjrecordcount";
    /**
     * 人工标注单据数量
     */
    private static final String KEY_LABEL_MARKED_BILL_COUNT = "markedbillcount";
    /**
     * 标注前误差值
     */
    private static final String KEY_LABEL_BEFORE_MARK_ERROR = "beforemarkerror";
    /**
     * 标注后误差值
     */
    private static final String KEY_LABEL_AFTER_MARK_ERROR = "aftermarkerror";
    /**
     * 标注前误差百分比
     */
    private static final String KEY_LABEL_BEFORE_MARK_ERROR_PERCENT = "beforemarkerrorpercent";
    /**
     * 标注后误差百分比
     */
    private static final String KEY_LABEL_AFTER_MARK_ERROR_PERCENT = "aftermarkerrorpercent";
    /**
     * 误差变化的向量显示控件
     */
    private static final String KEY_VECTORAP_CHANGE_ERROR = "vectorapchangeerror";
    /**
     * 误差变化值
     */
    private static final String KEY_DECIMAL_CHANGE_ERROR = "decimalchangeerror";
    /**
     * 误差变化百分比
     */
    private static final String KEY_LABEL_CHANGE_ERROR_PERCENT = "labelchangeerrorpercent";
    /**
     * 默认查询字段列表
     */
    private static final String[] QUERY_FIELD_LIST = new String[]{
            "fpretimetype", "1"};
    /**
     * 应用未上线确认标识
     */
    private static final String KEY_BTN_UN_ONLINE_OK = "btnunonlineok";
    /**
     * 刷新按钮
     */
    private static final String KEY_BTN_REFRESH = "btnrefresh";
    /**
     * 重置按钮
     */
    private static final String KEY_BTN_RESET = "btnreset";
    /**
     * 预测维度类型过滤控件前缀
     */
    private static final String KEY_MULBD_PREFIX = "predimenttype";
    /**
     * 单据列表控件标识
     */
    private static final String KEY_BILL_LIST_AP_ITEM_DATA_MARK = "billlistapitemdatamark";
    /**
     * 网格视图控件标识
     */
    private static final String KEY_LIST_GRID_VIEW_ITEM_DATA_MARK = "listgridviewitemdatamark";
    /**
     * 操作列控件标识
     */
    private static final String KEY_LIST_OP_COLUMN_MARK = "listopcolumnmark";
    /**
     * 时间段选择控件标识
     */
    private static final String KEY_DATARANGEEDIT_TIME = "daterangeedittime";
    /**
     * 进入并标注操作标识
     */
    private static final String KEY_OPERATE_KEY_ENTER_AND_MARK = "enterandmark";
    /**
     * 标注操作标识
     */
    private static final String KEY_OPERATE_KEY_MARK = "datamark";
    /**
     * 分析操作标识
     */
    private static final String KEY_OPERATE_KEY_MARK_ANALYSIS = "markanalysis";
    /**
     * 按子项批量标注按钮标识
     */
    private static final String KEY_BTN_ITEM_BATCH_MARK = "btnitembatchmark";
    /**
     * 过滤面板
     */
    private static final String KEY_FLEX_PANELAP_FILTER = "flexpanelapfilter";
    /**
     * Panel hidden by afterBindData and hidden again on the predict tab; only the analysis branch
     * of tabSelected makes it visible.
     */
    private static final String KEY_FLEX_EMPTY_FILTER = "flexemptyfilter";
    /**
     * 初始化处理上下文
     */
    private DataMarkDetailContext ctx = null;

    /**
     * Guard for the bill list listeners. getAndSet(true) returns false only on its first call, so
     * a repeated initialize on the same instance does not register the column, data-provider and
     * pager listeners a second time.
     */
    private AtomicBoolean initBillListListener = new AtomicBoolean(false);

    // region 预测历史标注相关变量
    /**
     * Tab标识
     */
    private static final String KEY_TABAP = "tabap";
    /**
     * 待标注异常预测记录Flex Panel控件
     */
    private static final String KEY_FLEX_PREDICT_OUTLIER = "flexpredictoutlier";
    /**
     * 标注历史异常预测记录Flex Panel控件
     */
    private static final String KEY_FLEX_HISTORY_OUTLIER = "flexhistoryoutlier";
    /**
     * ListBox控件
     */
    private static final String KEY_LIST_BOX = "listbox";
    /**
     * 当前标注生效的异常预测记录ListItem项
     */
    private static final String KEY_LIST_BOX_ITEM_MARK_ENTRY = "markentry";
    /**
     * Tab页前缀
     */
    private static final String KEY_TAB_PAGE_PREFIX = "tabpage_";
    /**
     * 异常预测Tab页标识
     */
    private static final String KEY_TAB_KEY_PREDICT = "predict";
    /**
     * 已标注分析Tab页标识
     */
    private static final String KEY_TAB_KEY_ANALYSIS = "analysis";
    /**
     * 异常标注历史Tab页标识
     */
    private static final String KEY_TAB_KEY_HISTORY = "history";
    /**
     * 过滤项列表
     */
    private static final String KEY_FLEX_FILTER_ITEM_LIST = "flexpanelap3";
    /**
     * ListBox记录面板
     */
    private static final String KEY_FLEX_LISTBOX_OUTLIER = "flexlistboxoutlier";
    /**
     * 过滤面板容器
     */
    private static final String KEY_FLEX_FILTER_WRAP = "flexfilterwrap";
    /**
     * 待标注异常预测明细记录列表
     */
    private static final String KEY_FLEX_PREDICT_DATA_LIST = "flexpredictdatalist";
    /**
     * 是否初始化页面数据
     */
    private static final String KEY_IS_INIT_PAGE_DATA = "is_init_page_data";
    /**
     * 删除单据标注按钮Key
     */
    private static final String KEY_BTN_DEL_MARK_BILL = "btndelmarkbill";
    /**
     * 单据标注分录
     */
    private static final String KEY_ENTRY_ENTITY_BILL = "billentryentity";
    /**
     * 明细分录ID
     */
    private static final String KEY_F_ENTRY_ID = "fentryid";
    /**
     * 过滤控件Key
     */
    private static final String KEY_FLEX_FILTER = "flexfilter";
    /**
     * 过滤按钮Key
     */
    private static final String KEY_BTN_FILTER = "btnfilter";
    /**
     * 过滤按钮向量图标Key
     */
    private static final String KEY_VECTOR_FILTER = "vectorfilter";
    /**
     * 过滤栏缓存Key
     */
    private static final String KEY_IS_FOLD_FILTER = "isFoldFilter";
    /**
     * 标注列
     */
    private static final String KEY_LISTOPCOLUMNMARK = "listopcolumnmark";
    /**
     * 标注汇总
     */
    private static final String KEY_FLEX_MARK_SUMMARY = "flexmarksummary";
    /**
     * 标注误差
     */
    private static final String KEY_FLEX_MARK_ERROR = "flexmarkerror";
    /**
     * 分析控件
     */
    private static final String KEY_CUSTOMCONTROLAP_STACKED = "ai_ids_data_mark_analysis";
    /**
     * 标注影响程度控件
     */
    private static final String KEY_CUSTOMCONTROLAP_BAR = "ai_ids_dm_tag_influence";
    /**
     * Layer图层
     */
    private static final String KEY_FLEX_LAYER = "flexlayer";
    /**
     * 抽屉阴影
     */
    private static final String KEY_FLEX_DRAWER_SHADOW = "flexdrawershadow";
    /**
     * 预测项目
     */
    private static final String KEY_LABEL_PREDICT_ITEM = "labelpredictitem";
    /**
     * 关闭向量控件
     */
    private static final String KEY_VECTORAP_CLOSE = "vectorapclose";
    /**
     * 工具栏
     */
    private static final String KEY_TOOLBARAP = "toolbarap";
    /**
     * 按子项批量标注
     */
    private static final String KEY_BARITEMAP_ITEM_BATCH_MARK = "baritemapitembatchmark";


    // endregion
    private boolean getIsInitPageData() {
        // The flag is true only while loadOutlierBillEntry is filling the history grid.
        // propertyChanged reads it to tell its own setValue calls apart from user edits of tag and
        // customtag.
        String isInit = this.getCache().get(KEY_IS_INIT_PAGE_DATA);
        // A missing or empty cache value counts as not loading, so edits are saved.
        return StringUtils.isNotEmpty(isInit) ? Boolean.parseBoolean(isInit) : false;
    }

    /**
     * The context must exist before any listener can use it, because the data provider, the pager
     * listener and every later handler share this same ctx object.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 初始化处理上下文
        this.ctx = new DataMarkDetailContext(this.getCache());
        // The same form id is set as bill form, entity and entry entity. The rows themselves come
        // from the data provider registered below.
        BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
        billList.setBillFormId("ids_data_mark_details");
        billList.setEntityId("ids_data_mark_details");
        billList.setEntryEntity("ids_data_mark_details");

        // The column listener makes createListColumns run on each list build, which replaces the
        // designed columns with ones read from the field metadata.
        if (!this.initBillListListener.getAndSet(true)) {
            billList.addCreateListColumnsListener(this);
            // Each provider created for the list gets this plugin's ctx. That object holds the
            // current filter query and the page index and size written by the pager listener
            // below.
            billList.addCreateListDataProviderListener(args ->
                    args.setListDataProvider(
                            new DataMarkDetailDataProvider()
                                    .setCtx(this.ctx)
                    )
            );
            // Pager clicks copy the chosen page index and rows per page into ctx, where the data
            // provider sharing ctx can read them.
            billList.addPagerClickListener((PagerClickEvent pagerClickEvent) -> {
                //获取当前页以及每页记录数量
                int currentPageIndex = pagerClickEvent.getCurrentPageIndex();
                int pageRows = pagerClickEvent.getPageRows();
                this.ctx.setPageIndex(currentPageIndex);
                this.ctx.setPageSize(pageRows);
            });
        }
    }

    /**
     * Listeners are registered here, apart from the list listeners added in initialize.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides the toolbar-style buttons, the drawer's close icon and its shadow panel are
        // registered, so clicking the shadow closes the analysis drawer the same way the close
        // icon does.
        this.addClickListeners(KEY_BTN_REFRESH, KEY_BTN_RESET,
                KEY_BTN_DEL_MARK_BILL, KEY_BTN_FILTER, KEY_VECTOR_FILTER, KEY_BTN_ITEM_BATCH_MARK,
                KEY_VECTORAP_CLOSE, KEY_FLEX_DRAWER_SHADOW);
        // Tab changes go to tabSelected, which switches the layout, resets the query and reloads
        // the data for the chosen tab.
        final Tab tab = this.getControl(KEY_TABAP);
        tab.addTabSelectListener(this);

        // Toolbar item clicks go to itemClick, where only the batch-label item is acted on.
        Toolbar toolbar = (Toolbar) this.getView().getControl(KEY_TOOLBARAP);
        toolbar.addItemClickListener(this);
    }

    /**
     * Handles toolbar items; every key except the batch-label item is left to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        RequestContext.get();
        String itemKey = evt.getItemKey();
        // Opens the labelling dialog for the selected list rows; with no selection, showMarkForm
        // only shows a tip.
        if (StringUtils.equalsIgnoreCase(itemKey, KEY_BARITEMAP_ITEM_BATCH_MARK)) {
            this.showMarkForm();
        }
    }

    /**
     * Routes button and panel clicks by control key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        final Control ctl = (Control) evt.getSource();
        final String evtKey = ctl.getKey();
        super.click(evt);
        // Several keys share a branch: the filter button and its icon both toggle the filter
        // panel, and the close icon and the shadow both close the drawer.
        switch (evtKey) {
            case KEY_BTN_REFRESH:
                // Refresh reuses the current query with isInit false, so the default query saved
                // for reset stays as it was.
                this.refreshBillList(false, this.ctx.getCurFilterItemQuery());
                break;
            //标注筛选条件重置
            case KEY_BTN_RESET:
                // Reset clears the filter controls, cached selections and date range first, then
                // reloads with isInit true, so a new query is built from the cleared controls and
                // also stored as the default.
                this.resetQueryCondition();
                this.refreshBillList(true, null);
                break;
            //删除单据已标注记录
            case KEY_BTN_DEL_MARK_BILL:
                EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
                // Row indexes of the history grid are checked here before asking for confirmation;
                // deleteBatchMarkBill reads the selection again after the user answers.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    String msg = ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin");
                    this.getView().showTipNotification(msg);
                } else {
                    final String msg = ResManager.loadKDString("删除选中的记录后将无法恢复，\r\n确定要删除记录吗？", "MarkOutlierTagListPlugin_2", "ai-ids-plugin");
                    // The callback id equals the button key; confirmCallBack matches it and
                    // deletes only when the result is Yes.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_BTN_DEL_MARK_BILL, this);
                    this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Delete, confirmCallBackListener, null, "");
                }
                break;
            case KEY_BTN_FILTER:
            case KEY_VECTOR_FILTER:
                // Passing true toggles the fold state read from the cache rather than re-applying
                // it.
                this.expandOrFoldFilterPanel(true);
                break;
            //关闭标注分析
            case KEY_VECTORAP_CLOSE:
            case KEY_FLEX_DRAWER_SHADOW:
                // Hiding the layer closes the analysis drawer that the markanalysis operation
                // opened.
                this.getView().setVisible(Boolean.FALSE, KEY_FLEX_LAYER);
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides the filter panel. With isAutoSwitch true the cached state is flipped: folded
     * becomes expanded and the reverse. With false the cached state is applied as it is. A missing
     * cache entry counts as folded, so on first open the panel is folded and the first click
     * expands it.
     */
    private void expandOrFoldFilterPanel(boolean isAutoSwitch) {
        //查询缓存中是否已折叠过滤面板
        String isFoldFilter = AppCache.get().get(KEY_IS_FOLD_FILTER);
        // Default when nothing is cached yet.
        boolean isFold = true;
        if (StringUtils.isNotEmpty(isFoldFilter)) {
            isFold = Boolean.parseBoolean(isFoldFilter);
        }
        Vector vector = this.getControl(KEY_VECTOR_FILTER);
        // Scratch maps for the button text: the fold or expand helper puts a zh_CN caption into
        // map1 and sets map2's 'text' entry to map1 before updating the button metadata.
        Map<String, String> map1 = new HashMap<>();
        Map<String, Object> map2 = new HashMap<>();
        // 自动切换
        if (isAutoSwitch) {
            if (isFold) {
                this.expandFilterPanel(vector, map1, map2);
            } else {
                this.foldFilterPanel(vector, map1, map2);
            }
        } else {
            if (isFold) {
                this.foldFilterPanel(vector, map1, map2);
            } else {
                this.expandFilterPanel(vector, map1, map2);
            }
        }
    }

    private void foldFilterPanel(Vector vector, Map<String, String> map1, Map<String, Object> map2) {
        // The new state is stored before the UI changes, so the next toggle reads folded. Then the
        // panel is hidden and the caption and icon change to their expand form.
        AppCache.get().put(KEY_IS_FOLD_FILTER, Boolean.TRUE.toString(), 604800);
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_FILTER);
        map1.put("zh_CN", "展开过滤");
        map2.put("text", map1);
        this.getView().updateControlMetadata(KEY_BTN_FILTER, map2);
        vector.setFontClass("kdfont kdfont-zhankai4");
    }

    private void expandFilterPanel(Vector vector, Map<String, String> map1, Map<String, Object> map2) {
        // The mirror of foldFilterPanel: it stores the expanded state, shows the panel and sets
        // the fold caption and icon.
        AppCache.get().put(KEY_IS_FOLD_FILTER, Boolean.FALSE.toString(), 604800);
        this.getView().setVisible(Boolean.TRUE, KEY_FLEX_FILTER);
        map1.put("zh_CN", "收起过滤");
        map2.put("text", map1);
        this.getView().updateControlMetadata(KEY_BTN_FILTER, map2);
        vector.setFontClass("kdfont kdfont-shouqi7");
    }

    /**
     * Maps the list selection to object codes. Each selected row's primary key is a row index into
     * ctx's bill data list, so the selection must come from the list built from that same data.
     * When nothing is selected, it shows a tip and returns null instead of an empty list.
     */
    private List<String> getSelectedFpredimentypeCodeList() {
        // 选中记录
        BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            String msg = ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin");
            this.getView().showTipNotification(msg);
            return null;
        }
        List<String> fpredimentypeCodeList = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            // The primary key is a Long row index. For example, key 2 reads billDataList.get(2)
            // and takes its fpredimentypeCode.
            long rowIndex = (Long) listSelectedRow.getPrimaryKeyValue();
            List<JSONObject> billDataList = this.ctx.getBillDataList();
            JSONObject rowData = billDataList.get((int) rowIndex);
            String fpredimentypeCode = rowData.getString("fpredimentypeCode");
            fpredimentypeCodeList.add(fpredimentypeCode);
        }
        return fpredimentypeCodeList;
    }

    /**
     * Opens the labelling dialog as a modal for every selected object code. The dialog gets item
     * mark type, the sub-service id and isMark NO. Nothing opens without a selection. The dialog's
     * return data arrives in closedCallBack, which reads the selection again to know which objects
     * to save.
     */
    private void showMarkForm() {
        List<String> fpredimentypeCodeList = this.getSelectedFpredimentypeCodeList();
        if (CollectionUtils.isNotEmpty(fpredimentypeCodeList)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ids_mark_outlier_tag_dlg");

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("fpredimentypeCodeList", fpredimentypeCodeList);
            customParams.put("fmarktype", MarkTypeEnum.ITEM.getId());
            customParams.put("subServiceId", this.ctx.getSubServiceId());
            customParams.put("isMark", YesNoEnum.NO.getKey());
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // closedCallBack matches this action id to apply the dialog's result.
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_BTN_ITEM_BATCH_MARK));
            this.getView().showForm(showParameter);
        }
    }


    /**
     * Deletes bill labels for the selected history-grid rows with one service call per row, each
     * carrying a single entry id and the row's object code. Each row is logged as a success or a
     * failure. A failure also shows the service's message, and the loop goes on with the next row.
     * Afterwards a success tip is shown and the grid is reloaded from the service.
     */
    private void deleteBatchMarkBill() {
        RequestContext rc = RequestContext.get();
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
        DynamicObjectCollection entityDoc = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY_BILL);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            String msg = ResManager.loadKDString("请选择要操作的数据", "Common_Select_Operation_Data", "ai-ids-plugin");
            this.getView().showTipNotification(msg);
        } else {
            // The mark type is used only in the log text here; the delete query itself carries
            // object code, entry ids, sub-service id and user.
            final String fmarkType = MarkTypeEnum.BILL.getId();
            //逐行删除选中的标注
            for (int selectRow : selectRows) {
                List<String> fentryidList = new ArrayList<>(1);
                // Selected indexes point into the entry collection read before the loop; rows are
                // not removed locally, so the indexes stay valid until the reload at the end.
                DynamicObject dynamicObject = (DynamicObject) entityDoc.get(selectRow);
                fentryidList.add(dynamicObject.getString(KEY_F_ENTRY_ID));
                String fpredimentypeCode = dynamicObject.getString("fpredimentypecode");
                //构造删除对象
                DeleteDataMarkQuery deleteDataMarkQuery = new DeleteDataMarkQuery();
                deleteDataMarkQuery.setFpredimentypeCode(fpredimentypeCode);
                deleteDataMarkQuery.setSubServiceId(this.ctx.getSubServiceId());
                deleteDataMarkQuery.setFuserid(rc.getUid());
                deleteDataMarkQuery.setFusername(rc.getUserName());
                deleteDataMarkQuery.setFentryidList(fentryidList);
                BaseResult baseResult = this.dataMarkService().deleteBatchMark(rc.getOrgId(), deleteDataMarkQuery);
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    LogServiceHelper.addLog(this.getView(), "删除标注",
                            String.format("类型:%s, 标识:%s，删除成功", fmarkType, fpredimentypeCode));
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());
                    LogServiceHelper.addLog(this.getView(), "删除标注",
                            String.format("类型:%s, 标识:%s，删除失败", fmarkType, fpredimentypeCode));
                }
            }
            // The reload replaces all grid rows with what the service now returns, so deleted
            // labels disappear from the grid.
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "Common_Delete_Success", "ai-ids-plugin"));
            this.loadOutlierBillEntry();
        }
    }

    /**
     * Handles the list operation-column clicks, which come in as Donothing operations; other
     * operation sources are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            // 'View and label' and 'label' both open the same detail tab. Which one a row offers
            // depends on its ismark value, set by the package-data listener in createListColumns.
            String operateKey = donothing.getOperateKey();
            // region 进入并标注，标注
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_OPERATE_KEY_ENTER_AND_MARK) ||
                    StringUtils.equalsIgnoreCase(operateKey, KEY_OPERATE_KEY_MARK)) {
                BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
                // Uses the row whose operation was clicked; without one there is nothing to open.
                ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                if (listSelectedRow == null) {
                    return;
                }
                long rowIndex = (Long) listSelectedRow.getPrimaryKeyValue();
                List<JSONObject> billDataList = this.ctx.getBillDataList();
                JSONObject rowData = billDataList.get((int) rowIndex);
                String fpredimentypeCode = rowData.getString("fpredimentypeCode");
                String fpredimentypeCodeName = rowData.getString("fpredimentypeCodeName");
                // The display name joins levels with '->'. It is split so that the last level
                // becomes the short name for the tab caption. Example: 'East->Shop->Widget Pro'
                // gives 'Widget Pro', which is longer than six characters and becomes 'Widget...'.
                fpredimentypeCodeName = fpredimentypeCodeName.replaceAll("->", "====");
                String[] predimentypeCodeNameArr =
                        StringUtils.split(fpredimentypeCodeName, "====");
                String preObjName = predimentypeCodeNameArr != null && predimentypeCodeNameArr.length > 0 ?
                        predimentypeCodeNameArr[predimentypeCodeNameArr.length - 1] : "";
                if (preObjName.length() > 6) {
                    preObjName = String.format("%s...", preObjName.substring(0, 6));
                }
                // 标注
                String caption = ResManager.loadKDString("标注详情", "ModelAnaOutlierDetailListPlugin_2", "ai-ids-plugin");
                String appNumber = "ids";
                // The ids app's id is set both as the form's app id and as the 'appid' custom
                // param of the new tab.
                String appId = AppMetadataCache.getAppInfo(appNumber).getAppId();
                final IFormView mainView = this.getView().getMainView();
                if (mainView != null) {
                    final String mainViewPageId = mainView.getPageId();
                    // Page ids combine a prefix with the main view's page id. The app view is
                    // 'ids' plus the main page id, and each object's detail tab is its object code
                    // plus the main page id, so there is at most one tab per object per main
                    // window.
                    String appPageId = appNumber + mainViewPageId;
                    String billPageId = fpredimentypeCode + mainViewPageId;
                    // If a detail tab for this object is already open, it is activated under the
                    // same caption instead of a second tab being opened.
                    if (null != mainView.getViewNoPlugin(billPageId)) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("view", this.getView());
                        hashMap.put("appname", String.format("%s-%s", caption, preObjName));
                        hashMap.put("formnumber", "ids_outlier_mark_detail");
                        hashMap.put("parametertype", FormShowParameter.class.getSimpleName());
                        PopAppUtils.activatePage(billPageId, this.getView(), hashMap);
                    } else {
                        FormShowParameter formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId("ids_outlier_mark_detail");
                        formShowParameter.setCaption(String.format("%s-%s", caption, preObjName));
                        formShowParameter.setAppId(appId);
                        formShowParameter.setCustomParam("appid", appId);

                        Map<String, Object> customParams = new HashMap<>();
                        customParams.put("fpredimentypeCode", fpredimentypeCode);
                        customParams.put("fpredimentypeCodeName", rowData.getString("fpredimentypeCodeName"));
                        formShowParameter.setCustomParams(customParams);
                        // 标注页面显示类型为子页签
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                        // billPageId由预测对象编码和主页面PageId组成
                        formShowParameter.setPageId(billPageId);
                        // The new tab is opened from the ids app view; if that view is not found,
                        // nothing opens. sendFormAction passes that view's pending action through
                        // the current request.
                        IFormView fromView = this.getView().getView(appPageId);
                        if (fromView != null) {
                            fromView.showForm(formShowParameter);
                            // Only here, when the app view exists, does the detail form actually
                            // get shown.
                            this.getView().sendFormAction(fromView);
                        }
                    }

                }
            }
            // endregion
            // region 分析
            else if (StringUtils.equalsIgnoreCase(operateKey, KEY_OPERATE_KEY_MARK_ANALYSIS)) {
                // Analysis branch: it loads both charts for the row's object and time type, titles
                // the drawer with the full object name and shows the layer; click hides it again.
                BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
                ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                if (listSelectedRow == null) {
                    return;
                }
                long rowIndex = (Long) listSelectedRow.getPrimaryKeyValue();
                List<JSONObject> billDataList = this.ctx.getBillDataList();
                JSONObject rowData = billDataList.get((int) rowIndex);
                String fpredimentypeCode = rowData.getString("fpredimentypeCode");
                String fpredimentypeCodeName = rowData.getString("fpredimentypeCodeName");
                // fpretimetype is a hidden column in the list (see createListColumns). It is read
                // from the row data and sent to both analysis calls.
                String fpretimetype = rowData.getString("fpretimetype");
                // 标注分析
                this.getDataMarkAnalysis(fpredimentypeCode, fpretimetype);
                // 标注影响程度分析
                this.getDataMarkTagInfluenceAnalysis(fpredimentypeCode, fpretimetype);
                this.setLabelText(KEY_LABEL_PREDICT_ITEM, fpredimentypeCodeName);
                this.getView().setVisible(Boolean.TRUE, KEY_FLEX_LAYER);
            }
            // endregion
        }
    }

    /**
     * 重置查询条件
     */
    private void resetQueryCondition() {

        // 取消当前选中的预测维度类型
        this.clearPredimentTypeFilterData();
        // 设置默认
        DataMarkFilterItemQuery defaultFilterItemQuery = this.ctx.getDefaultFilterItemQuery();
        // The default query is the object saved by the last loadChartData call with isInit true.
        // Here it is reset in place to page 1 with no ordering and no extra filters, so the stored
        // default changes too.
        if (defaultFilterItemQuery != null) {
            defaultFilterItemQuery.setCurrent(1L);
            defaultFilterItemQuery.setOrderByExpr(null);
            defaultFilterItemQuery.setFilters(null);
        }
        // Set even when the default is null, which leaves no current query; onGetControl then
        // builds filter controls with empty label-id lists.
        this.ctx.setCurFilterItemQuery(defaultFilterItemQuery);
        // 获取时间选择控件
        if (defaultFilterItemQuery != null) {
            // The date range is cleared only when a default exists. loadChartData reads these two
            // fields, so empty fields mean no start or end time in the next query.
            DateRangeEdit timeDateRangeEdit = this.getControl(KEY_DATARANGEEDIT_TIME);
            String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
            String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
            this.getModel().setValue(keyTimeStartDate, null);
            this.getModel().setValue(keyTimeEndDate, null);
        }
    }

    /**
     * For every label id that has ever had a filter control, it drops the cached 'ListData_' and
     * 'SelectedList_' entries for that id and empties the control's client value 'v'. This clears
     * the visible selections and the data cached behind them.
     */
    private void clearPredimentTypeFilterData() {
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        List<String> allLabelIdList = this.getCache().getAsList(KEY_PREDIMENTTYPE_ALL_LABEL_ID, String.class);
        for (String key : allLabelIdList) {
            this.getCache().remove("ListData_" + key);
            this.getCache().remove("SelectedList_" + key);
            clientViewProxy.setFieldProperty(KEY_MULBD_PREFIX + "_" + key, "v", new Object[0]);
        }
    }

    /**
     * Adds one entry for a label id, with the selected numbers of its filter control joined by
     * commas. For example, A01 and A02 give 'A01,A02'. With no selection the fixed value '-1' is
     * sent instead.
     */
    private void buildFilterItemValuesDTOList(List<FilterItemValuesDTO> filterItemValuesDTOList, String labelId) {
        String fieldKey = KEY_MULBD_PREFIX + "_" + labelId;
        // getControl for 'predimenttype_' plus the id goes through onGetControl, which builds the
        // IdsFilterItemEdit when the form has none.
        IdsFilterItemEdit edit = getControl(fieldKey);
        List<String> numberList = edit.getSelectedNumberList();
        FilterItemValuesDTO filterItem = new FilterItemValuesDTO();
        filterItem.setLabelId(labelId);
        // Fallback value used when the control has no selected numbers.
        String values = "-1";
        if (numberList != null && !numberList.isEmpty()) {
            values = String.join(",", numberList);
        }
        filterItem.setValues(values);
        filterItemValuesDTOList.add(filterItem);
    }

    /**
     * Saves one bill label at once when the tag or customtag cell of a history-grid row changes,
     * skipping changes caused by loadOutlierBillEntry filling the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        RequestContext rc = RequestContext.get();
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change of the set is read; its row entity supplies the entry id, object
        // code, tag type and the other tag.
        ChangeData newData = changeData[0];
        boolean isInitPageData = this.getIsInitPageData();
        //标签变更
        if (StringUtils.equalsIgnoreCase(name, "tag")) {
            if (!isInitPageData) {
                // A null new value becomes an empty tag, which together with an empty custom tag
                // leads to the row being deleted after the save.
                String tag = newData.getNewValue() != null ? changeData[0].getNewValue().toString() : "";
                tag = StrUtils.trimSplitChar(tag);
                String ftagname = null;
                // A non-empty tag number must still exist and be enabled. Otherwise a tip names
                // the tag and the method returns without calling the service.
                if (StringUtils.isNotEmpty(tag)) {
                    DynamicObject tagDo = BusinessDataServiceHelper.loadSingle("ids_mark_outlier_tag",
                            "name,status,allowtimeconfig", new QFilter("number", "=", tag).toArray());
                    if (tagDo == null) {
                        String msg = ResManager.loadKDString("数据标签【%s】已被删除，保存失败", "MarkOutlierTagDlgFormPlugin_4", "ai-ids-plugin");
                        ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                                String.format(msg, tag), BaseResult.FAIL);
                        // 不能保存标签
                        return;
                    }
                    if (!tagDo.getBoolean("status")) {
                        String msg = ResManager.loadKDString("数据标签【%s】已被禁用，保存失败", "MarkOutlierTagDlgFormPlugin_3", "ai-ids-plugin");
                        ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                                String.format(msg, tag), BaseResult.FAIL);
                        // 不能保存标签
                        return;
                    }
                    ftagname = tagDo.getString("name");
                }
                DynamicObject dataEntity = newData.getDataEntity();
                String fentryid = dataEntity.getString(KEY_F_ENTRY_ID);
                String fpredimentypeCode = dataEntity.getString("fpredimentypecode");
                // The save always carries both values for a single entry id and object code: the
                // new tag with the row's current custom tag, at bill mark type, with user and
                // sub-service id.
                SaveDataMarkQuery saveDataMarkQuery = new SaveDataMarkQuery();
                saveDataMarkQuery.setFtag(tag);
                String customTag = dataEntity.getString("customtag");
                customTag = StrUtils.trimSplitChar(customTag);
                String ftagtype = dataEntity.getString("ftagtype");
                saveDataMarkQuery.setFcustomTag(customTag);
                saveDataMarkQuery.setFentryidList(Collections.singletonList(fentryid));
                saveDataMarkQuery.setFmarktype(MarkTypeEnum.BILL.getId());
                saveDataMarkQuery.setFpredimentypeCodeList(Collections.singletonList(fpredimentypeCode));
                saveDataMarkQuery.setSubServiceId(this.ctx.getSubServiceId());
                saveDataMarkQuery.setFuserid(rc.getUid());
                saveDataMarkQuery.setFusername(rc.getUserName());
                saveDataMarkQuery.setFtagtype(ftagtype);
                saveDataMarkQuery.setFtagname(ftagname);
                BaseResult baseResult = this.dataOutlierAnaService().saveMark(rc.getOrgId(), saveDataMarkQuery);
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    // When both tag and custom tag are empty, the row has no label left. It is
                    // removed and the grid is reloaded so it matches the service.
                    if (StringUtils.isEmpty(customTag) && StringUtils.isEmpty(tag)) {
                        this.getModel().deleteEntryRow(KEY_ENTRY_ENTITY_BILL, newData.getRowIndex());
                        this.loadOutlierBillEntry();
                    }
                    String msg = ResManager.loadKDString("保存成功", "Common_Save_Success", "ai-ids-plugin");
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
                    LogServiceHelper.addLog(this.getView(), "保存标注",
                            String.format("类型:%s, 标识:%s，保存标注-成功", saveDataMarkQuery.getFmarktype(), fpredimentypeCode));
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());
                    LogServiceHelper.addLog(this.getView(), "保存标注",
                            String.format("类型:%s, 标识:%s，保存标注-失败", saveDataMarkQuery.getFmarktype(), fpredimentypeCode));
                }
            }
        } else if (StringUtils.equalsIgnoreCase(name, "customtag")) {
            // 修改自定义标注逻辑
            if (!isInitPageData) {
                // The custom-tag branch mirrors the tag branch. Here the row's current tag is
                // loaded only to get its display name, and an unknown tag leaves that name empty.
                String customTag = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
                DynamicObject dataEntity = newData.getDataEntity();
                // 获取标签名称
                String tag = dataEntity.getString("tag");
                // Loads the row's tag by its number only to take its name for the save query.
                DynamicObject tagDo = BusinessDataServiceHelper.loadSingle("ids_mark_outlier_tag",
                        "name,status,allowtimeconfig",
                        new QFilter("number", "=", tag).toArray());
                String ftagname = "";
                if (tagDo != null) {
                    ftagname = tagDo.getString("name");
                }
                String ftagtype = dataEntity.getString("ftagtype");
                customTag = StrUtils.trimSplitChar(customTag);
                tag = StrUtils.trimSplitChar(tag);
                String fentryid = dataEntity.getString(KEY_F_ENTRY_ID);
                String fpredimentypeCode = dataEntity.getString("fpredimentypecode");
                SaveDataMarkQuery saveDataMarkQuery = new SaveDataMarkQuery();
                saveDataMarkQuery.setFtag(tag);
                saveDataMarkQuery.setFcustomTag(customTag);
                saveDataMarkQuery.setFentryidList(Collections.singletonList(fentryid));
                saveDataMarkQuery.setFmarktype(MarkTypeEnum.BILL.getId());
                saveDataMarkQuery.setFpredimentypeCodeList(Collections.singletonList(fpredimentypeCode));
                saveDataMarkQuery.setSubServiceId(this.ctx.getSubServiceId());
                saveDataMarkQuery.setFuserid(rc.getUid());
                saveDataMarkQuery.setFusername(rc.getUserName());
                saveDataMarkQuery.setFtagtype(ftagtype);
                saveDataMarkQuery.setFtagname(ftagname);
                BaseResult baseResult = this.dataOutlierAnaService().saveMark(rc.getOrgId(), saveDataMarkQuery);
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    if (StringUtils.isEmpty(customTag) && StringUtils.isEmpty(tag)) {
                        this.getModel().deleteEntryRow(KEY_ENTRY_ENTITY_BILL, newData.getRowIndex());
                        this.loadOutlierBillEntry();
                    }
                    String msg = ResManager.loadKDString("保存成功", "Common_Save_Success", "ai-ids-plugin");
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
                    LogServiceHelper.addLog(this.getView(), "保存标注",
                            String.format("类型:%s, 标识:%s，保存自定义标注-成功", saveDataMarkQuery.getFmarktype(), fpredimentypeCode));
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());
                    LogServiceHelper.addLog(this.getView(), "保存标注",
                            String.format("类型:%s, 标识:%s，保存自定义标注-失败", saveDataMarkQuery.getFmarktype(), fpredimentypeCode));
                }
            }
        }

    }

    /**
     * Predict and analysis share one layout: the prediction panel, filter list, data list and
     * filter wrapper are shown, and the history panels are hidden. History shows the list box and
     * history panel and hides the prediction and filter panels. Any other key changes nothing.
     */
    private void setOutlierTabFlexVisible(String tabKey) {
        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_KEY_PREDICT) || StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_KEY_ANALYSIS)) {
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_PREDICT_OUTLIER);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_FILTER_ITEM_LIST);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_PREDICT_DATA_LIST);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_LISTBOX_OUTLIER);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_FILTER_WRAP);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_HISTORY_OUTLIER);
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_KEY_HISTORY)) {
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_PREDICT_OUTLIER);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_FILTER_ITEM_LIST);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_LISTBOX_OUTLIER);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_FILTER_WRAP);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_HISTORY_OUTLIER);
        }
    }

    /**
     * Only delegates to the base class; the page setup happens in afterCreateNewData.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Fetches three config items in one call, with their ids joined by commas. It merges the
     * filter items into the dimension-type list and rebuilds the filter controls from the result.
     * When the service returns null, the existing controls and ctx's filter id list stay as they
     * were.
     */
    private void loadAnaResultsFilterItem() {
        // 获取预测维度类型
        RequestContext rc = RequestContext.get();
        String fitemKeys = String.format("%s,%s,%s",
                ModelConfigItemEnum.DATAMARK_PRE_DIMEN_TYPE.getId(),
                ModelConfigItemEnum.DATAMARK_FILTER_ITEM.getId(),
                ModelConfigItemEnum.DATAMARK_PREDICT_ITEM_DATA_FIELDS.getId());
        JSONObject dataJo = this.commonService().getModelConfigItem(rc.getOrgId(), this.ctx.getSubServiceId(), fitemKeys);
        if (dataJo == null) {
            return;
        }
        // 将过滤项插入预测维度类型列表
        JSONArray predimenttypeArray =
                dataJo.getJSONObject(ModelConfigItemEnum.DATAMARK_PRE_DIMEN_TYPE.getId()).getJSONArray("fitemvalue");
        JSONArray filteritemArray =
                dataJo.getJSONObject(ModelConfigItemEnum.DATAMARK_FILTER_ITEM.getId()).getJSONArray("fitemvalue");
        // Filter items go in before the last dimension type, so that entry stays at the end.
        // Example: dimensions [A,B,C] and filters [F1,F2] give [A,B,F1,F2,C]. With no dimensions
        // the filters start at index 0.
        predimenttypeArray.addAll(CollectionUtils.isNotEmpty(predimenttypeArray) ? predimenttypeArray.size() - 1 : 0, filteritemArray);
        this.initPreDimentType(predimenttypeArray);
    }

    /**
     * Rebuilds the filter panel. It deletes the controls of every label id ever created, then
     * inserts one multi-base-data control per entry in list order at positions 0, 1, 2 and so on.
     * It caches each label name, adds new ids to the all-ids list, keeps DIM-type ids in a
     * separate cached list, and stores the current ids in order as ctx's filter id list.
     */
    private void initPreDimentType(JSONArray predimentTypeArray) {
        List<String> filterLabelIdList = new ArrayList<>();
        List<String> allLabelIdList = this.getCache().getAsList(KEY_PREDIMENTTYPE_ALL_LABEL_ID, String.class);
        List<String> dimLabelIdList = new ArrayList<>(5);
        // 清空所有过滤字段
        Container panel = this.getControl(KEY_FLEX_FILTER_ITEM_LIST);
        // Each id yields three control keys; id x gives 'predimenttype_x_panel',
        // 'predimenttype_x_label' and 'predimenttype_x'.
        String[] deleteControls = allLabelIdList.stream()
                .flatMap(s -> {
                    String key = KEY_MULBD_PREFIX + "_" + s;
                    return Stream.of(key + "_panel", key + "_label", key);
                })
                .toArray(String[]::new);
        panel.deleteControls(deleteControls);
        // 创建新的过滤项
        if (predimentTypeArray != null && !predimentTypeArray.isEmpty()) {
            int index = 0;
            int len = predimentTypeArray.size();
            for (int i = 0; i < len; i++) {
                JSONObject jo = predimentTypeArray.getJSONObject(i);
                String labelId = jo.getString("labelId");
                String fieldKey = KEY_MULBD_PREFIX + "_" + labelId;
                String labelName = jo.getString("labelName");
                String type = jo.getString("type");
                // Read by onGetControl to give the lazily built control its label name.
                this.getCache().put(KEY_PREDIMENTTYPE_LABEL_NAME + labelId, labelName);
                filterLabelIdList.add(labelId);
                if (!allLabelIdList.contains(labelId)) {
                    allLabelIdList.add(labelId);
                }
                if (!dimLabelIdList.contains(labelId)) {
                    if (StringUtils.equalsIgnoreCase(type, FilterItemTypeEnum.DIM.getId())) {
                        dimLabelIdList.add(labelId);
                    }

                }
                Map<String, Object> control = ControlTools.createMulBaseDataControl(fieldKey, labelName);
                panel.insertControls(index, Collections.singletonList(control));
                index++;
            }
        }
        // The all-ids list only grows, so later clears and deletions also reach controls created
        // by earlier loads.
        this.getCache().put(KEY_PREDIMENTTYPE_DIM_LABEL_ID, dimLabelIdList);
        this.getCache().put(KEY_PREDIMENTTYPE_ALL_LABEL_ID, allLabelIdList);
        this.ctx.setPreDimentTypeFilterLabelIdList(filterLabelIdList);
    }

    /**
     * Sets up the page in a fixed order. First the fold state, the tab and any incoming query are
     * applied. Then the sub-service id is resolved, which the config call for the filter controls
     * needs. Then the filters are built. Last, the first query is computed from those controls,
     * unless a tab was named by the caller.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 过滤栏
        this.expandOrFoldFilterPanel(false);
        this.initControlVisible();
        String defaultTabKey = KEY_TAB_PAGE_PREFIX + KEY_TAB_KEY_PREDICT;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The optional 'fpredimentype' custom param names the tab to open, with the 'tabpage_'
        // prefix. When it is present, loadChartData is not called at the end of this method.
        String fpredimentype = (String) formShowParameter.getCustomParam("fpredimentype");
        if (StringUtils.isNotEmpty(fpredimentype)) {
            defaultTabKey = KEY_TAB_PAGE_PREFIX + fpredimentype;
            Tab tab = this.getControl(KEY_TABAP);
            tab.activeTab(defaultTabKey);
        }
        // 外部传入查询条件
        String filterItemQueryStr = (String) formShowParameter.getCustomParam("filterItemQuery");
        DataMarkFilterItemQuery filterItemQuery = null;
        if (StringUtils.isNotEmpty(filterItemQueryStr)) {
            // The caller's JSON query becomes the current query, and its yyyy-MM-dd start and end
            // times fill the date range that later query builds read.
            filterItemQuery = JSON.toJavaObject(JSON.parseObject(filterItemQueryStr), DataMarkFilterItemQuery.class);
            // 默认查询条件
            this.ctx.setCurFilterItemQuery(filterItemQuery);
            // 时间选择
            DateRangeEdit timeDateRangeEdit = this.getControl(KEY_DATARANGEEDIT_TIME);
            String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
            String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
            if (filterItemQuery.getStartTime() != null) {
                this.getModel().setValue(keyTimeStartDate, DateUtils.parseDate(filterItemQuery.getStartTime(), "yyyy-MM-dd"));
            }
            if (filterItemQuery.getEndTime() != null) {
                this.getModel().setValue(keyTimeEndDate, DateUtils.parseDate(filterItemQuery.getEndTime(), "yyyy-MM-dd"));
            }
        }
        RequestContext rc = RequestContext.get();
        // The sub-service id comes from the tenant and the sales-forecast app id. It is stored in
        // ctx and passed to the later service calls and to the filter controls.
        TenantDTO tenantDTO = this.tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = this.dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = this.dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        // 设置子服务号
        this.ctx.setSubServiceId(subServiceId);
        // 加载过滤项信息
        this.loadAnaResultsFilterItem();
        // First load with isInit true and no query, so the computed query is also saved as the
        // default used by reset.
        if (StringUtils.isEmpty(fpredimentype)) {
            // 首次加载
            this.loadChartData(true, null);
        }
    }

    /**
     * Runs from the client callback queued in loadChartData. Only a successful summary is stored
     * in ctx; after a failure the previously stored result stays.
     */
    private void getDataMarkSummaryData() {
        RequestContext rc = RequestContext.get();
        BaseResult baseResult = this.dataMarkService().getDataMarkSummary(rc.getOrgId(), this.ctx.getSubServiceId());
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            this.ctx.setDataMarkSummaryBaseResult(baseResult);
        }
    }

    /**
     * Fills the analysis tab's summary labels. It uses the summary stored in ctx and calls the
     * service only when none is stored. A failed result leaves the labels as they were.
     */
    private void showDataMarkSummary() {
        RequestContext rc = RequestContext.get();
        BaseResult baseResult = this.ctx.getDataMarkSummaryBaseResult();
        if (baseResult == null) {
            baseResult = this.dataMarkService().getDataMarkSummary(rc.getOrgId(), this.ctx.getSubServiceId());
        }
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            this.setLabelText(KEY_LABEL_MARKED_OBJ_COUNT, String.valueOf(dataJo.getLongValue("markedObjCount")));
            this.setLabelText(KEY_LABEL_UNMARK_OBJ_COUNT, String.valueOf(dataJo.getLongValue("unmarkObjCount")));
            this.setLabelText(KEY_LABEL_MARKED_OBJ_RECORD_COUNT,
                    String.valueOf(dataJo.getLongValue("markedObjRecordCount")));
            this.setLabelText(KEY_LABEL_MARKED_BILL_COUNT, String.valueOf(dataJo.getLongValue("markedBillCount")));
            double beforeMarkError = dataJo.getDoubleValue("beforeMarkError");
            // The change is after minus before; its sign picks the icon and colour, and its
            // absolute value is shown. Example: before 12.5 and after 10.0 give -2.5, a reduction
            // shown as 2.5.
            double afterMarkError = dataJo.getDoubleValue("afterMarkError");
            // 变化误差,绝对值
            double changeMarkError = afterMarkError - beforeMarkError;
            // 下降
            boolean isReduce = changeMarkError < 0;
            changeMarkError = isReduce ? -changeMarkError : changeMarkError;
            String beforeMarkErrorStr = String.valueOf(beforeMarkError);
            String afterMarkErrorStr = String.valueOf(afterMarkError);
            String beforeMarkErrorInt = beforeMarkErrorStr;
            String afterMarkErrorInt = afterMarkErrorStr;
            String beforeMarkErrorPercent = ".0%";
            String afterMarkErrorPercent = ".0%";
            // Each error's decimal text is split at the point into an integer label and a fraction
            // label with '%' appended. Example: 12.34 gives '12' and '.34%'. Text without a point
            // keeps the default '.0%'.
            if (beforeMarkErrorStr.contains(".")) {
                String[] split = beforeMarkErrorStr.split("\\.");
                beforeMarkErrorInt = split[0];
                beforeMarkErrorPercent = String.format(".%s", split[1]) + "%";
            }
            if (afterMarkErrorStr.contains(".")) {
                String[] split = afterMarkErrorStr.split("\\.");
                afterMarkErrorInt = split[0];
                afterMarkErrorPercent = String.format(".%s", split[1]) + "%";
            }
            this.setLabelText(KEY_LABEL_BEFORE_MARK_ERROR, beforeMarkErrorInt);
            this.setLabelText(KEY_LABEL_AFTER_MARK_ERROR, afterMarkErrorInt);
            this.setLabelText(KEY_LABEL_BEFORE_MARK_ERROR_PERCENT, beforeMarkErrorPercent);
            this.setLabelText(KEY_LABEL_AFTER_MARK_ERROR_PERCENT, afterMarkErrorPercent);
            // 设置向量图片上下
            Vector changeErrorVector = this.getControl(KEY_VECTORAP_CHANGE_ERROR);
            // The icon class and the font colour depend only on isReduce; the same colour map is
            // applied to the icon, the change value and the percent label.
            changeErrorVector.setFontClass(isReduce ? "kdfont kdfont-guolvxia" : "kdfont kdfont-guolvshang");
            this.getModel().setValue(KEY_DECIMAL_CHANGE_ERROR, changeMarkError);
            Map<String, Object> propsMap = new HashMap<>();
            propsMap.put("fc", isReduce ? "#1BA854" : "#212121");
            this.getView().updateControlMetadata(KEY_VECTORAP_CHANGE_ERROR, propsMap);
            this.getView().updateControlMetadata(KEY_DECIMAL_CHANGE_ERROR, propsMap);
            this.getView().updateControlMetadata(KEY_LABEL_CHANGE_ERROR_PERCENT, propsMap);
        }
    }

    /**
     * Sends the mark analysis to the stacked-chart custom control. The payload names the
     * container, chart type 'tag_mark_ana', the data, the current time, the create event and the
     * page id. Nothing is sent when the call fails.
     */
    private void getDataMarkAnalysis(String fpredimentypeCode, String fpretimetype) {
        RequestContext rc = RequestContext.get();
        BaseResult baseResult = this.dataMarkService().getDataMarkAnalysis(rc.getOrgId(),
                this.ctx.getSubServiceId(), fpredimentypeCode, fpretimetype);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            HashMap<String, Object> customData = new HashMap<>();
            customData.put("containerId", KEY_CUSTOMCONTROLAP_STACKED);
            customData.put("chartType", "tag_mark_ana");
            customData.put("data", dataJo);
            customData.put("timestamp", new Date().getTime());
            customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
            customData.put("pageId", this.getView().getPageId());
            CustomControl customControl = this.getControl(KEY_CUSTOMCONTROLAP_STACKED);
            // 设置数据
            customControl.setData(customData);
        }
    }

    /**
     * Same payload shape as getDataMarkAnalysis, but for the bar control with chart type
     * 'tag_influence_ana'.
     */
    private void getDataMarkTagInfluenceAnalysis(String fpredimentypeCode, String fpretimetype) {
        RequestContext rc = RequestContext.get();
        BaseResult baseResult = this.dataMarkService().getDataMarkTagInfluenceAnalysis(rc.getOrgId(),
                this.ctx.getSubServiceId(), fpredimentypeCode, fpretimetype);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            HashMap<String, Object> customData = new HashMap<>();
            customData.put("containerId", KEY_CUSTOMCONTROLAP_BAR);
            customData.put("chartType", "tag_influence_ana");
            customData.put("data", dataJo);
            customData.put("timestamp", new Date().getTime());
            customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
            customData.put("pageId", this.getView().getPageId());
            CustomControl customControl = this.getControl(KEY_CUSTOMCONTROLAP_BAR);
            // 设置数据
            customControl.setData(customData);
        }
    }

    /**
     * The page starts in the predict-tab layout before any tab is chosen.
     */
    private void initControlVisible() {
        this.setOutlierTabFlexVisible(KEY_TAB_KEY_PREDICT);
    }

    /**
     * Builds the list query and stores it in ctx, and as the default too when isInit is true. It
     * then queues the summary callback and fetches the field metadata for the columns. It does not
     * refresh the list; refreshBillList does that afterwards. A passed-in query is changed in
     * place: list type, dates, sub-service id, page, query fields and filter values are all
     * overwritten.
     */
    private void loadChartData(boolean isInit, DataMarkFilterItemQuery filterItemQuery) {
        if (filterItemQuery == null) {
            filterItemQuery = new DataMarkFilterItemQuery();
        }
        // The analysis tab lists only marked objects; any other tab key uses ALL.
        filterItemQuery.setListType(StringUtils.equals(this.ctx.getCurrTabKey(), KEY_TAB_KEY_ANALYSIS) ?
                DataMarkListType.MARKED.getId() : DataMarkListType.ALL.getId());
        // 时间选择
        DateRangeEdit timeDateRangeEdit = this.getControl(KEY_DATARANGEEDIT_TIME);
        String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
        String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
        Date timeStartDate = (Date) this.getModel().getValue(keyTimeStartDate);
        Date timeEndDate = (Date) this.getModel().getValue(keyTimeEndDate);
        // Dates are sent as yyyy-MM-dd strings. An empty field sets the bound to null, replacing
        // whatever the passed query held.
        if (timeStartDate != null) {
            filterItemQuery.setStartTime(DateFormatUtils.format(timeStartDate, "yyyy-MM-dd"));
        } else {
            filterItemQuery.setStartTime(null);
        }
        if (timeEndDate != null) {
            filterItemQuery.setEndTime(DateFormatUtils.format(timeEndDate, "yyyy-MM-dd"));
        } else {
            filterItemQuery.setEndTime(null);
        }
        filterItemQuery.setSubServiceId(this.ctx.getSubServiceId());
        //页码
        filterItemQuery.setCurrent(1L);
        List<FilterItemValuesDTO> filterItemValuesDTOList = new ArrayList<>();

        // On an init load with filter values, those values are first pushed into the matching
        // controls, so the loop below reads them back into the new list. Collectors.toMap throws
        // if two entries share a label id.
        if (isInit && filterItemQuery.getFilterItemValuesDTOList() != null) {
            Map<String, FilterItemValuesDTO> filterItemValuesDTOMap = filterItemQuery.getFilterItemValuesDTOList().stream().collect(Collectors.toMap(FilterItemValuesDTO::getLabelId, filterItemValuesDTO -> filterItemValuesDTO));
            for (String labelId : filterItemValuesDTOMap.keySet()) {
                String values = filterItemValuesDTOMap.get(labelId).getValues();
                String fieldKey = KEY_MULBD_PREFIX + "_" + labelId;
                IdsFilterItemEdit edit = this.getControl(fieldKey);

                edit.setItemByNumber(values, 0);
            }
        }
        // region 预测维度类型
        for (String lableId : this.ctx.getPreDimentTypeFilterLabelIdList()) {
            this.buildFilterItemValuesDTOList(filterItemValuesDTOList, lableId);
        }
        // endregion
        //获取查询字段
        filterItemQuery.setQueryFieldList(Arrays.asList(QUERY_FIELD_LIST));
        //查询条件字段
        filterItemQuery.setFilterItemValuesDTOList(filterItemValuesDTOList);
        // 过滤条件，当前条件
        this.ctx.setCurFilterItemQuery(filterItemQuery);
        // 默认条件
        if (isInit) {
            this.ctx.setDefaultFilterItemQuery(filterItemQuery);
        }
        // The callback named loadDataMarkSummary comes back to clientCallBack, which fetches the
        // summary and stores it in ctx.
        this.getView().addClientCallBack(KEY_LOAD_DATA_MARK_SUMMARY, 0);
        DataMarkFilterItemQuery finalFilterItemQuery = filterItemQuery;
        // 获取明细字段信息
        this.loadAnaLastDetailFromRemote(finalFilterItemQuery);
    }

    /**
     * Recomputes the query, then shows the list from page 1 with no selection and refreshes it, so
     * columns and rows are rebuilt from ctx. Clearing the selection matters because selected rows
     * map to bill data by row index.
     */
    private void refreshBillList(boolean isInit, DataMarkFilterItemQuery filterItemQuery) {
        this.loadChartData(isInit, filterItemQuery);
        BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
        // Always back to the first page, matching the current = 1 set on the query.
        billList.setPageIndex(1);
        // 首先清空所有行选择状态
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Asks for the detail list with needRecord false, to get only its field metadata. The result
     * is kept in ctx for createListColumns. When the call fails or returns no data, a FAIL result
     * is stored instead, and the list then shows only its first designed column.
     */
    private void loadAnaLastDetailFromRemote(DataMarkFilterItemQuery filterItemQuery) {
        RequestContext rc = RequestContext.get();
        //是否显示记录，true分页查询，false用来获取查询字段使用
        filterItemQuery.setNeedRecord(Boolean.FALSE);
        BaseResult baseResult = this.dataMarkService().getDataMarkDetailList(rc.getOrgId(), filterItemQuery);
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
            this.ctx.setCurLastDetailBaseResult(baseResult);
        } else {
            // A FAIL result instead of null, so createListColumns finds a result whose error code
            // fails its check.
            this.ctx.setCurLastDetailBaseResult(BaseResult.fail("", ""));
        }
    }

    /**
     * Replaces the designed columns with ones built from the field metadata in ctx. The first
     * designed column is kept, then one column per field with seq i+1, then the operation column.
     * Summary fields become decimal columns; 'id' and 'fpretimetype' are added but hidden. The
     * lower-cased field ids are saved in ctx.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        RequestContext.get();
        List<IListColumn> columns = args.getListColumns();
        // Keeps the first designed column at the front and discards the others.
        IListColumn seqListColumn = columns.get(0);
        columns.clear();
        columns.add(seqListColumn);
        BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
        final BaseResult baseResult = this.ctx.getCurLastDetailBaseResult();
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            JSONArray fieldsJa = CommonUtil.emptyIfNull(dataJo.getJSONArray("fields"));
            List<String> summaryFieldList = Arrays.asList(AppConstants.PREDICT_DETAIL_SUMMARY_FIELD_ARR);
            List<String> fixedFieldList = Arrays.asList(AppConstants.DATA_MARK_DETAIL_FIXED_FIELD_ARR);
            List<String> fieldList = new ArrayList<>(10);
            for (int i = 0; i < fieldsJa.size(); ++i) {
                JSONObject fieldsJo = fieldsJa.getJSONObject(i);
                String s = fieldsJo.getString("id");
                // A null id becomes an empty string. Ids are lower-cased for column keys and for
                // the fixed-field check.
                String id = s != null ? s.toLowerCase() : "";
                fieldList.add(id);
                boolean allowOrder = fieldsJo.getBooleanValue("allowOrder");
                boolean allowFilter = fieldsJo.getBooleanValue("allowFilter");
                boolean isHyperlink = false;
                boolean isFixed = fixedFieldList.contains(id.toLowerCase());
                // Summary membership is tested with the id as received, not the lower-cased one.
                if (summaryFieldList.contains(s)) {
                    DecimalListColumn listColumn = this.createDecimalListColumn(id, fieldsJo.getString("name"), i +
                                    1, allowOrder,
                            allowFilter, isFixed, isHyperlink);
                    // 使用DecimalListColumn
                    listColumn.setParentViewKey(KEY_LIST_GRID_VIEW_ITEM_DATA_MARK);
                    ((List) columns).add(listColumn);
                } else {
                    ListColumn listColumn = this.createListColumn(id, fieldsJo.getString("name"), i +
                                    1, allowOrder,
                            allowFilter, isFixed, isHyperlink);
                    listColumn.setParentViewKey(KEY_LIST_GRID_VIEW_ITEM_DATA_MARK);
                    // id and fpretimetype get columns with visibility 0, which hides them.
                    if (StringUtils.equalsIgnoreCase(id, "id")) {
                        // 隐藏ID字段
                        listColumn.setVisible(0);
                    } else if (StringUtils.equalsIgnoreCase(id, "fpretimetype")) {
                        listColumn.setVisible(0);
                    }
                    ((List) columns).add(listColumn);
                }
            }
            // 操作列
            ListOperationColumn listOperationColumn = this.createListOperationColumn(KEY_LISTOPCOLUMNMARK,
                    ResManager.loadKDString("数据标注", "ModelAnaOutlierDetailListPlugin_0", "ai-ids-plugin"), fieldsJa.size() + 2);
            // Seq fieldsJa.size() + 2 puts the operation column after the last field column.
            // Example: five fields take seq 1 to 5 and the operation column gets 7.
            listOperationColumn.setParentViewKey(KEY_LIST_GRID_VIEW_ITEM_DATA_MARK);
            ((List) columns).add(listOperationColumn);
            // Lower-case ids in metadata order; only set when field metadata is available.
            this.ctx.setPredictDetailFieldList(fieldList);
        }
        // region 监听数据包事件
        billList.addPackageDataListener((PackageDataEvent pkEvent) -> {
            // Runs per row while list data is packaged and sets the operation items of the mark
            // column. On the predict tab, rows with ismark YES show only 'view and label', other
            // rows show only 'label', and 'view' is hidden. On the analysis tab only 'view' shows.
            // On other tabs nothing changes.
            Object status = pkEvent.getRowData().get("ismark");
            if (pkEvent.getSource() instanceof ListOperationColumnDesc) {
                ListOperationColumnDesc source = (ListOperationColumnDesc) pkEvent.getSource();
                if (KEY_LIST_OP_COLUMN_MARK.equalsIgnoreCase(source.getKey())) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if (StringUtils.equalsIgnoreCase(this.ctx.getCurrTabKey(), KEY_TAB_KEY_PREDICT)) {
                            if (StringUtils.equalsIgnoreCase(status.toString(), YesNoEnum.YES.getKeyStr())) {
                                if (KEY_OPERATE_KEY_MARK.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                    operationColItem.setVisible(false);
                                } else if (KEY_OPERATE_KEY_ENTER_AND_MARK.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                    operationColItem.setVisible(true);
                                }
                            } else {
                                if (KEY_OPERATE_KEY_MARK.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                    operationColItem.setVisible(true);
                                } else if (KEY_OPERATE_KEY_ENTER_AND_MARK.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                    operationColItem.setVisible(false);
                                }
                            }
                            if (KEY_OPERATE_KEY_MARK_ANALYSIS.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                operationColItem.setVisible(false);
                            }
                        } else if (StringUtils.equalsIgnoreCase(this.ctx.getCurrTabKey(), KEY_TAB_KEY_ANALYSIS)) {
                            if (KEY_OPERATE_KEY_MARK_ANALYSIS.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                operationColItem.setVisible(true);
                            } else if (KEY_OPERATE_KEY_MARK.equalsIgnoreCase(operationColItem.getOperationKey()) ||
                                    KEY_OPERATE_KEY_ENTER_AND_MARK.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                operationColItem.setVisible(false);
                            }
                        }
                    }
                }
            }
        });
        // endregion
    }

    /**
     * After binding, the summary panel, the analysis layer and the empty filter panel start
     * hidden; tabSelected shows the first and third again on the analysis tab.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_MARK_SUMMARY);
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_LAYER);
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_EMPTY_FILTER);
    }

    private ListColumn createListColumn(String key, String caption, int colIndex, boolean allowOrder, boolean allowFilter,
                                        boolean isFixed, boolean isHyperlink) {
        ListColumn col = new ListColumn();
        // Plain columns and decimal columns share setListColumnProperties, so both get the same
        // key, seq, width and sort and filter flags.
        this.setListColumnProperties(key, caption, colIndex, allowOrder, allowFilter, col, isFixed, isHyperlink);
        return col;
    }

    private DecimalListColumn createDecimalListColumn(String key, String caption, int colIndex, boolean allowOrder,
                                                      boolean allowFilter,
                                                      boolean isFixed, boolean isHyperlink) {
        DecimalListColumn col = new DecimalListColumn();
        col.setSummary(1);
        // Decimal columns use setSummary(1) and display zero values instead of leaving them blank.
        col.setZeroShow(true);
        this.setListColumnProperties(key, caption, colIndex, allowOrder, allowFilter, col, isFixed, isHyperlink);
        return col;
    }

    private ListOperationColumn createListOperationColumn(String key, String caption, int colIndex) {
        // The column name reads 'data label' except on the analysis tab, where it becomes 'label
        // analysis'; the caption parameter is set separately.
        LocaleString opColNameLocale = new LocaleString(ResManager.loadKDString("数据标注", "ModelAnaOutlierDetailListPlugin_0", "ai-ids-plugin"));
        if (StringUtils.equalsIgnoreCase(this.ctx.getCurrTabKey(), KEY_TAB_KEY_ANALYSIS)) {
            opColNameLocale = new LocaleString(ResManager.loadKDString("标注分析", "ModelAnaOutlierDetailListPlugin_4", "ai-ids-plugin"));
        }
        ListOperationColumn col = new ListOperationColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        // The column is always fixed and always holds the three operations; which ones show per
        // row is decided by the package-data listener in createListColumns.
        col.setFixed(true);
        col.setName(opColNameLocale);
        List<OperationColItem> operationColItemList = new ArrayList<>();
        // region 查看并标注
        OperationColItem enterAndMarkItem = new OperationColItem();
        enterAndMarkItem.setOperationKey(KEY_OPERATE_KEY_ENTER_AND_MARK);
        enterAndMarkItem.setId(KEY_OPERATE_KEY_ENTER_AND_MARK);
        enterAndMarkItem.setOperationName(new LocaleString(ResManager.loadKDString("查看并标注",
                "ModelAnaOutlierDetailListPlugin_1", "ai-ids-plugin")));
        operationColItemList.add(enterAndMarkItem);
        // endregion
        // region 标注
        OperationColItem markColItem = new OperationColItem();
        markColItem.setOperationKey(KEY_OPERATE_KEY_MARK);
        markColItem.setId(KEY_OPERATE_KEY_MARK);
        markColItem.setOperationName(new LocaleString(ResManager.loadKDString("标注",
                "ModelAnaOutlierDetailListPlugin_3", "ai-ids-plugin")));
        operationColItemList.add(markColItem);
        // endregion
        // region 查看
        OperationColItem markAnalysisColItem = new OperationColItem();
        markAnalysisColItem.setOperationKey(KEY_OPERATE_KEY_MARK_ANALYSIS);
        markAnalysisColItem.setId(KEY_OPERATE_KEY_MARK_ANALYSIS);
        markAnalysisColItem.setOperationName(new LocaleString(ResManager.loadKDString("查看",
                "ModelAnaOutlierDetailListPlugin_5", "ai-ids-plugin")));
        operationColItemList.add(markAnalysisColItem);
        // endregion
        col.setOperationColItems(operationColItemList);
        return col;
    }

    /**
     * The list field key, key and field name are all the field id. Width is fixed at 8%, and blank
     * values can still be ordered and filtered.
     */
    private void setListColumnProperties(String key, String caption, int colIndex, boolean allowOrder,
                                         boolean allowFilter, ListColumn col, boolean isFixed, boolean isHyperlink) {
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        col.setBlankFieldCanOrderAndFilter(true);
        col.setColumnOrder(allowOrder);
        col.setColumnFilter(allowFilter);
        col.setFixed(isFixed);
        col.setHyperlink(isHyperlink);
    }

    /**
     * Two confirmations are handled. On the not-online one, Cancel closes the page. On the delete
     * one, a Yes result runs deleteBatchMarkBill.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (StringUtils.equals(KEY_BTN_UN_ONLINE_OK, callBackId)) {
            if (e.getResult() == MessageBoxResult.Cancel) {
                this.getView().close();
            }
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(callBackId, KEY_BTN_DEL_MARK_BILL)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.deleteBatchMarkBill();
            }
        }
    }

    /**
     * Only the summary callback queued by loadChartData is handled; an empty name is ignored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if (StringUtils.isEmpty(name)) {
            return;
        }
        switch (name) {
            case KEY_LOAD_DATA_MARK_SUMMARY:
                this.getDataMarkSummaryData();
                break;
            default:
                break;
        }
    }


    /**
     * Builds filter controls lazily when the form has no control for a key shaped
     * 'predimenttype_<id>'. The edit gets the cached label name, the sub-service id, the page
     * cache and the label ids of the current query. Example: query ids [A,B,C] give all ids
     * [A,B,C] and previous ids [A,B].
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (e.getControl() != null) {
            return;
        }
        String key = e.getKey();
        // The id is the text between the first and second underscore. For example,
        // 'predimenttype_12' gives '12'; other keys are left to the form.
        String[] keySplit = key.split("_");
        if (keySplit.length > 1 && KEY_MULBD_PREFIX.equals(keySplit[0])) {
            String labelId = keySplit[1];
            IdsFilterItemEdit edit = new IdsFilterItemEdit();
            edit.setKey(key);
            edit.setView(this.getView());
            LabelItem item = new LabelItem();
            item.setId(labelId);
            item.setName(this.getCache().get(KEY_PREDIMENTTYPE_LABEL_NAME + labelId));
            edit.setLabel(item);
            edit.setSubServiceId(this.ctx.getSubServiceId());
            // The only filter shown as single-select is the one whose id matches the value cached
            // under the last-label key; all others allow several selections.
            edit.setMultiSelect(!Objects.equals(labelId, this.getCache().get(KEY_PREDIMENTTYPE_LAST_LABEL_ID)));
            edit.setBizType(FilterItemBizTypeEnum.MODEL_ANA_OUTLIER.getId());
            List<String> labelIdList = new ArrayList<>();
            List<String> allLabelIdList = new ArrayList<>();
            DataMarkFilterItemQuery curFilterItemQuery = this.ctx.getCurFilterItemQuery();
            if (curFilterItemQuery != null) {
                List<FilterItemValuesDTO> filterItemValuesDTOList = curFilterItemQuery.getFilterItemValuesDTOList();
                // Every id goes into the all-ids list; the last one in the query is left out of
                // the previous-ids list.
                for (int i = 0; i < filterItemValuesDTOList.size(); i++) {
                    FilterItemValuesDTO filterItemValuesDTO = filterItemValuesDTOList.get(i);
                    allLabelIdList.add(filterItemValuesDTO.getLabelId());
                    if (i != filterItemValuesDTOList.size() - 1) {
                        labelIdList.add(filterItemValuesDTO.getLabelId());
                    }
                }
            }

            edit.setPrevLabelId(labelIdList);
            edit.setAllLabelId(allLabelIdList);
            edit.setPageCache(this.getCache());
            e.setControl(edit);
        }

    }

    /**
     * Before the page opens, the sales-forecast app must be online for the tenant. If the tenant
     * is unknown or the app is not online, opening is cancelled and 'is_online_' plus the form id
     * is set to 'false' in the parent page's cache.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = this.tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = this.dataAppService().getSalesForecastAppIdByPlatformCode();
        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = this.dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        // The cancel happens whatever the event source is; the parent cache is written only when
        // the source is a FormShowParameter.
        if (!isOnline) {
            e.setCancel(true);
            Object source = e.getSource();
            if (!(source instanceof FormShowParameter)) {
                return;
            }
            FormShowParameter fsp = (FormShowParameter) source;
            String parentPageId = fsp.getParentPageId();
            IdsPageCache parentCache = new IdsPageCache(parentPageId);
            parentCache.put("is_online_" + fsp.getFormId(), "false");
            parentCache.saveChanges();
        }
    }

    /**
     * Switches tabs: it sets the layout, records the tab, resets the query and reloads for that
     * tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        RequestContext rc = RequestContext.get();
        String tabKey = tabSelectEvent.getTabKey();
        // Tab keys look like 'tabpage_predict'; the part after the first underscore picks the
        // branch.
        String[] tabKeyArr = tabKey.split("_");
        if (tabKeyArr != null && tabKeyArr.length > 1) {
            tabKey = tabKeyArr[1];
        }
        this.setOutlierTabFlexVisible(tabKey);
        this.ctx.setCurrTabKey(tabKey);
        // The tab is stored in ctx before the reset and reload, so loadChartData, the column
        // builder and the package-data listener all see the new tab.
        this.resetQueryCondition();
        if (StringUtils.equals(tabKey, KEY_TAB_KEY_PREDICT)) {
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_PANELAP_FILTER);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_EMPTY_FILTER);
            this.getView().setVisible(Boolean.TRUE, KEY_TOOLBARAP);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_MARK_SUMMARY);
            BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
            // The ismark field is shown on the predict tab and hidden on the analysis tab.
            billList.getView().setVisible(Boolean.TRUE, "ismark");
            this.refreshBillList(true, null);
        } else if (StringUtils.equals(tabKey, KEY_TAB_KEY_HISTORY)) {
            //初始化ListBox
            Listbox listbox = this.getControl(KEY_LIST_BOX);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_MARK_SUMMARY);
            // The history list box gets one 'labelled bills' item, which is made active; then the
            // grid is loaded from the service, and the bill list is not refreshed.
            ListboxItem currentMarkItem = new ListboxItem(KEY_LIST_BOX_ITEM_MARK_ENTRY, "已标注单据");
            List<ListboxItem> itemlist = new ArrayList<>();
            itemlist.add(currentMarkItem);
            listbox.addItems(itemlist);
            listbox.activeItem(KEY_LIST_BOX_ITEM_MARK_ENTRY);
            this.loadOutlierBillEntry();
        } else if (StringUtils.equals(tabKey, KEY_TAB_KEY_ANALYSIS)) {
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_PANELAP_FILTER);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_EMPTY_FILTER);
            this.getView().setVisible(Boolean.FALSE, KEY_TOOLBARAP);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_MARK_SUMMARY);
            // Visibility of the mark-error panel follows a sub-service parameter, read again each
            // time the analysis tab is selected.
            boolean enableMarkError = this.commonService().getBooleanValue(rc.getOrgId(), this.ctx.getSubServiceId(),
                    SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(), AppConfigParameterEnum.ENABLE_MARK_ERROR.getId());
            this.getView().setVisible(enableMarkError, KEY_FLEX_MARK_ERROR);
            BillList billList = this.getControl(KEY_BILL_LIST_AP_ITEM_DATA_MARK);
            billList.getView().setVisible(Boolean.FALSE, "ismark");
            this.showDataMarkSummary();
            this.refreshBillList(true, null);
        }
    }

    /**
     * Reloads the history grid from scratch. It clears the rows and fetches all 'markentry'
     * records in one page (page 1, size Integer.MAX_VALUE). It fills the tag drop-down with
     * enabled bill tags and writes each record's fields into new rows. The loading flag is set
     * around the filling, so propertyChanged does not save these values back.
     */
    private void loadOutlierBillEntry() {
        FormTools.showLoading(this.getView(), this.getView().getPageId(), null);
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY_BILL);
        // Must be set before any setValue below, because propertyChanged checks it to skip saving.
        this.getCache().put(KEY_IS_INIT_PAGE_DATA, Boolean.TRUE.toString());
        RequestContext rc = RequestContext.get();
        // 表格列信息
        Map<String, Object> metadata = new HashMap<>();
        // Every labelled bill comes back in a single response; paging is then done by the grid
        // itself.
        JSONObject dataJo = this.dataOutlierAnaService().getOutlierBillEntry(
                rc.getOrgId(), this.ctx.getSubServiceId(),
                null, null, 1, Integer.MAX_VALUE, "markentry", null, null);
        this.getView().updateControlMetadata("billentryentity", metadata);
        JSONObject resultJo = dataJo.getJSONObject("result");
        DynamicObject[] tagArr = BusinessDataServiceHelper.load("ids_mark_outlier_tag", "number,name",
                new QFilter("type", "=",
                        OutlierTagTypeEnum.BILL.getKey()).and("status", "=", YesNoEnum.YES.getKeyStr()).toArray());
        JSONArray fieldJa = dataJo.getJSONArray("fields");
        JSONArray recordJa = resultJo.getJSONArray("records");
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
        // With no records the grid stays empty, and the tag drop-down and paging settings are left
        // as they were.
        if (recordJa != null && !recordJa.isEmpty()) {
            //设置标签下拉项
            List<Control> controls = entryGrid.getControls();
            for (Control control : controls) {
                if (control instanceof ComboEdit) {
                    ComboEdit comboEdit = (ComboEdit) control;
                    // Only the 'tag' combo gets items: one per enabled bill tag, shown by name
                    // with the tag number as value.
                    List<ComboItem> comboItemList = new ArrayList<>();
                    //是否是标签字段
                    if (tagArr != null && StringUtils.equalsIgnoreCase(comboEdit.getKey(), "tag")) {
                        for (int i = 0; i < tagArr.length; i++) {
                            //生成combo
                            DynamicObject tagDo = tagArr[i];
                            String fnumber = tagDo.getString("number");
                            String fname = tagDo.getString("name");
                            LocaleString comboItemText = new LocaleString(fname);
                            ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(fnumber));
                            comboItemList.add(comboItem);
                            comboEdit.setEnable("s",true,i);
                        }
                        comboEdit.setComboItems(comboItemList);
                    }
                }
            }
            int rowCount = recordJa.size();
            // Rows are created in one batch; record i maps to rowIndex[i].
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_BILL, rowCount);
            for (int i = 0; i < rowCount; ++i) {
                JSONObject jo = recordJa.getJSONObject(i);
                for (Object fieldO : fieldJa) {
                    JSONObject fieldJo = JSON.parseObject(JSON.toJSONString(fieldO));
                    String key = fieldJo.getString("id");
                    // Values are looked up with the field id as received and written to the
                    // lower-cased property of the same row.
                    Object value = jo.get(key);
                    // 设置值
                    this.getModel().setValue(key.toLowerCase(), value, rowIndex[i]);
                }
            }
            // 设置分页
            entryGrid.setSplitPage(true);
            // The grid pages the full result itself at 20 rows per page, starting at the page
            // index from the response's 'current' field.
            entryGrid.setPageIndex(resultJo.getInteger("current"));
            entryGrid.setPageRows(20);
        }
        Optional.ofNullable(entryGrid).ifPresent(e -> {
            e.setColumnProperty("ftagtype", "isFixed", Boolean.TRUE);
            e.setColumnProperty("tag", "isFixed", Boolean.TRUE);
            e.setColumnProperty("customtag", "isFixed", Boolean.TRUE);
        });
        // Cleared only after all values are set, so edits made later by the user are saved again.
        this.getCache().put(KEY_IS_INIT_PAGE_DATA, Boolean.FALSE.toString());
        FormTools.hideLoading(this.getView(), this.getView().getPageId());
    }


    /**
     * Applies the labelling dialog's result. When status is true and the mark type is item, the
     * returned tag fields, date range and weight are saved for the objects currently selected in
     * the list. On success the list is refreshed with the current query and one log line is
     * written per object; on failure a tip shows the service message.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        RequestContext rc = RequestContext.get();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equalsIgnoreCase(actionId, KEY_BTN_ITEM_BATCH_MARK) && returnData != null) {
            final JSONObject saveMarkResultJo = JsonUtils.parseObj(returnData);
            String fmarktype = saveMarkResultJo.getString("fmarktype");
            // Results of any other mark type, or with status false, are ignored.
            if (saveMarkResultJo.getBooleanValue("status")
                    && StringUtils.equalsIgnoreCase(fmarktype, MarkTypeEnum.ITEM.getId())) {
                // 保存标注
                String ftag = saveMarkResultJo.getString("ftag");
                String ftagtype = saveMarkResultJo.getString("ftagtype");
                String ftagname = saveMarkResultJo.getString("ftagname");
                String fcustomtag = saveMarkResultJo.getString("fcustomTag");
                Date fstartdate = saveMarkResultJo.getDate("fstartdate");
                Date fenddate = saveMarkResultJo.getDate("fenddate");
                BigDecimal fweight = saveMarkResultJo.getBigDecimal("fweight");
                // The selection is read again after the dialog closes, so it must still be the
                // rows that were selected when the dialog opened.
                List<String> fpredimentypeCodeList = this.getSelectedFpredimentypeCodeList();
                SaveDataMarkQuery saveDataMarkQuery = new SaveDataMarkQuery();
                saveDataMarkQuery.setFendDate(fenddate);
                saveDataMarkQuery.setFstartDate(fstartdate);
                saveDataMarkQuery.setFweight(fweight);
                saveDataMarkQuery.setFtag(ftag);
                saveDataMarkQuery.setFtagtype(ftagtype);
                saveDataMarkQuery.setFtagname(ftagname);
                saveDataMarkQuery.setFpredimentypeCodeList(fpredimentypeCodeList);
                saveDataMarkQuery.setFmarktype(fmarktype);
                saveDataMarkQuery.setFcustomTag(fcustomtag);
                saveDataMarkQuery.setFuserid(rc.getUid());
                saveDataMarkQuery.setFusername(rc.getUserName());
                saveDataMarkQuery.setSubServiceId(this.ctx.getSubServiceId());
                BaseResult baseResult = this.dataMarkService().saveDataMark(rc.getOrgId(), saveDataMarkQuery);
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    String msg = ResManager.loadKDString("保存成功", "Common_Save_Success", "ai-ids-plugin");
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
                    // 刷新列表
                    this.refreshBillList(false, this.ctx.getCurFilterItemQuery());
                    // One log entry per saved object code, after the refresh.
                    for (String code : fpredimentypeCodeList) {
                        LogServiceHelper.addLog(this.getView(), "保存标注",
                                String.format("类型:%s, 标识:%s，保存标注-成功", fmarktype, code));
                    }
                } else {
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), baseResult.getDescriptionCn(), BaseResult.FAIL);

                }
            }
        }
    }
}
