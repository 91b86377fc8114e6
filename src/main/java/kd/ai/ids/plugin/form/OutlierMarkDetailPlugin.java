/*
 * Backs a detail form for marking outliers of one prediction dimension code. It shows a sales
 * trend chart in a custom control, a bill-entry grid whose tag cells save as soon as they are
 * edited, and a grid of item marks. State is shared between events through the page cache: the
 * sub-service id, model type id and code set in afterCreateNewData, the selected listbox item, the
 * current mark type, and two flags. The init flag is set while a loader writes rows. The batch
 * flag keeps per-row saves from giving feedback. Dialogs opened by the mark buttons report back
 * through closedCallBack, and tab, listbox and chart events call the same loaders again.
 */
package kd.ai.ids.plugin.form;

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

import kd.ai.ids.core.enumtype.AppConfigParameterEnum;
import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.enumtype.MarkTypeEnum;
import kd.ai.ids.core.enumtype.OutlierTagTypeEnum;
import kd.ai.ids.core.enumtype.SubParameterScopeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.query.data.DeleteDataMarkQuery;
import kd.ai.ids.core.query.data.SaveDataMarkQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.JsonUtils;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.tool.ShowTipsTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 数据打标-详情
 */
public class OutlierMarkDetailPlugin extends BaseFormPlugin implements ListboxClickListener
        , ItemClickListener, PagerClickListener, SelectRowsEventListener, TabSelectListener {


    /**
     * 商品销售折线图
     */
    private static final String KEY_CUSTOMCONTROLAP = "ai_ids_error_mark_line";

    /**
     * 图表类型
     */
    private static final String CHART_TYPE_KEY = "error_mark_line";


    /**
     * 视图回传:刷新单据列表
     **/
    private static final String EVENT_REFRESH_BILL_LIST = "refreshBillList";


    /**
     * Grid of bill rows. The delete, batch mark and tag-save paths read each row's fentryid, tag
     * and customtag fields from it.
     */
    private static final String KEY_ENTRY_ENTITY_BILL = "billentryentity";
    /**
     * Grid of item marks. Its field keys are the server field ids with KEY_MARK_ITEM_ENTRY_PREFIX
     * in front, which is how loadItemMarkList writes them.
     */
    private static final String KEY_ENTRY_ENTITY_ITEM = "itementryentity";
    private static final String KEY_TAG = "tag";
    private static final String KEY_CUSTOM_TAG = "customtag";
    /**
     * Put in front of every lower-cased server field id when the item grid is filled. For example,
     * the server field "FWEIGHT" lands in the model field item_fweight.
     */
    private static final String KEY_MARK_ITEM_ENTRY_PREFIX = "item_";
    private static final String KEY_MARK_ITEM_FWEIGHT = KEY_MARK_ITEM_ENTRY_PREFIX + "fweight";
    private static final String KEY_MARK_ITEM_TAG = KEY_MARK_ITEM_ENTRY_PREFIX + "ftag";
    private static final String KEY_MARK_ITEM_ID = KEY_MARK_ITEM_ENTRY_PREFIX + "id";
    private static final String KEY_F_ENTRY_ID = "fentryid";
    private static final String KEY_LABEL_PRE_DIMEN_TYPE_CODE_NAME = "predimentypecodename";
    /**
     * Cache key for the flag that is "true" while loadBillEntryList or loadItemMarkList writes
     * rows. While it is set, propertyChanged ignores tag and custom tag changes, so loaded values
     * are not saved back.
     */
    private static final String KEY_IS_INIT_PAGE_DATA = "is_init_page_data";
    private static final String KEY_LIST_BOX_OUTLIER = "listboxoutlier";
    /**
     * Cache key for the mark type of the selected tab. loadLineData sends it to the chart and
     * builds the chart's uniqueCode from it.
     */
    private static final String KEY_CURRENT_MARK_TYPE = "current_mark_type";
    /**
     * Cache key for the selected listbox item, either KEY_LIST_BOX_ITEM_BILL_ENTRY or
     * KEY_LIST_BOX_ITEM_MARK_ENTRY. loadBillEntryList passes it to the service as the list type.
     */
    private static final String KEY_LIST_BOX_CURRENT_ITEM = "listbox_current_item";
    private static final String KEY_LIST_BOX_ITEM_BILL_ENTRY = "billentry";
    private static final String KEY_LIST_BOX_ITEM_MARK_ENTRY = "markentry";

    private static final String KEY_BTN_DEL_MARK = "baritemdelmark";
    private static final String KEY_BTN_BATCH_FILL = "baritembatchfill";
    private static final String KEY_BTN_BATCH_MARK = "baritembatchmark";
    private static final String KEY_BTN_ITEM_ADD = "btnitemadd";
    private static final String KEY_BTN_ITEM_DEL = "btnitemdel";
    private static final String KEY_DATE_RANGE = "daterange";
    private static final String KEY_F_START_DATE = "fstartdate";
    private static final String KEY_F_END_DATE = "fenddate";
    /**
     * Cache key for the flag that, when true, makes the tag saves in propertyChanged skip their
     * notification, chart refresh, log entry and empty-row removal.
     */
    private static final String KEY_IS_BATCH_OPERATION = "isBatchOperation";
    private static final String KEY_FLEX_BILL_MARK = "flexbillmark";
    private static final String KEY_FLEX_ITEM_MARK = "flexitemmark";
    /**
     * Tab container whose selection events reach tabSelected once initialize has registered the
     * listener.
     */
    private static final String KEY_TABAP = "tabap";
    /**
     * Tab key compared against the second "_"-separated part of the selected tab key in
     * tabSelected.
     */
    private static final String KEY_TAB_KEY_ITEM = "tabitem";

    private static final String KEY_TAB_KEY_BILL = "tabbill";



    /**
     * Sub-service id resolved in afterCreateNewData. Every service call in this plugin passes it,
     * so it must be cached before any loader runs.
     */
    private String getSubServiceId() {
        return this.getCache().get("subServiceId");
    }

    /**
     * Model type id taken from the form's custom parameter "modeltypeId". It is passed to the
     * chart service and to the bill mark dialog.
     */
    private String getModeltypeId() {
        return this.getCache().get("modeltypeId");
    }


    /**
     * Returns null until afterCreateNewData stores the default bill-entry item. setEntryVisible
     * treats null the same as the bill-entry item.
     */
    private String getCurrentListboxItem() {
        return this.getCache().get(KEY_LIST_BOX_CURRENT_ITEM);
    }

    /**
     * Mark type of the current tab. It is ITEM after creation and changes only in tabSelected.
     */
    private String getCurrentFmarktype() {
        return this.getCache().get(KEY_CURRENT_MARK_TYPE);
    }

    /**
     * A missing value counts as true, so edits count as batch edits until a grid cell click stores
     * "false". Any text other than "true" (case ignored) reads as false.
     */
    private boolean getIsBatchOperation() {
        String isBatchOperationStr = this.getCache().get(KEY_IS_BATCH_OPERATION);
        boolean isBatchOperation = StringUtils.isEmpty(isBatchOperationStr) ||
                Boolean.parseBoolean(isBatchOperationStr);
        return isBatchOperation;
    }

    /**
     * Code of the prediction dimension this form shows. It comes from the form's custom parameter,
     * and every query, save and delete sends it.
     */
    private String getFpredimentypeCode() {
        return this.getCache().get("fpredimentypeCode");
    }



    /**
     * A missing value counts as false, so tag edits are saved unless a loader has set the flag.
     */
    private boolean getIsInitPageData() {
        String isInit = this.getCache().get(KEY_IS_INIT_PAGE_DATA);
        return StringUtils.isNotEmpty(isInit) ? Boolean.parseBoolean(isInit) : false;
    }

    /**
     * Registers the tab listener here so that switching tabs reaches tabSelected and changes the
     * mark type, the visible panel and the loaded list.
     */
    @Override
    public void initialize() {
        super.initialize();

        // The control is looked up by key. If the form has no such tab, the next line fails.
        Tab tab = this.getControl(KEY_TABAP);
        tab.addTabSelectListener(this);


    }


    /**
     * Wires the toolbar buttons to click, the listbox to listboxClick, and cell clicks on both
     * grids to resetting the batch flag.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 对于Button控件的点击事件，EventObject.source是Control的一个实例，强制转型后，可以获取到Control属性
        this.addClickListeners(KEY_BTN_DEL_MARK, KEY_BTN_BATCH_MARK, KEY_BTN_BATCH_FILL, KEY_BTN_ITEM_ADD, KEY_BTN_ITEM_DEL);
        Listbox box = this.getView().getControl(KEY_LIST_BOX_OUTLIER);
        box.addListboxClickListener(this);

        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
        // Any click or double click in a bill cell stores "false" in the batch flag. A tag picked
        // next in that cell is then saved with its own notification, chart refresh and empty-row
        // removal.
        entryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                OutlierMarkDetailPlugin.this.getCache().put(KEY_IS_BATCH_OPERATION, Boolean.FALSE.toString());
            }


            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                OutlierMarkDetailPlugin.this.getCache().put(KEY_IS_BATCH_OPERATION, Boolean.FALSE.toString());
            }
        });

        EntryGrid itemEntryGrid = this.getControl(KEY_ENTRY_ENTITY_ITEM);
        // Same reset for the item grid, so a click there also ends batch mode started by batch
        // fill or batch mark.
        itemEntryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                OutlierMarkDetailPlugin.this.getCache().put(KEY_IS_BATCH_OPERATION, Boolean.FALSE.toString());
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                OutlierMarkDetailPlugin.this.getCache().put(KEY_IS_BATCH_OPERATION, Boolean.FALSE.toString());
            }
        });

        // Only logs the index of the page the user moved to. Nothing is reloaded, because the
        // loaders put all rows into the grid at once.
        entryGrid.addPagerClickListener(new PagerClickListener(){
            @Override
            public void pagerClick(PagerClickEvent pagerClickEvent) {
                int currentPageIndex = pagerClickEvent.getCurrentPageIndex();
                log.info("currentPageIndex:{}", currentPageIndex);

            }
        });


    }

    /**
     * Handles the five toolbar buttons by control key. Each branch stops early with a tip when no
     * rows or cells are selected.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();
        // Supplies the org id, user id and user name that each delete query sends.
        final RequestContext rc = RequestContext.get();
        //删除标注
        if (StringUtils.equalsIgnoreCase(KEY_BTN_DEL_MARK, evtKey)) {
            // Selected row indexes point into the model's bill collection. Each one is mapped to
            // its fentryid, so the delete targets entry ids and not mark ids.
            EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
            DynamicObjectCollection entityDoc = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY_BILL);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据",
                        "Common_Select_Operation_Data", "ai-ids-plugin", new Object[0]));
                return;
            }
            List<String> fentryidList = new ArrayList<>(10);

            // Bill mark type, used here only in the log text.
            String fmarktype = MarkTypeEnum.BILL.getId();
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entityDoc.get(selectRow);
                fentryidList.add(dynamicObject.getString(KEY_F_ENTRY_ID));
            }
            // The delete query carries the code, sub-service, user and the list of entry ids. Its
            // idList stays unset on this path.
            DeleteDataMarkQuery deleteDataMarkQuery = new DeleteDataMarkQuery();
            deleteDataMarkQuery.setFpredimentypeCode(this.getFpredimentypeCode());
            deleteDataMarkQuery.setSubServiceId(this.getSubServiceId());
            deleteDataMarkQuery.setFuserid(rc.getUid());
            deleteDataMarkQuery.setFusername(rc.getUserName());
            deleteDataMarkQuery.setFentryidList(fentryidList);

            // On success, both the grid and the chart are reloaded so the removed marks vanish
            // from both. On failure, the service's Chinese description is shown and the failure is
            // logged.
            BaseResult baseResult = this.dataMarkService().deleteBatchMark(rc.getOrgId(), deleteDataMarkQuery);
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "Common_Delete_Success", "ai-ids-plugin", new Object[0]));
                loadBillEntryList();
                loadLineData(null, null);

                LogServiceHelper.addLog(this.getView(),  "删除标注", String.format("类型:%s, 标识:%s，删除成功",
                        fmarktype, this.getFpredimentypeCode()));
            } else {
                this.getView().showErrorNotification(baseResult.getDescriptionCn());

                LogServiceHelper.addLog(this.getView(),  "删除标注", String.format("类型:%s, 标识:%s，删除失败",
                        fmarktype, this.getFpredimentypeCode()));
            }
        }
        //业务数据标注
        else if (StringUtils.equalsIgnoreCase(KEY_BTN_BATCH_MARK, evtKey)) {
            // Gathers the entry ids of the selected rows and keeps the first selected row, so a
            // single selection can prefill the dialog.
            EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
            DynamicObjectCollection entityDoc = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY_BILL);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据",
                        "Common_Select_Operation_Data", "ai-ids-plugin", new Object[0]));
                return;
            }
            List<String> fentryidList = new ArrayList<>(10);
            DynamicObject singleDo = null;
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entityDoc.get(selectRow);
                fentryidList.add(dynamicObject.getString(KEY_F_ENTRY_ID));
                if (singleDo == null) {
                    singleDo = dynamicObject;
                }
            }
            // Opens the tag dialog as a modal. Its return value comes back in closedCallBack under
            // the action id KEY_BTN_BATCH_MARK, which writes the chosen tags into the same
            // selected rows.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ids_mark_outlier_tag_dlg");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("outlierTagType", OutlierTagTypeEnum.BILL.getKey());
            customParams.put("fmodeltypeid", this.getModeltypeId());
            // Entry ids are joined with commas. For example, three selected rows with ids 11, 12
            // and 13 give "11,12,13".
            customParams.put("fentryids", org.apache.commons.lang3.StringUtils.join(fentryidList, ","));
            customParams.put("fpredimentypeCode", this.getFpredimentypeCode());
            customParams.put("subServiceId", this.getSubServiceId());
            customParams.put("fmarktype", MarkTypeEnum.BILL.getId());
            //只选择一条数据,带出标签与自定义标签
            if (fentryidList.size() == 1 && singleDo != null) {
                if(StringUtils.isNotEmpty(singleDo.getString(KEY_TAG))
                        || StringUtils.isNotEmpty(singleDo.getString(KEY_CUSTOM_TAG))){
                    customParams.put("isMark", YesNoEnum.YES.getKey());
                    customParams.put("ftag", singleDo.getString(KEY_TAG));
                    customParams.put("fcustomTag", singleDo.getString(KEY_CUSTOM_TAG));
                    customParams.put("fstartDate", null);
                    customParams.put("fendDate", null);
                }
            }


            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_BTN_BATCH_MARK));
            this.getView().showForm(showParameter);
        }
        //批量填充
        else if (StringUtils.equalsIgnoreCase(KEY_BTN_BATCH_FILL, evtKey)) {
            // Copies the value of the current cell down the same column, from the current row to
            // the end of its page.
            EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
            EntryData entryData = entryGrid.getEntryData();
            Map<String, Object> data = entryData.getData();
            // Falls back to 0 pages and 10 rows per page when the grid data lacks these keys. With
            // 0 pages, totalPages - 1 is -1, so the page-bounded branch below is used.
            int totalPages = (int) data.getOrDefault("pagecount",0);
            int pageRows = (int) data.getOrDefault("pagerows", 10);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY_BILL);
            // Zero-based page of the current row. For example, row 23 with 10 rows per page is on
            // page 2.
            int pageIndex = entryCurrentRowIndex / pageRows;
            int entryRowCount = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY_BILL);
            String entryCurrentFieldKey = this.getModel().getEntryCurrentFieldKey(KEY_ENTRY_ENTITY_BILL);
            // An empty field key, or one equal to "0", is treated as no cell selected, and the
            // fill stops with a tip.
            if (StringUtils.isEmpty(entryCurrentFieldKey) || StringUtils.equalsIgnoreCase(entryCurrentFieldKey, "0")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的单元格",
                        "Common_Select_Operation_Cell", "ai-ids-plugin", new Object[0]));
                return;
            }
            Object customtag = this.getModel().getValue(entryCurrentFieldKey, entryCurrentRowIndex);
            // Exclusive end row of the fill. On the last page it is the entry row count. On other
            // pages it is the end of that page, or the last row if that comes first. For example,
            // row 23 with 10 rows per page on a non-last page fills rows 23 to 29.
            int currentPageIndexTotal =
                    pageIndex == totalPages - 1 ? entryRowCount : Math.min((pageIndex + 1) * pageRows, entryRowCount);

            // The batch flag is set before the loop. Each row's save in propertyChanged then runs
            // without its own feedback, and the single notification and chart refresh below follow
            // instead. The flag stays true until a cell is clicked.
            this.getCache().put(KEY_IS_BATCH_OPERATION, Boolean.TRUE.toString());
            for (int i = entryCurrentRowIndex; i < currentPageIndexTotal; i++) {
                // When the column is tag or customtag, each setValue fires the matching branch of
                // propertyChanged, which saves that row through the data mark service.
                this.getModel().setValue(entryCurrentFieldKey, customtag, i);
            }
            String msg = ResManager.loadKDString("保存成功",
                    "Common_Save_Success", "ai-ids-plugin", new Object[0]);
            // Shown once after the loop. It does not reflect each row's save result, because
            // per-row results are not shown in batch mode.
            ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
            //刷新图表
            loadLineData(null, null);

            LogServiceHelper.addLog(this.getView(),  "保存标注", String.format("类型:%s, 标识:%s，保存标注-成功",
                    MarkTypeEnum.BILL.getId(), this.getFpredimentypeCode()));
        }
        //新增标注
        else if (StringUtils.equalsIgnoreCase(KEY_BTN_ITEM_ADD, evtKey)) {
            // Opens the tag dialog for a new item mark, with a one-element code list, the ITEM
            // mark type and isMark NO. closedCallBack saves what the dialog returns and reloads
            // the item list.
            List<String> fpredimentypeCodeList = Collections.singletonList(this.getFpredimentypeCode());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ids_mark_outlier_tag_dlg");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("fpredimentypeCodeList", fpredimentypeCodeList);
            customParams.put("fmarktype", MarkTypeEnum.ITEM.getId());
            customParams.put("subServiceId", this.getSubServiceId());
            customParams.put("isMark",  YesNoEnum.NO.getKey());
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_BTN_ITEM_ADD));
            this.getView().showForm(showParameter);

        }
        //删除标注
        else if (StringUtils.equalsIgnoreCase(KEY_BTN_ITEM_DEL, evtKey)) {
            // Item marks are deleted by their mark ids, read from item_id. Bill marks are deleted
            // by entry ids.
            EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_ITEM);
            DynamicObjectCollection entityDoc = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY_ITEM);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据",
                        "Common_Select_Operation_Data", "ai-ids-plugin", new Object[0]));
                return;
            }
            List<Long> idList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entityDoc.get(selectRow);
                idList.add(dynamicObject.getLong(KEY_MARK_ITEM_ID));
            }
            DeleteDataMarkQuery deleteDataMarkQuery = new DeleteDataMarkQuery();
            deleteDataMarkQuery.setFpredimentypeCode(this.getFpredimentypeCode());
            deleteDataMarkQuery.setSubServiceId(this.getSubServiceId());
            deleteDataMarkQuery.setFuserid(rc.getUid());
            deleteDataMarkQuery.setFusername(rc.getUserName());
            // Only idList is set. fentryidList stays unset on this path.
            deleteDataMarkQuery.setIdList(idList);

            BaseResult baseResult = this.dataMarkService().deleteBatchMark(rc.getOrgId(), deleteDataMarkQuery);
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "Common_Delete_Success", "ai-ids-plugin", new Object[0]));
                // On success, the item grid and the chart are reloaded so the deleted marks
                // disappear.
                loadItemMarkList();
                loadLineData(null, null);

                LogServiceHelper.addLog(this.getView(),  "删除标注", String.format("类型:%s, 标识:%s，删除成功",
                        MarkTypeEnum.ITEM.getId(), this.getFpredimentypeCode()));
            } else {
                this.getView().showErrorNotification(baseResult.getDescriptionCn());

                LogServiceHelper.addLog(this.getView(),  "删除标注", String.format("类型:%s, 标识:%s，删除失败",
                        MarkTypeEnum.ITEM.getId(), this.getFpredimentypeCode()));
            }
        }
    }

    /**
     * Handles three kinds of change: the tag column and the custom tag column of the bill grid,
     * which save at once, and the start or end field of the date range, which reloads the chart
     * and the bill list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final RequestContext rc = RequestContext.get();
        String name = e.getProperty().getName();
        ChangeData changeData[] = e.getChangeSet();
        boolean isInitPageData = this.getIsInitPageData();
        // The start and end field keys come from the date range control and are compared with the
        // changed property name below.
        DateRangeEdit dateRangeEdit = this.getView().getControl(KEY_DATE_RANGE);
        String dateRangeStartDate = dateRangeEdit.getStartDateFieldKey();
        String dateRangeEndDate = dateRangeEdit.getEndDateFieldKey();
        //标注--标签编辑
        if(StringUtils.equalsIgnoreCase(name, KEY_TAG)){

            // Changes made by loadBillEntryList while it fills rows are ignored. Without this
            // check, every loaded row would be saved back to the service.
            if(isInitPageData){
                return;
            }
            ChangeData newData = changeData[0];
            // A cleared cell has a null new value, which becomes "", so the save below clears the
            // tag.
            String ftag = newData.getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            //去除字符串前后分隔符
            ftag = StrUtils.trimSplitChar(ftag);
            String ftagname = "";
            // A non-empty tag is looked up by number among the tags. A tag that is missing or
            // disabled stops the save with a failure tip. Otherwise its name goes into the save.
            if(StringUtils.isNotEmpty(ftag)){
                DynamicObject tagDo = BusinessDataServiceHelper.loadSingle("ids_mark_outlier_tag",
                        "name,status,allowtimeconfig",
                        new QFilter("number", "=", ftag).toArray());
                if (null == tagDo) {
                    String msg = ResManager.loadKDString("数据标签【%s】已被删除，保存失败",
                            "MarkOutlierTagDlgFormPlugin_4", "ai-ids-plugin", new Object[0]);
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                            String.format(msg, ftag), BaseResult.FAIL);
                    return;
                }
                // A false status means the tag is disabled. The save is refused, while the cell
                // keeps the new value.
                if (!tagDo.getBoolean("status")) {
                    String msg = ResManager.loadKDString("数据标签【%s】已被禁用，保存失败",
                            "MarkOutlierTagDlgFormPlugin_3", "ai-ids-plugin", new Object[0]);
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                            String.format(msg, ftag), BaseResult.FAIL);
                    return;
                }
                ftagname = tagDo.getString("name");
            }
            //获取当前行数据
            DynamicObject dataEntity = newData.getDataEntity();
            String fentryid = dataEntity.getString(KEY_F_ENTRY_ID);
            String customTag = dataEntity.getString(KEY_CUSTOM_TAG);
            //去除字符串前后分隔符
            customTag = StrUtils.trimSplitChar(customTag);
            // Builds a bill-type save for this single entry. Tag, tag name and trimmed custom tag
            // are sent together.
            String markType = MarkTypeEnum.BILL.getId();
            SaveDataMarkQuery saveDataMarkQuery = new SaveDataMarkQuery();
            saveDataMarkQuery.setFtag(ftag);
            saveDataMarkQuery.setFtagtype(OutlierTagTypeEnum.BILL.getKey());
            saveDataMarkQuery.setFtagname(ftagname);
            saveDataMarkQuery.setFpredimentypeCodeList(Collections.singletonList(this.getFpredimentypeCode()));
            saveDataMarkQuery.setFmarktype(markType);
            saveDataMarkQuery.setFcustomTag(customTag);
            saveDataMarkQuery.setFuserid(rc.getUid());
            saveDataMarkQuery.setFusername(rc.getUserName());
            saveDataMarkQuery.setSubServiceId(this.getSubServiceId());
            saveDataMarkQuery.setFentryidList(Collections.singletonList(fentryid));
            // The save runs in batch mode too. Only the feedback below depends on the batch flag.
            BaseResult baseResult = this.dataMarkService().saveDataMark(rc.getOrgId(), saveDataMarkQuery);
            if(!this.getIsBatchOperation()){
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    String msg = ResManager.loadKDString("保存成功",
                            "Common_Save_Success", "ai-ids-plugin", new Object[0]);
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
                    //刷新图表
                    loadLineData(null, null);

                    LogServiceHelper.addLog(this.getView(),  "保存标注", String.format("类型:%s, 标识:%s，保存标注-成功",
                            markType, this.getFpredimentypeCode()));
                    //标签与自定义标签都为空，删除该行数据
                    if(StringUtils.isEmpty(customTag)
                            && StringUtils.isEmpty(ftag)){
                        this.getModel().deleteEntryRow(KEY_ENTRY_ENTITY_BILL, newData.getRowIndex());
                        //刷新列表
                        loadBillEntryList();
                    }
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());

                    LogServiceHelper.addLog(this.getView(),  "保存标注", String.format("类型:%s, 标识:%s，保存标注-失败",
                            markType, this.getFpredimentypeCode()));
                }

            }
        }
        //标注--自定义标签编辑
        else if(StringUtils.equalsIgnoreCase(name, KEY_CUSTOM_TAG)){

            // Ignores changes written by a loader, as in the tag branch.
            if(isInitPageData){
                return;
            }
            ChangeData newData = changeData[0];
            // The new custom tag is taken from the change, and the tag from the row itself.
            // Together they form the row's full mark.
            String customTag = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";

            //获取当前行数据
            DynamicObject dataEntity = newData.getDataEntity();
            String fentryid = dataEntity.getString(KEY_F_ENTRY_ID);
            String ftag = dataEntity.getString(KEY_TAG);
            String ftagname = null;
            // Here a missing tag does not stop the save. The tag name just stays null.
            if(StringUtils.isNotEmpty(ftag)){
                DynamicObject tagDo = BusinessDataServiceHelper.loadSingle("ids_mark_outlier_tag",
                        "name,status,allowtimeconfig",
                        new QFilter("number", "=", ftag).toArray());
                if (tagDo != null) {
                    ftagname = tagDo.getString("name");
                }
            }
            //去除字符串前后分隔符
            customTag = StrUtils.trimSplitChar(customTag);
            // Both values are trimmed before saving and before the empty check below, so a value
            // that was only separators counts as empty.
            ftag = StrUtils.trimSplitChar(ftag);


            String markType = MarkTypeEnum.BILL.getId();
            SaveDataMarkQuery saveDataMarkQuery = new SaveDataMarkQuery();
            saveDataMarkQuery.setFtag(ftag);
            saveDataMarkQuery.setFtagtype(OutlierTagTypeEnum.BILL.getKey());
            saveDataMarkQuery.setFtagname(ftagname);
            saveDataMarkQuery.setFpredimentypeCodeList(Collections.singletonList(this.getFpredimentypeCode()));
            saveDataMarkQuery.setFmarktype(markType);
            saveDataMarkQuery.setFcustomTag(customTag);
            saveDataMarkQuery.setFuserid(rc.getUid());
            saveDataMarkQuery.setFusername(rc.getUserName());
            saveDataMarkQuery.setSubServiceId(this.getSubServiceId());
            saveDataMarkQuery.setFentryidList(Collections.singletonList(fentryid));
            BaseResult baseResult = this.dataMarkService().saveDataMark(rc.getOrgId(), saveDataMarkQuery);
            // As in the tag branch, batch mode saves the row but skips the notification, chart
            // refresh, log entry and row removal.
            if(!this.getIsBatchOperation()) {
                if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                    String msg = ResManager.loadKDString("保存成功",
                            "Common_Save_Success", "ai-ids-plugin", new Object[0]);
                    ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
                    //刷新图表
                    loadLineData(null, null);

                    LogServiceHelper.addLog(this.getView(),  "保存标注", String.format("类型:%s, 标识:%s，保存自定义标注-成功",
                            markType, this.getFpredimentypeCode()));

                    //标签与自定义标签都为空，删除该行数据
                    if(StringUtils.isEmpty(customTag)
                            && StringUtils.isEmpty(ftag)){
                        this.getModel().deleteEntryRow(KEY_ENTRY_ENTITY_BILL, newData.getRowIndex());
                        //刷新列表
                        loadBillEntryList();
                    }
                } else {
                    this.getView().showErrorNotification(baseResult.getDescriptionCn());

                    LogServiceHelper.addLog(this.getView(),  "保存标注", String.format("类型:%s, 标识:%s，保存自定义标注-失败",
                            markType, this.getFpredimentypeCode()));
                }
            }
        }
        else if(StringUtils.equalsIgnoreCase(name, dateRangeEndDate)
                || StringUtils.equalsIgnoreCase(name, dateRangeStartDate)){
            // Both dates are read from the model, whichever one changed.
            Date startDate = (Date) (this.getModel().getValue(dateRangeStartDate));
            Date endDate = (Date) (this.getModel().getValue(dateRangeEndDate));
            String fstartDate = null;
            String fendDate = null;
            // Nothing reloads until both ends of the range are filled.
            if(startDate == null || endDate == null){
                return;
            }
            fstartDate = KDDateFormatUtils.getDateFormat().format(startDate);
            fendDate = KDDateFormatUtils.getDateFormat().format(endDate);
            //不能大于31
            if(KDDateUtils.addDays(startDate, 30).before(endDate)){
                this.getView().showTipNotification(String.format("[%s ~ %s]日期范围不能超过31天", fstartDate, fendDate));
                return;
            }
            //刷新图表
            loadLineData(fstartDate, fendDate);
            //刷新单据列表
            loadBillEntryList();
        }
    }

    /**
     * Prepares the form. It shows the item panel, resolves and caches the sub-service id and the
     * form parameters, adds the two listbox items, and loads the chart and the item mark list when
     * a code was passed in.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_BILL_MARK);
        this.getView().setVisible(Boolean.TRUE, KEY_FLEX_ITEM_MARK);

        final RequestContext rc = RequestContext.get();

        // The tenant is fetched to get the tenant id that the sub-service lookup needs, together
        // with the org id and the sales forecast app id.
        TenantDTO tenantDTO = this.tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        final String salesForecastAppId = this.dataAppService().getSalesForecastAppIdByPlatformCode();
        final String subServiceId = this.dataAppService().getSubServiceId(rc.getOrgId(),
                tenantDTO.getTenantId(), salesForecastAppId);
        this.getCache().put("subServiceId", subServiceId);
        // Defaults to the bill-entry list and the ITEM mark type, which matches the item panel
        // made visible above.
        this.getCache().put(KEY_LIST_BOX_CURRENT_ITEM, KEY_LIST_BOX_ITEM_BILL_ENTRY);
        this.getCache().put(KEY_CURRENT_MARK_TYPE, MarkTypeEnum.ITEM.getId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String fpredimentypeCode = (String) formShowParameter.getCustomParam("fpredimentypeCode");
        String fpredimentypeCodeName = (String) formShowParameter.getCustomParam("fpredimentypeCodeName");
        // The name path is shown with ">" in place of "->". For example, "A->B->C" becomes
        // "A>B>C". An empty name gives an empty label.
        this.setLabelText(KEY_LABEL_PRE_DIMEN_TYPE_CODE_NAME, StringUtils.isNotEmpty(fpredimentypeCodeName)
                ?StringUtils.join(fpredimentypeCodeName.split("->") , ">") : "");
        String modeltypeId = (String) formShowParameter.getCustomParam("modeltypeId");


        // Cached so that later events, which run in fresh plugin instances, can read them through
        // the getters.
        this.getCache().put("fpredimentypeCode", fpredimentypeCode);
        this.getCache().put("modeltypeId", modeltypeId);

        // Two items: bill details and marked entries. Clicking either one stores its id and
        // reloads the bill list through listboxClick.
        Listbox listbox = this.getView().getControl(KEY_LIST_BOX_OUTLIER);
        ListboxItem billEntryItem = new ListboxItem(KEY_LIST_BOX_ITEM_BILL_ENTRY,
                ResManager.loadKDString("单据明细", "OutlierMarkDetailPlugin_0", "ai-ids-plugin", new Object[0]));
        ListboxItem markEntryItem = new ListboxItem(KEY_LIST_BOX_ITEM_MARK_ENTRY,
                ResManager.loadKDString("已标注", "OutlierMarkDetailPlugin_1", "ai-ids-plugin", new Object[0]));
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(billEntryItem);
        itemlist.add(markEntryItem);
        listbox.addItems(itemlist);
        this.setEntryVisible();

        // Without a code, nothing is loaded and the chart and grids stay empty.
        if(StringUtils.isNotEmpty(this.getFpredimentypeCode())){
                //刷新图表
                loadLineData(null, null);
                //标注列表:初始化加载，只加载物品标注
                loadItemMarkList();
        }

    }


    /**
     * Gets the material sale trend for the cached code, adds the current mark type, the optional
     * date range and an empty tagList, and sends it to the chart control. Null dates mean no range
     * is sent.
     */
    private void loadLineData(String fstartDate, String fendDate) {

        JSONArray tagJa = new JSONArray();
        final RequestContext rc = RequestContext.get();
        JSONObject dataJo = this.dataOutlierAnaService()
                .getMaterialSaleTrendNomodeltype(rc.getOrgId(), this.getSubServiceId(), this.getModeltypeId(),
                        this.getFpredimentypeCode());
        //增加打标类型
        dataJo.put("fmarktype", this.getCurrentFmarktype());
        dataJo.put("fstartDate", fstartDate);
        dataJo.put("fendDate", fendDate);
        dataJo.put("tagList", tagJa);

        HashMap<String, Object> customData = new HashMap<>();
        customData.put("containerId", KEY_CUSTOMCONTROLAP);
        customData.put("chartType", CHART_TYPE_KEY);
        // Joins the code and the current mark type with "_", so each pair of code and tab has its
        // own key.
        customData.put("uniqueCode", this.getFpredimentypeCode() + "_" + this.getCurrentFmarktype());
        customData.put("data", dataJo);
        // The current time makes each payload differ from the one before, even when the data is
        // the same.
        customData.put("timestamp", new Date().getTime());
        customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("pageId", this.getView().getPageId());
        final CustomControl customControl = this.getControl(KEY_CUSTOMCONTROLAP);
        customControl.setData(customData);
    }

    /**
     * Reads the date range from the model and formats each end. A missing date maps to null, so
     * callers can pass the values on directly.
     */
    private Map<String, String> getStartEndDateMap() {
        Map<String, String> map = new HashMap<>();
        DateRangeEdit dateRangeEdit = this.getView().getControl(KEY_DATE_RANGE);
        String dateRangeStartDate = dateRangeEdit.getStartDateFieldKey();
        String dateRangeEndDate = dateRangeEdit.getEndDateFieldKey();
        Date startDate = (Date) (this.getModel().getValue(dateRangeStartDate));
        Date endDate = (Date) (this.getModel().getValue(dateRangeEndDate));
        String fstartDate = null;
        String fendDate = null;

        if (startDate != null) {
            fstartDate = KDDateFormatUtils.getDateFormat().format(startDate);
        }
        if (endDate != null) {
            fendDate = KDDateFormatUtils.getDateFormat().format(endDate);
        }
        map.put(KEY_F_START_DATE, fstartDate);
        map.put(KEY_F_END_DATE, fendDate);
        return map;
    }


    /**
     * 加载单据列表
     */
    private void loadBillEntryList() {
        // Rebuilds the bill grid from the service for the current listbox item and date range. It
        // clears the rows, sets the init flag, loads the tag choices, writes every record, and
        // then clears the flag.
        String listType = this.getCurrentListboxItem();
        Map<String, String> startEndDateMap = this.getStartEndDateMap();
        String fstartDate = startEndDateMap.get(KEY_F_START_DATE);
        String fendDate = startEndDateMap.get(KEY_F_END_DATE);

        // Rows are cleared before the flag is set. The new rows are written only after it is set,
        // so their setValue calls do not trigger saves.
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY_BILL);
        this.getCache().put(KEY_IS_INIT_PAGE_DATA, Boolean.TRUE.toString());
        final RequestContext rc = RequestContext.get();
        Map<String, Object> metadata = new HashMap<>();
        //设置为能够多选显示checkbox;
        if (StringUtils.equalsIgnoreCase(listType, KEY_LIST_BOX_ITEM_MARK_ENTRY)) {
            getView().setVisible(Boolean.TRUE, KEY_BTN_DEL_MARK);
            getView().setVisible(Boolean.FALSE, KEY_BTN_BATCH_FILL);
            getView().setVisible(Boolean.FALSE, KEY_BTN_BATCH_MARK);
            metadata.put("selchexkbox", Boolean.TRUE);
            metadata.put("ismul", Boolean.TRUE);
        }
        // Asks for page 1 with Integer.MAX_VALUE rows, so all matching records for the list type
        // and date range arrive at once and the grid pages them itself.
        JSONObject dataJo =
                this.dataOutlierAnaService().getBillEntryNoModeltype(rc.getOrgId(), this.getSubServiceId()
                        , this.getFpredimentypeCode(), null, 1, Integer.MAX_VALUE, listType, fstartDate, fendDate);
        this.getView().updateControlMetadata(KEY_ENTRY_ENTITY_BILL, metadata);

        JSONObject resultJo = dataJo.getJSONObject("result");
        // Only enabled tags of the BILL type become choices in the tag column's dropdown.
        DynamicObject[] tagArr = BusinessDataServiceHelper.load("ids_mark_outlier_tag",
                "number,name",
                new QFilter("type", "=", OutlierTagTypeEnum.BILL.getKey())
                        .and("status", "=", YesNoEnum.YES.getKeyStr()).toArray());
        if (tagArr == null) {
            return;
        }
        JSONArray fieldJa = dataJo.getJSONArray("fields");
        JSONArray recordJa = resultJo.getJSONArray("records");
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY_ENTITY_BILL);
        // With no records, only the visibility is updated and the grid stays empty.
        if (recordJa != null && !recordJa.isEmpty()) {
            this.setEntryVisible();

            List<Control> controls = entryGrid.getControls();
            for (Control control : controls) {
                if (!(control instanceof ComboEdit)) {
                    continue;
                }
                ComboEdit comboEdit = (ComboEdit) control;
                List<ComboItem> comboItemList = new ArrayList<>();

                if (comboEdit.getKey().equals(KEY_TAG)) {
                    for (int i = 0; i < tagArr.length; i++) {
                        DynamicObject tagDo = tagArr[i];
                        String fnumber = tagDo.getString("number");
                        String fname = tagDo.getString("name");
                        LocaleString comboItemText = new LocaleString(fname);
                        ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(fnumber));
                        comboItemList.add(comboItem);
                        comboEdit.setEnable("s", true, i);
                    }
                    comboEdit.setComboItems(comboItemList);
                }
            }
            int rowCount = recordJa.size();
            // Creates all rows first, then copies each field listed in "fields" from the record.
            // The field id, lower-cased, is used as the model key. For example, the id "FENTRYID"
            // fills fentryid.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_BILL, rowCount);
            for (int i = 0; i < rowCount; i++) {
                JSONObject jo = recordJa.getJSONObject(i);
                for (Object fieldO : fieldJa) {
                    JSONObject fieldJo = JSONObject.parseObject(JSONObject.toJSONString(fieldO));
                    String key = fieldJo.getString("id");
                    Object value = jo.get(key);
                    this.getModel().setValue(key.toLowerCase(), value, rowIndex[i]);
                }
            }
            // Pages of 10 rows, starting at the page index the service reports as "current".
            entryGrid.setSplitPage(true);
            entryGrid.setPageIndex(resultJo.getInteger("current"));
            entryGrid.setPageRow(10);
            entryGrid.setPageRows(10);


        } else {
            this.setEntryVisible();
        }
        // Pins the tag type, tag and custom tag columns, so they stay in view while the other
        // columns scroll.
        Optional.ofNullable(entryGrid).ifPresent(e-> {
            e.setColumnProperty("ftagtype", "isFixed", Boolean.TRUE);
            e.setColumnProperty("tag", "isFixed", Boolean.TRUE);
            e.setColumnProperty("customtag", "isFixed", Boolean.TRUE);

        });

        // Cleared only at the end, so edits made by the user from here on are saved.
        this.getCache().put(KEY_IS_INIT_PAGE_DATA, Boolean.FALSE.toString());
    }


    /**
     * 加载物品列表
     */
    private void loadItemMarkList() {
        // Rebuilds the item mark grid in the same way as the bill loader. The item grid always
        // allows multi-select, and the weight column depends on a sub-service parameter.
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY_ITEM);
        this.getCache().put(KEY_IS_INIT_PAGE_DATA, Boolean.TRUE.toString());
        final RequestContext rc = RequestContext.get();
        Map<String, Object> metadata = new HashMap<>();
        //设置为能够多选显示checkbox
        metadata.put("selchexkbox", Boolean.TRUE);
        metadata.put("ismul", Boolean.TRUE);
        this.getView().updateControlMetadata(KEY_ENTRY_ENTITY_ITEM, metadata);
        // Asks for all ITEM marks of the code in one page of Integer.MAX_VALUE rows. A null
        // response leaves the grid empty.
        JSONObject dataJo =
                this.dataMarkService().getMarkList(rc.getOrgId(), this.getSubServiceId()
                        , this.getFpredimentypeCode(), MarkTypeEnum.ITEM.getId(), Long.valueOf(1), Long.valueOf(Integer.MAX_VALUE));
        if (dataJo == null) {
            return;
        }

        JSONObject resultJo = dataJo.getJSONObject("result");
        //过滤单据标签、日期标签2种类型的标签
        DynamicObject[] tagArr = BusinessDataServiceHelper.load("ids_mark_outlier_tag",
                "number,name",
                new QFilter("status", "=", YesNoEnum.YES.getKeyStr())
                        .and("type", "not in", Arrays.asList(OutlierTagTypeEnum.BILL.getKey(),
                                OutlierTagTypeEnum.DATE.getKey())).toArray());
        if (tagArr == null) {
            return;
        }
        JSONArray fieldJa = dataJo.getJSONArray("fields");
        JSONArray recordJa = resultJo.getJSONArray("records");
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY_ENTITY_ITEM);

        // 是否启用权重参数
        boolean enableMarkFweight =
                commonService().getBooleanValue(rc.getOrgId(), this.getSubServiceId(),
                        SubParameterScopeEnum.MODEL_RESULT_PARAMETER.getKey(),
                        AppConfigParameterEnum.ENABLE_MARK_WEIGHT.getId());

        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for(FieldEdit fieldEdit : fieldEdits) {
            if (!enableMarkFweight && fieldEdit.getFieldKey().equals(KEY_MARK_ITEM_FWEIGHT)) {
                fieldEdit.setVisible(KEY_MARK_ITEM_FWEIGHT, false);
            }
        }

        if (recordJa != null && !recordJa.isEmpty()) {
            this.setEntryVisible();

            List<Control> controls = entryGrid.getControls();
            for (Control control : controls) {
                if (!(control instanceof ComboEdit)) {
                    continue;
                }
                ComboEdit comboEdit = (ComboEdit) control;
                List<ComboItem> comboItemList = new ArrayList<>();

                if (comboEdit.getKey().equals(KEY_MARK_ITEM_TAG)) {
                    for (int i = 0; i < tagArr.length; i++) {
                        DynamicObject tagDo = tagArr[i];
                        String fnumber = tagDo.getString("number");
                        String fname = tagDo.getString("name");
                        LocaleString comboItemText = new LocaleString(fname);
                        ComboItem comboItem = new ComboItem(comboItemText, String.valueOf(fnumber));
                        comboItemList.add(comboItem);
                        comboEdit.setEnable("s", true, i);
                    }
                    comboEdit.setComboItems(comboItemList);
                }
            }
            int rowCount = recordJa.size();
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_ITEM, rowCount);
            for (int i = 0; i < rowCount; i++) {
                JSONObject jo = recordJa.getJSONObject(i);
                for (Object fieldO : fieldJa) {
                    JSONObject fieldJo = JSONObject.parseObject(JSONObject.toJSONString(fieldO));
                    String key = fieldJo.getString("id");
                    Object value = jo.get(key);
                    // Adds the item prefix to the lower-cased field id. For example, "FWEIGHT"
                    // fills item_fweight and "ID" fills item_id, which item delete reads.
                    this.getModel().setValue(KEY_MARK_ITEM_ENTRY_PREFIX + key.toLowerCase(), value, rowIndex[i]);
                }
            }
            entryGrid.setSplitPage(true);
            entryGrid.setPageIndex(resultJo.getInteger("current"));
            entryGrid.setPageRow(10);
            entryGrid.setPageRows(10);

        } else {
            this.setEntryVisible();
        }
        this.getCache().put(KEY_IS_INIT_PAGE_DATA, Boolean.FALSE.toString());
    }


    /**
     * Shows the bill grid for either listbox item. Only the bill-entry item, or no item yet, also
     * shows the fill and batch mark buttons. For the marked item, loadBillEntryList has already
     * hidden them.
     */
    private void setEntryVisible() {

        if (StringUtils.isEmpty(this.getCurrentListboxItem())
                || StringUtils.equalsIgnoreCase(KEY_LIST_BOX_ITEM_BILL_ENTRY, this.getCurrentListboxItem())) {
            this.getView().setVisible(Boolean.TRUE, KEY_ENTRY_ENTITY_BILL);
            this.getView().setVisible(Boolean.TRUE, KEY_BTN_BATCH_FILL);
            this.getView().setVisible(Boolean.TRUE, KEY_BTN_BATCH_MARK);
        }
        else if (StringUtils.equalsIgnoreCase(KEY_LIST_BOX_ITEM_MARK_ENTRY, this.getCurrentListboxItem())) {
            this.getView().setVisible(Boolean.TRUE, KEY_ENTRY_ENTITY_BILL);
        }

    }

    /**
     * Handles events sent by the chart control: a request to show the bill list for a date or
     * range, and a request to show a message.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        final RequestContext rc = RequestContext.get();
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        JSONObject args = new JSONObject();
        // Missing arguments leave an empty object, so the reads below return null instead of
        // failing.
        if (StringUtils.isNotEmpty(eventArgs)) {
            args = JSONObject.parseObject(eventArgs);
        }
        //商品销售折线图
        if (KEY_CUSTOMCONTROLAP.equals(controlKey)) {
            CustomControl customControl = this.getControl(KEY_CUSTOMCONTROLAP);
            //刷新单据列表
            if (EVENT_REFRESH_BILL_LIST.equalsIgnoreCase(eventName)) {
                // A single clicked date fills whichever end is missing. For example, only an fdate
                // gives a range of one day, from that date to that date.
                String fbiztime = args.getString("fdate");
                String fstartdate = args.getString("fstartdate");
                String fenddate = args.getString("fenddate");
                if(StringUtils.isEmpty(fstartdate) && StringUtils.isNotEmpty(fbiztime)){
                    fstartdate = fbiztime;
                }

                if(StringUtils.isEmpty(fenddate) && StringUtils.isNotEmpty(fbiztime)){
                    fenddate = fbiztime;
                }


                DateRangeEdit dateRangeEdit = this.getView().getControl(KEY_DATE_RANGE);
                String dateRangeStartDate = dateRangeEdit.getStartDateFieldKey();
                String dateRangeEndDate = dateRangeEdit.getEndDateFieldKey();
                Date startDate = KDDateUtils.parseDate(fstartdate);
                Date endDate = KDDateUtils.parseDate(fenddate);
                //不能大于31
                if(startDate != null
                        && endDate != null
                        && KDDateUtils.addDays(startDate, 30).before(endDate)){
                    this.getView().showTipNotification(String.format("[%s ~ %s]日期范围不能超过31天", fstartdate, fenddate));
                    return;
                }
                // Sets the form's range to the chart's dates, in yyyy-MM-dd form, and caches the
                // raw strings.
                this.getModel().setValue(dateRangeStartDate, DateUtils.parseDate(fstartdate, "yyyy-MM-dd"));
                this.getModel().setValue(dateRangeEndDate, DateUtils.parseDate(fenddate, "yyyy-MM-dd"));
                this.getCache().put(KEY_F_START_DATE, fstartdate);
                this.getCache().put(KEY_F_END_DATE, fenddate);

                // Switches to the bill-entry list before loading it, then marks that listbox item
                // active so the listbox matches the cache.
                this.getCache().put(KEY_LIST_BOX_CURRENT_ITEM, KEY_LIST_BOX_ITEM_BILL_ENTRY);
                loadBillEntryList();
                Listbox listbox = this.getView().getControl(KEY_LIST_BOX_OUTLIER);
                listbox.activeItem(KEY_LIST_BOX_ITEM_BILL_ENTRY);
            }
            //提示信息
            else if ("showTip".equalsIgnoreCase(eventName)) {
                // Passes the chart's message on, as a success when errcode equals SUCCESS and as
                // an error otherwise.
                if (args.getIntValue("errcode") == BaseResult.SUCCESS) {
                    this.getView().showSuccessNotification(args.getString("descriptionCn"));
                } else {
                    this.getView().showErrorNotification(args.getString("descriptionCn"));
                }
            }

        }
    }


    /**
     * Stores the clicked item, then reloads the chart with the current range and reloads the bill
     * list for the new item.
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();

        this.getCache().put(KEY_LIST_BOX_CURRENT_ITEM, itemId);
        Map<String, String> startEndDateMap = this.getStartEndDateMap();
        String fstartDate = startEndDateMap.get(KEY_F_START_DATE);
        String fendDate = startEndDateMap.get(KEY_F_END_DATE);
        //刷新图表
        loadLineData(fstartDate, fendDate);

        loadBillEntryList();
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {

    }

    /**
     * Takes the result of the tag dialogs. For bill marks it writes the chosen tags into the
     * selected rows. For item marks it saves a new mark and reloads the item list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        final RequestContext rc = RequestContext.get();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //业务数据标注
        if (StringUtils.equalsIgnoreCase(KEY_BTN_BATCH_MARK, actionId)) {
            // Acts only when the dialog returned data with a true status and the BILL mark type.
            if (returnData != null) {
                JSONObject saveMarkResultJo = JsonUtils.parseObj(returnData);
                String markType = saveMarkResultJo.getString("fmarktype");
                if (saveMarkResultJo.getBooleanValue("status")
                        && StringUtils.equalsIgnoreCase(markType, MarkTypeEnum.BILL.getId())) {
                    EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY_BILL);
                    // Uses the rows selected now. With none selected, nothing is written.
                    int[] selectRows = entryGrid.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        return;
                    }
                    String ftag = saveMarkResultJo.getString("ftag");
                    String fcustomtag = saveMarkResultJo.getString("fcustomTag");
                    // Each setValue below fires propertyChanged, which saves that row. The batch
                    // flag makes those saves quiet, and the single notification and chart refresh
                    // below follow instead.
                    this.getCache().put(KEY_IS_BATCH_OPERATION, Boolean.TRUE.toString());
                    for (int i = 0; i < selectRows.length; i++) {
                        int rowIndex = selectRows[i];
                        // An empty value from the dialog is skipped, so the row keeps its current
                        // tag or custom tag.
                        if (StringUtils.isNotEmpty(ftag)) {
                            this.getModel().setValue(KEY_TAG, ftag, rowIndex);
                        }
                        if (StringUtils.isNotEmpty(fcustomtag)) {
                            this.getModel().setValue(KEY_CUSTOM_TAG, fcustomtag, rowIndex);
                        }


                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                            "Common_Save_Success", "ai-ids-plugin", new Object[0]));
                    //刷新图表
                    loadLineData(null, null);

                    LogServiceHelper.addLog(this.getView(),  "保存标注", String.format("类型:%s, 标识:%s，保存标注-成功",
                            MarkTypeEnum.BILL.getId(), this.getFpredimentypeCode()));
                }
            }
        }
        //新增标注
        else if (StringUtils.equalsIgnoreCase(KEY_BTN_ITEM_ADD, actionId)) {
            // Acts only when the dialog returned a true status and the ITEM mark type. The mark is
            // then saved here from the returned fields, including dates and weight.
            if (returnData != null) {
                JSONObject saveMarkResultJo = JsonUtils.parseObj(returnData);
                String fmarktype = saveMarkResultJo.getString("fmarktype");
                if (saveMarkResultJo.getBooleanValue("status")
                        && StringUtils.equalsIgnoreCase(fmarktype, MarkTypeEnum.ITEM.getId())) {

                    String ftag = saveMarkResultJo.getString("ftag");
                    String ftagtype = saveMarkResultJo.getString("ftagtype");
                    String ftagname = saveMarkResultJo.getString("ftagname");
                    String fcustomtag = saveMarkResultJo.getString("fcustomTag");
                    Date fstartDate = saveMarkResultJo.getDate("fstartdate");
                    Date fendDate = saveMarkResultJo.getDate("fenddate");
                    BigDecimal fweight =  saveMarkResultJo.getBigDecimal("fweight");
                    // A list holding only the cached code, so the save covers this code and the
                    // log loop below runs once.
                    List<String> fpredimentypeCodeList = Collections.singletonList(this.getFpredimentypeCode());
                    SaveDataMarkQuery saveDataMarkQuery = new SaveDataMarkQuery();
                    saveDataMarkQuery.setFendDate(fendDate);
                    saveDataMarkQuery.setFstartDate(fstartDate);
                    saveDataMarkQuery.setFweight(fweight);
                    saveDataMarkQuery.setFtag(ftag);
                    saveDataMarkQuery.setFtagtype(ftagtype);
                    saveDataMarkQuery.setFtagname(ftagname);
                    saveDataMarkQuery.setFpredimentypeCodeList(fpredimentypeCodeList);
                    saveDataMarkQuery.setFmarktype(fmarktype);
                    saveDataMarkQuery.setFcustomTag(fcustomtag);
                    saveDataMarkQuery.setFuserid(rc.getUid());
                    saveDataMarkQuery.setFusername(rc.getUserName());
                    saveDataMarkQuery.setSubServiceId(this.getSubServiceId());
                    BaseResult baseResult = this.dataMarkService().saveDataMark(rc.getOrgId(), saveDataMarkQuery);
                    if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                        String msg = ResManager.loadKDString("保存成功",
                                "Common_Save_Success", "ai-ids-plugin", new Object[0]);
                        // On success, the chart and item list are reloaded and a log line is
                        // written for each code. On failure, the service's description is shown as
                        // a failure tip.
                        ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(), msg, BaseResult.SUCCESS);
                        //刷新图表
                        loadLineData(null, null);
                        //刷新物品列表
                        loadItemMarkList();

                        for(String code : fpredimentypeCodeList) {
                            LogServiceHelper.addLog(this.getView(), "保存标注", String.format("类型:%s, 标识:%s，保存标注-成功",
                                    fmarktype, code));
                        }

                    } else {
                        ShowTipsTools.showTipNotificationOnceIn2Seconds(this.getCache(), this.getView(),
                                baseResult.getDescriptionCn(), BaseResult.FAIL);

                    }
                }
            }
        }
    }

    /**
     * Switches between the item and bill panels, stores the matching mark type, and loads that
     * tab's data.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        RequestContext.get();
        String tabKey = tabSelectEvent.getTabKey();
        // Takes the second "_"-separated part as the key. For example, "x_tabbill" becomes
        // "tabbill". A key without "_" is compared as it is.
        String[] tabKeyArr = tabKey.split("_");
        if (tabKeyArr != null && tabKeyArr.length > 1) {
            tabKey = tabKeyArr[1];
        }
        // Item tab: shows the item panel, sets the ITEM mark type, and reloads the chart and the
        // item mark list.
        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_KEY_ITEM)) {
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_BILL_MARK);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_ITEM_MARK);
            this.getCache().put(KEY_CURRENT_MARK_TYPE, MarkTypeEnum.ITEM.getId());

            //刷新图表
            loadLineData(null, null);
            //刷新物品列表
            loadItemMarkList();
        }
        // Bill tab: shows the bill panel, sets the BILL mark type, and resets the date range to
        // the last 30 days before loading the bill list.
        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_KEY_BILL)) {
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_BILL_MARK);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_ITEM_MARK);
            this.getCache().put(KEY_CURRENT_MARK_TYPE, MarkTypeEnum.BILL.getId());
            // Today minus 29 days through today is 30 days counting both ends, within the 31-day
            // limit checked in propertyChanged and customEvent.
            Date now  = KDDateUtils.now();
            final String fstartdate = KDDateFormatUtils.getDateFormat().format(KDDateUtils.addDays(now, -29));
            final String fenddate = KDDateFormatUtils.getDateFormat().format(now);
            DateRangeEdit dateRangeEdit = this.getView().getControl(KEY_DATE_RANGE);
            String dateRangeStartDate = dateRangeEdit.getStartDateFieldKey();
            String dateRangeEndDate = dateRangeEdit.getEndDateFieldKey();
            this.getModel().setValue(dateRangeStartDate, DateUtils.parseDate(fstartdate, "yyyy-MM-dd"));
            this.getModel().setValue(dateRangeEndDate, DateUtils.parseDate(fenddate, "yyyy-MM-dd"));



            loadBillEntryList();
        }
    }
}
