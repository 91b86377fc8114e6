/*
 * Lets a user choose a forecast scheme and manage which prediction objects (an organisation joined
 * with further dimension members, for example "O1->W1->M1") are included in forecasting. Each
 * scheme is cached as a JSON descriptor whose slash-separated fields drive everything: the filter
 * fields added to a dynamic panel, the basedata properties registered on a cloned entity type, the
 * controls handed out in onGetControl and the columns of the config grid. Page-cache entries and a
 * PredictObjConfigContext object carry the sub-service id, current model type, current query and
 * results between events, and the dynamic detail list reads them through
 * PredictObjConfigDataProvider. The order matters: loadCustomControlMetas creates the context and
 * caches the schemes before the entity-type, binding and control events read them. On the config
 * tab, toolbar items send add or cancel requests for selected rows of one shared status, then
 * reload the grid.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.enumtype.ActionEnum;
import kd.ai.ids.core.enumtype.DimFilterTypeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.query.data.PredictObjCheckQuery;
import kd.ai.ids.core.query.data.PredictObjConfigQuery;
import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.MathUtils;
import kd.ai.ids.plugin.tool.ShowTipsTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Acts as the form plugin, as the column-creation listener for the dynamic detail list and as the
 * tab listener for the two tabs.
 */
public class PredictObjConfigFormPlugin extends BaseFormPlugin implements CreateListColumnsListener,
        TabSelectListener {
    /**
     * The full key is this prefix plus a model type id, and its value is that scheme's JSON
     * string. loadOnlineModelTypeData and loadOnlineModelTypeList write it, and getModSchemeJo
     * reads it.
     */
    public static final String KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP = "modSchemeSelectMap_";

    private static final String KEY_BTN_REFRESH = "btnrefresh";
    private static final String KEY_BTN_RESET = "btnreset";
    //方案选择器
    private static final String KEY_COMBO_MOD_SCHEME_SELECT = "combomodschemeselect";

    //动态列表AP
    private static final String KEY_BILL_LIST_AP_PREDICT_DETAIL = "billlistappredictobj";

    /**
     * Every dynamic column built in createListColumns gets this key as its parent view key.
     */
    private static final String KEY_LISTGRIDVIEW_PREDICT_DETAIL = "listgridviewpredictdetail";

    /**
     * Shared state for this page: sub-service id, current model type id, current filter query, the
     * last detail result and paging. initialize creates it if it is still null,
     * loadCustomControlMetas replaces it, and each new data provider receives it.
     */
    private PredictObjConfigContext ctx = null;
    /**
     * Guards listener registration on the bill list so it happens once per plugin instance, even
     * when initialize runs more than once.
     */
    private AtomicBoolean initBillListListener = new AtomicBoolean(false);

    /**
     * 动态筛选面板
     */
    private static final String KEY_FLEX_DYNAMIC_FILTER = "flexdynamicfilter";


    /**
     * A format pattern filled with a 1-based index, for example predimlevelname_1, and used by
     * loadModelSummary for the label of each forecast dimension.
     */
    private static final String KEY_PRE_DIM_LEVEL_NAME_N = "predimlevelname_%s";
    /**
     * A companion pattern for the count label of the same dimension, for example
     * predimlevelcount_1.
     */
    private static final String KEY_PRE_DIM_LEVEL_COUNT_N = "predimlevelcount_%s";
    /* 以下1-5的预测维度信息 */
    private static final String KEY_FLEX_DIM_LEVEL_N = "flexdimlevel_%s";
    /* 首页数据概览信息 */
    private static final String KEY_HOME_OVERVIEW_N = "homeoverview_%s";
    /* 当前数据量信息 */
    private static final String KEY_CURRENT_COUNT = "currentcount";

    /**
     * The organisation filter field. The scheme's first dimension is always read from and written
     * to this key, whatever the scheme calls that dimension.
     */
    private static final String KEY_CONTROL_FORGID = "forgid";

    /**
     * 当前预测对象
     */
    private static final String KEY_FLEX_CUR_PREDICT_OBJ = "flexcurepredictobj";
    /**
     * 配置预测对象
     */
    private static final String KEY_FLEX_CONFIG_PREDICT_OBJ = "flexconfigepredictobj";
    //TAB容器
    private static final String KEY_TABPAGE_PREDICT = "tabpage_predict";
    private static final String KEY_TABPAGE_CONFIG = "tabpage_config";
    private static final String KEY_TABAP = "tabap";
    /**
     * Config grid columns are named with this prefix plus a dimension or field key, for example
     * config_fwarehouseid, so one scheme key maps straight to its column.
     */
    private static final String KEY_CONFIG_PREFIX = "config_";
    private static final String KEY_CONFIG_ENTRYENTITY = "configentryentity";
    /**
     * The complete set of dimension columns the config grid holds. In loadPredictConfigList, any
     * of them that the current scheme does not use is hidden.
     */
    private static final String[] CONFIG_ENTRY_ENTITY_ALL_DIM_FIELD = {
            KEY_CONTROL_FORGID,    //组织
            "fwarehouseid", //仓库
            "fcustid",   //客户
            "fmaterialid"   //物料
    };
    private static final String KEY_TOOLBARAP_CONFIG = "toolbarapconfig";

    /**
     * Toolbar item keys. itemClick compares the clicked key with these, ignoring case, to choose
     * between the add and cancel actions.
     */
    private static final String KEY_BAR_ITEM_ADD_PREDICT = "baritemaddpredict";
    private static final String KEY_BAR_ITEM_CANCEL_PREDICT = "baritemcancelpredict";

    private static final String KEY_F_PREDIMTYPE_CODE = "fpredimtypecode";
    private static final String KEY_F_IS_PREDICT = "fispredict";
    /**
     * Cache key holding "true" or "false": whether the config grid shows the remote list of
     * objects already predicted, or a candidate list built locally from the filter fields.
     * itemClick reads it to pick the reload path.
     */
    private static final String KEY_IS_PREDICTED_LIST = "fispredictedlist";


    /**
     * 获取首页概览信息
     */
    private JSONObject getHomeOverviewJo(String fmodeltypeid) {
        // The key takes the form homeoverview_<model type id>. loadHomeOverview fills it, and the
        // result is null if nothing was cached for that model type.
        JSONObject jo = getCache().getAsObject(String.format(KEY_HOME_OVERVIEW_N, fmodeltypeid));
        return jo;
    }

    /**
     * 获取方案选择信息
     */
    private JSONObject getModSchemeJo(String fmodeltypeid) {
        // Returns null when no scheme was cached under this id. onGetControl and
        // registerEntityTypes check for that case before using the result.
        JSONObject jo = getCache().getAsObject(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + fmodeltypeid);
        return jo;
    }

    private boolean isPredictedList() {
        // Boolean.parseBoolean gives false for a missing value, so before the grid has been loaded
        // this reports the candidate list.
        return Boolean.parseBoolean(getCache().get(KEY_IS_PREDICTED_LIST));
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Binds the bill list to the details entity, then attaches a column listener, a
        // data-provider factory and a pager listener, so the list gets its columns and rows from
        // this plugin and the shared context instead of from the database.
        super.initialize();

        // The context is built over the page cache. If an instance already exists it is kept,
        // because loadCustomControlMetas may have set it up for this request.
        if (ctx == null) {
            ctx = new PredictObjConfigContext(getCache());
        }

        BillList billList = (BillList) getControl(KEY_BILL_LIST_AP_PREDICT_DETAIL);
        billList.setBillFormId("ids_predict_obj_details");
        billList.setEntityId("ids_predict_obj_details");
        billList.setEntryEntity("ids_predict_obj_details");

        // getAndSet returns the old value and stores true, so the listeners below are added only
        // on the first call.
        if (!initBillListListener.getAndSet(true)) {
            billList.addCreateListColumnsListener(this);
            // A new provider is built for each data request and handed the same context, so it
            // sees the latest query, detail result and paging.
            billList.addCreateListDataProviderListener(args -> args
                    .setListDataProvider(new PredictObjConfigDataProvider().setCtx(ctx)));
            // Copies the page number and page size the user picked into the context, where the
            // data provider reads them for the next fetch.
            billList.addPagerClickListener(pagerClickEvent -> {
                int currentPageIndex = pagerClickEvent.getCurrentPageIndex();
                int pageRows = pagerClickEvent.getPageRows();
                ctx.setPageIndex(currentPageIndex);
                ctx.setPageSize(pageRows);
            });
        }
    }

    /**
     * 注册事件监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click handling for refresh and reset, tab switching, and item clicks on the
        // config toolbar that feed itemClick.
        this.addClickListeners(KEY_BTN_REFRESH, KEY_BTN_RESET);
        Tab tab = (Tab) this.getControl(KEY_TABAP);
        tab.addTabSelectListener(this);
        this.addItemClickListeners(KEY_TOOLBARAP_CONFIG);
    }

    /**
     * Handles add and cancel on the config grid. It checks that rows are selected and share one
     * status, sends their object codes to the prediction service with the matching action, and on
     * success logs each code and reloads whichever list the grid was showing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        RequestContext rc = RequestContext.get();
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = (EntryGrid) getControl("configentryentity");
        DynamicObjectCollection entityDoc = this.getModel().getEntryEntity("configentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection the method stops here, and nothing is sent or logged.
        if (null == selectRows || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据",
                    "Common_Select_Operation_Data", "ai-ids-plugin"));
            return;
        }
        List<String> fpredimtypeCodeList = new ArrayList<>(10);
        boolean hasDifferentStatus = false;  // 标记是否有不同状态
        // -1 means no row has been read yet. For example, statuses 1, 1, 0 set the value to 1 and
        // then hit 0 on the third row, which marks the selection as mixed and ends the loop.
        int fispredict = -1;  // 初始化为-1表示尚未设置

        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entityDoc.get(selectRow);
            fpredimtypeCodeList.add(dynamicObject.getString(KEY_CONFIG_PREFIX + KEY_F_PREDIMTYPE_CODE));

            int tempFispredict = dynamicObject.getInt(KEY_CONFIG_PREFIX + KEY_F_IS_PREDICT);

            // 检查状态是否一致
            if (fispredict != -1 && fispredict != tempFispredict) {
                hasDifferentStatus = true;
                break;  // 发现不一致状态可以直接跳出循环
            }

            fispredict = tempFispredict;  // 第一次赋值或后续赋值
        }

        if (hasDifferentStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择状态一致的数据进行操作",
                    "Common_Select_Same_Status_Data", "ai-ids-plugin"));
            return;
        }

        // The request carries the current model type, the user, the sub-service id and the codes
        // of every selected row. Only the action is set below.
        PredictObjConfigQuery predictObjConfigQuery = new PredictObjConfigQuery();
        predictObjConfigQuery.setFmodeltypeid(ctx.getCurModelTypeId());
        predictObjConfigQuery.setFuserid(rc.getUid());
        predictObjConfigQuery.setFusername(rc.getUserName());
        predictObjConfigQuery.setSubServiceId(ctx.getSubServiceId());
        predictObjConfigQuery.setFpredimentypeCodeList(fpredimtypeCodeList);

        // Because all selected rows share one status, checking that single value is enough. Adding
        // is refused when they are already YES, and cancelling is refused when they are NO.
        if (StringUtils.equalsIgnoreCase(itemKey, KEY_BAR_ITEM_ADD_PREDICT)) {
            predictObjConfigQuery.setFaction(ActionEnum.ADD.getId());
            if (fispredict == YesNoEnum.YES.getKey()) {
                this.getView().showTipNotification(ResManager.loadKDString("已加入预测的对象无需重复加入",
                        "PredictObjConfigFormPlugin_1", "ai-ids-plugin"));
                return;
            }
        } else if (StringUtils.equalsIgnoreCase(itemKey, KEY_BAR_ITEM_CANCEL_PREDICT)) {
            predictObjConfigQuery.setFaction(ActionEnum.DELETE.getId());
            if (fispredict == YesNoEnum.NO.getKey()) {
                this.getView().showTipNotification(ResManager.loadKDString("未加入预测的对象无需取消",
                        "PredictObjConfigFormPlugin_2", "ai-ids-plugin"));
                return;
            }
        }
        // The call is made under the current organisation id. Success is judged only by errcode
        // matching BaseResult.SUCCESS.
        BaseResult baseResult = predictObjService().configPredictObj(rc.getOrgId(), predictObjConfigQuery);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            String msg = ResManager.loadKDString("保存成功", "Common_Save_Success", "ai-ids-plugin");
            // The tip helper is given the page cache, so a repeated success message can be held
            // back within its two-second window.
            ShowTipsTools.showTipNotificationOnceIn2Seconds(getCache(), this.getView(),
                    msg, BaseResult.SUCCESS);
            for (String fpredimentypeCode : fpredimtypeCodeList) {
                LogServiceHelper.addLog(this.getView(), itemKey,
                        String.format("标识:%s，成功", fpredimentypeCode));
            }
            // A remote predicted list is fetched again with the current query. A local candidate
            // list is rebuilt from the filter fields, which also asks the service again for each
            // row's current status.
            if (isPredictedList()) {
                loadPredictConfigFromRemote(ctx.getCurFilterItemQuery());
            } else {
                loadConfigPredictObjList(false);
            }
        } else {
            // On failure the service's description is shown, and every code is logged as failed.
            // The grid is not reloaded.
            this.getView().showErrorNotification(baseResult.getDescriptionCn());
            for (String fpredimentypeCode : fpredimtypeCodeList) {
                LogServiceHelper.addLog(this.getView(), itemKey,
                        String.format("标识:%s，失败", fpredimentypeCode));
            }
        }
    }

    //点击事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // The active tab decides what reloads. The predict tab is compared ignoring case, and the
        // config tab with an exact match.
        Tab tab = (Tab) getControl(KEY_TABAP);
        String currentTab = tab.getCurrentTab();
        switch (btnKey) {
            case KEY_BTN_REFRESH:
                if (KEY_TABPAGE_PREDICT.equalsIgnoreCase(currentTab)) {
                    loadCurrentPredictObjList();
                } else if (KEY_TABPAGE_CONFIG.equals(currentTab)) {
                    loadConfigPredictObjList(false);
                }
                break;
            // Reset first clears every filter field and the query's paging, sorting and filters.
            // On the config tab it then reloads the remote predicted list instead of rebuilding
            // candidates.
            case KEY_BTN_RESET:
                resetQueryCondition();
                if (KEY_TABPAGE_PREDICT.equalsIgnoreCase(currentTab)) {
                    loadCurrentPredictObjList();
                } else if (KEY_TABPAGE_CONFIG.equals(currentTab)) {
                    loadPredictConfigFromRemote(ctx.getCurFilterItemQuery());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the candidate rows locally, without a service call, by joining the organisation
     * number, the number of each middle dimension and each selected material with "->". For
     * example, org O1, warehouse W1 and materials M1 and M2 give "O1->W1->M1" and "O1->W1->M2",
     * with total 2 and pages 1.
     */
    private void loadConfigPredictObjList(boolean isResetRefresh) {
        DynamicObject forgidDo = (DynamicObject) this.getModel().getValue(KEY_CONTROL_FORGID);
        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());
        String fpredimentype = modSchemeJo.getString("fpredimentype");
        String fpredimentypeFname = modSchemeJo.getString("fpredimentypeFname");

        String[] fpredimentypeArr = StringUtils.split(fpredimentype, "/");
        String[] fpredimentypeFnameArr = StringUtils.split(fpredimentypeFname, "/");
        String fpredimentypeCode = null;
        String emptyDimTypes = "";
        // A missing organisation starts the list of unfilled dimension names with the scheme's
        // first display name.
        if (null != forgidDo) {
            fpredimentypeCode = forgidDo.getString("number");
        } else {
            emptyDimTypes = fpredimentypeFnameArr[0];
        }
        int fpredimentypeLength = fpredimentypeArr.length;
        // The first and last dimensions are skipped: the first comes from the organisation field,
        // and the last is the multi-select material field handled after the loop.
        for (int i = 0; i < fpredimentypeLength; i++) {

            if (i == 0 || i == fpredimentypeLength - 1) {
                continue;
            }
            String dimType = fpredimentypeArr[i];
            DynamicObject dimDo = (DynamicObject) this.getModel().getValue(dimType);
            if (null != dimDo) {
                String fdimnumber = dimDo.getString("number");
                fpredimentypeCode = String.format("%s%s%s", fpredimentypeCode, "->", fdimnumber);
            } else {
                // Names of unfilled dimensions are joined with commas, for example
                // "Org,Warehouse", to build the "please select" prompt.
                emptyDimTypes = StringUtils.isEmpty(emptyDimTypes) ? fpredimentypeFnameArr[i] : String.format("%s,%s", emptyDimTypes, fpredimentypeFnameArr[i]);
            }
        }
        // The scheme's last dimension key names a multi-select field, so its value is read as a
        // collection, not as a single object.
        String lastPredimentype = fpredimentypeArr[fpredimentypeArr.length - 1];

        //扩展新方案，可选择[物料组合多选]
        MulBasedataDynamicObjectCollection fmaterialidsDoc = (MulBasedataDynamicObjectCollection) this.getModel().getValue(lastPredimentype);
        // Starts from an empty page shaped like the service response (total, current, pages, size,
        // records), so loadPredictConfigList can read it the same way as remote data.
        JSONObject dataJo = JSONObject.parseObject("{\"total\":0,\"current\":1,\"pages\":0,\"size\":20,\"records\":[]}");
        int total = 0;
        if (null != fmaterialidsDoc && fmaterialidsDoc.size() > 0) {
            total = fmaterialidsDoc.size();
            JSONArray recordJa = new JSONArray();
            Iterator<DynamicObject> fmaterialidsItor = fmaterialidsDoc.iterator();

            while (fmaterialidsItor.hasNext()) {
                DynamicObject fmaterialidDo = (DynamicObject) fmaterialidsItor.next();
                // For each multi-select row, the object at property index 1 is read and its number
                // is taken as the material number.
                String fmaterialnumber = fmaterialidDo.getDynamicObject(1).getString("number");
                String newFpredimentypeCode = String.format("%s%s%s", fpredimentypeCode, "->", fmaterialnumber);
                JSONObject recordJo = new JSONObject();
                recordJo.put("fpredimentypeCode", newFpredimentypeCode);
                recordJa.add(recordJo);
            }

            dataJo.put("total", total);
            dataJo.put("size", 20);
            // The page count is total divided by 20, rounded up. For example, 45 gives 45 % 20 =
            // 5, not zero, so 45 / 20 + 1 = 3 pages.
            dataJo.put("pages", total % 20 == 0 ? total / 20 : total / 20 + 1);
            dataJo.put("records", recordJa);
        } else {
            emptyDimTypes = StringUtils.isEmpty(emptyDimTypes) ? fpredimentypeFnameArr[fpredimentypeArr.length - 1] : String.format("%s,%s", emptyDimTypes, fpredimentypeFnameArr[fpredimentypeArr.length - 1]);
        }
        // Any unfilled dimension stops the load with a prompt, unless the caller passed
        // isResetRefresh. In that case the grid is filled with whatever codes could be built.
        if (StringUtils.isNotEmpty(emptyDimTypes) && !isResetRefresh) {
            String s = ResManager.loadKDString("请选择%s", "PredictObjConfigFormPlugin_3", "ai-ids-plugin");
            this.getView().showTipNotification(String.format(s, emptyDimTypes));
            return;
        }

        // The local data is wrapped in a successful result so the same rendering code handles both
        // local and remote lists. Passing false marks it as a candidate list.
        BaseResult baseResult = new BaseResult();
        baseResult.setErrcode(BaseResult.SUCCESS);
        baseResult.setData(dataJo);
        loadPredictConfigList(baseResult, false);
    }


    /**
     * 加载当前tab预测对象列表
     */
    private void loadCurrentPredictObjList() {
        // Turns the filter fields into label/value pairs, stores them on the context's current
        // query, fetches the detail list and refreshes the bill list so its provider shows the new
        // data.
        List<FilterItemValuesDTO> filterItemValuesDTOList = new ArrayList<>();
        DynamicObject forgidDo = (DynamicObject) this.getModel().getValue(KEY_CONTROL_FORGID);
        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());
        String fpredimentype = modSchemeJo.getString("fpredimentype");
        String[] fpredimentypeArr = StringUtils.split(fpredimentype, "/");
        if (null != forgidDo) {
            String forgidfnumber = forgidDo.getString("number");
            // The organisation filter is labelled with the scheme's first dimension key, even
            // though its value is read from the forgid field.
            String dimType = fpredimentypeArr[0];
            FilterItemValuesDTO forgidDTO = new FilterItemValuesDTO();
            forgidDTO.setLabelId(dimType);
            forgidDTO.setValues(forgidfnumber);

            filterItemValuesDTOList.add(forgidDTO);
        }
        int fpredimentypeLength = fpredimentypeArr.length;
        for (int i = 0; i < fpredimentypeLength; i++) {
            if (i == 0 || i == fpredimentypeLength - 1) {
                continue;
            }
            String dimType = fpredimentypeArr[i];
            DynamicObject dimDo = (DynamicObject) this.getModel().getValue(dimType);
            if (null != dimDo) {
                String fdimnumber = dimDo.getString("number");
                FilterItemValuesDTO fdimDTO = new FilterItemValuesDTO();
                fdimDTO.setLabelId(dimType);
                fdimDTO.setValues(fdimnumber);
                filterItemValuesDTOList.add(fdimDTO);
            }
        }

        // The supplier filter applies only when the scheme lists the supplier item. That field is
        // shown here because loadPredictConfigList hides it on the config tab.
        String ffilteritem = modSchemeJo.getString("ffilteritem");
        String[] ffilteritemArr = StringUtils.split(ffilteritem, "/");
        String ffilteritemEntityId = modSchemeJo.getString("ffilteritemEntityId");
        String[] ffilteritemEntityIdArr = StringUtils.split(ffilteritemEntityId, "/");
        if (ffilteritemArr != null && ffilteritemArr.length > 0) {
            List<String> ffilteritemList = Arrays.asList(ffilteritemArr);
            if (ffilteritemList.contains(DimFilterTypeEnum.FSUPPLIER.getId())) {
                this.getView().setVisible(Boolean.TRUE, DimFilterTypeEnum.FSUPPLIER.getId());
                // indexOf finds the supplier's position, and the entry at that position is the
                // supplier id itself, which is also the model key its value is read from.
                int i = ffilteritemList.indexOf(DimFilterTypeEnum.FSUPPLIER.getId());
                String dimType = ffilteritemArr[i];
                DynamicObject dimDo = (DynamicObject) this.getModel().getValue(dimType);
                if (null != dimDo) {
                    String fdimnumber = dimDo.getString("number");
                    FilterItemValuesDTO fdimDTO = new FilterItemValuesDTO();
                    fdimDTO.setLabelId(dimType);
                    fdimDTO.setValues(fdimnumber);
                    filterItemValuesDTOList.add(fdimDTO);
                }
            }
        }

        //扩展新方案，可选择[物料组合多选]
        String lastPredimentype = fpredimentypeArr[fpredimentypeArr.length - 1];
        // All selected materials go into one filter item as comma-joined numbers; for example M1
        // and M2 give "M1,M2".
        MulBasedataDynamicObjectCollection fmaterialidsDoc = (MulBasedataDynamicObjectCollection) this.getModel().getValue(lastPredimentype);
        if (null != fmaterialidsDoc && fmaterialidsDoc.size() > 0) {
            FilterItemValuesDTO fmaterialidDTO = new FilterItemValuesDTO();
            fmaterialidDTO.setLabelId(lastPredimentype);

            String fmaterialnumbers = "";
            Iterator<DynamicObject> fmaterialidsItor = fmaterialidsDoc.iterator();
            while (fmaterialidsItor.hasNext()) {
                DynamicObject fmaterialidDo = (DynamicObject) fmaterialidsItor.next();
                String fmaterialnumber = fmaterialidDo.getDynamicObject(1).getString("number");
                fmaterialnumbers = StringUtils.isEmpty(fmaterialnumbers) ? fmaterialnumber : String.format("%s,%s", fmaterialnumbers, fmaterialnumber);
            }
            fmaterialidDTO.setValues(fmaterialnumbers);
            filterItemValuesDTOList.add(fmaterialidDTO);
        }

        // The existing query object is reused, so its paging and sorting carry over. Only its
        // filter items are replaced.
        PredictObjListQuery predictObjListQuery = ctx.getCurFilterItemQuery();
        predictObjListQuery.setFilterItemValuesDTOList(filterItemValuesDTOList);
        loadDetailListFromRemote(predictObjListQuery);
        // Moves the list back to page 1 and clears the selection before refresh, so the new rows
        // are not shown from an old page.
        refreshBillList();
    }


    //重置查询条件
    private PredictObjListQuery resetQueryCondition() {
        // Clears the filter fields and puts the current query back to page 1, with no sorting,
        // filters or filter items. The same object is returned and stored on the context, or null
        // is stored if the context had none.
        PredictObjListQuery curFilterItemQuery = ctx.getCurFilterItemQuery();

        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());
        String fpredimentype = modSchemeJo.getString("fpredimentype");
        String[] fpredimentypeArr = fpredimentype.split("/");

        int fpredimentypeLength = fpredimentypeArr.length;
        // The organisation field is cleared directly, and the loop then clears each scheme
        // dimension from index 1 onwards, the multi-select material field included.
        this.getModel().setValue(KEY_CONTROL_FORGID, null);
        for (int i = 0; i < fpredimentypeLength; i++) {
            if (i == 0) {
                continue;
            }
            String dimType = fpredimentypeArr[i];
            this.getModel().setValue(dimType, null);
        }

        // The supplier field exists only when the scheme lists it as a filter item, so it is
        // cleared only in that case.
        String ffilteritem = modSchemeJo.getString("ffilteritem");
        String[] ffilteritemArr = StringUtils.split(ffilteritem, "/");
        if (ffilteritemArr != null && ffilteritemArr.length > 0) {
            List<String> ffilteritemList = Arrays.asList(ffilteritemArr);
            if (ffilteritemList.contains(DimFilterTypeEnum.FSUPPLIER.getId())) {
                this.getModel().setValue(DimFilterTypeEnum.FSUPPLIER.getId(), null);
            }
        }

        //重置查询条件时候，分页和排序也复原
        if (null != curFilterItemQuery) {
            curFilterItemQuery.setCurrent(1L);
            curFilterItemQuery.setOrderByExpr(null);
            curFilterItemQuery.setFilters(null);
            curFilterItemQuery.setFilterItemValuesDTOList(null);
        }
        // Stores the query back on the context, so later reloads start from the reset state.
        ctx.setCurFilterItemQuery(curFilterItemQuery);
        return curFilterItemQuery;
    }

    /**
     * 属性值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Switching the scheme in the combo opens a new tab of this form for the chosen model type
        // and closes the current one. The filter panel and entity type are built from the scheme
        // while the form opens.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_COMBO_MOD_SCHEME_SELECT)) {
            // A cleared combo passes an empty id. The new form then falls back to the first online
            // scheme, because the loaders treat an empty id that way.
            String fmodeltypeid = changeData[0].getNewValue() != null ?
                    changeData[0].getNewValue().toString() : "";
            openPredictObjConfig(fmodeltypeid);
            this.getView().close();
        }

    }

    private void openPredictObjConfig(String fmodeltypeid) {
        // The chosen model type is passed as the custom parameter fmodeltypeid, which the opened
        // form's lifecycle methods read back.
        Map<String, Object> customParams = new HashMap< String, Object >();
        customParams.put("fmodeltypeid", fmodeltypeid);
        String caption = ResManager.loadKDString("配置预测对象范围",
                "PredictObjConfigFormPlugin_0", "ai-ids-plugin");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ids_predict_obj_config");
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Runs after the new data object exists. It resolves the sub-service id, caches the home
     * overview, fills the scheme combo and then queries the first detail list with no filter
     * items.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fmodeltypeid = (String) formShowParameter.getCustomParam("fmodeltypeid");

        // 加载子应用
        RequestContext rc = RequestContext.get();
        // The tenant from this lookup and the sales-forecast app id together find the sub-service
        // id that every later service call uses.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        ctx.setSubServiceId(subServiceId);


        //首页信息
        loadHomeOverview();

        //方案选择列表
        loadOnlineModelTypeList(fmodeltypeid);

        // This runs after loadOnlineModelTypeList, so the current model type on the context has
        // already been chosen when the first query is built.
        PredictObjListQuery predictObjListQuery = new PredictObjListQuery();
        predictObjListQuery.setSubServiceId(subServiceId);
        predictObjListQuery.setFmodeltypeid(ctx.getCurModelTypeId());
        loadDetailListFromRemote(predictObjListQuery);
    }

    // 动态列表刷新
    private void refreshBillList() {
        // Page index 1 and a cleared selection come first, so the refresh does not keep rows or a
        // page that belong to the old result.
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP_PREDICT_DETAIL);
        billList.setPageIndex(1);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Stores the query on the context before calling the service, so the pager and later reloads
     * share the same object. needRecord is set to false on every detail request.
     */
    private void loadDetailListFromRemote(PredictObjListQuery filterItemQuery) {
        RequestContext rc = RequestContext.get();

        ctx.setCurFilterItemQuery(filterItemQuery);
        filterItemQuery.setNeedRecord(false);
        BaseResult baseResult = predictObjService().getPredictObjDetailList(rc.getOrgId(), filterItemQuery);
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)
                && baseResult.getData() != null) {
            ctx.setCurrDetailListBaseResult(baseResult);
        } else {
            // A missing result, a non-success code or empty data is replaced by a failed result,
            // so readers of the context never see a partial response.
            ctx.setCurrDetailListBaseResult(BaseResult.fail("", ""));
        }
    }

    //从远端加载已加入预测的对象配置列表
    private void loadPredictConfigFromRemote(PredictObjListQuery filterItemQuery) {
        // Fetches the objects already configured for prediction and renders them as the predicted
        // list. On failure only the context's detail result is replaced, and the grid keeps its
        // previous rows.
        RequestContext rc = RequestContext.get();

        ctx.setCurFilterItemQuery(filterItemQuery);
        // The page size is set to Integer.MAX_VALUE so all configured objects arrive in one
        // response. The grid then pages them itself at 20 rows.
        filterItemQuery.setSize(Long.parseLong(String.valueOf(Integer.MAX_VALUE)));
        BaseResult baseResult = predictObjService().getPredictObjConfigList(rc.getOrgId(), filterItemQuery);
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)
                && baseResult.getData() != null) {
            loadPredictConfigList(baseResult, true);
        } else {
            ctx.setCurrDetailListBaseResult(BaseResult.fail("", ""));
        }
    }

    // 加载预测对象配置列表
    private void loadPredictConfigList(BaseResult baseResult, boolean isPredicted) {
        // Renders one result page into the config grid. It records which list is shown, clears old
        // rows, sets the column headers from the scheme, hides unused columns, looks up statuses
        // for candidates, resolves the numbers in each code to names through batch queries, and
        // writes one row per record.
        this.getCache().put(KEY_IS_PREDICTED_LIST, String.valueOf(isPredicted));
        // The old rows are deleted even when the new result has no records, so an empty result
        // leaves an empty grid.
        this.getModel().deleteEntryData(KEY_CONFIG_ENTRYENTITY);
        // 加载子应用
        RequestContext rc = RequestContext.get();
        // The tenant name is used below to decide whether the supplier column is shown and whether
        // supplier names are looked up.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_CONFIG_ENTRYENTITY);
        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());
        String ffilteritem = modSchemeJo.getString("ffilteritem");
        String ffilteritemFname = modSchemeJo.getString("ffilteritemFname");
        String[] ffilteritemArr = StringUtils.split(ffilteritem, "/");
        String[] ffilteritemFnameArr = StringUtils.split(ffilteritemFname, "/");


        // The supplier filter field is hidden on this tab. Each filter item's column is given its
        // display name from the scheme, matched by position in the slash lists.
        if (ffilteritemArr != null && ffilteritemArr.length > 0) {
            List<String> ffilteritemList = Arrays.asList(ffilteritemArr);
            if (ffilteritemList.contains(DimFilterTypeEnum.FSUPPLIER.getId())) {
                this.getView().setVisible(Boolean.FALSE, DimFilterTypeEnum.FSUPPLIER.getId());
            }
            for (int i= 0 ;i < ffilteritemArr.length; i++) {
                String filteritem = ffilteritemArr[i];
                entryGrid.setColumnProperty(KEY_CONFIG_PREFIX + filteritem, "header",
                        new LocaleString(ffilteritemFnameArr[i]));

            }
        }

        JSONObject dataJo = baseResult.getDataAsJSONObject();
        JSONArray recordJa = dataJo.getJSONArray("records");
        List<String> fpredimtypeCodeList = new ArrayList<>();
        String fpredimentype = modSchemeJo.getString("fpredimentype");
        String fpredimentypeFname = modSchemeJo.getString("fpredimentypeFname");
        String fpredimentypeEntityId = modSchemeJo.getString("fpredimentypeEntityId");
        String[] fpredimentypeArr = StringUtils.split(fpredimentype, "/");
        String[] fpredimentypeFnameArr = StringUtils.split(fpredimentypeFname, "/");
        String[] fpredimentypeEntityIdArr = StringUtils.split(fpredimentypeEntityId, "/");
        // Headers follow the scheme's dimensions by position. Position 0 is mapped onto the forgid
        // column, whatever the scheme calls its first dimension.
        for (int i = 0; i < fpredimentypeArr.length; i++) {
            String dimType = fpredimentypeArr[i];
            if (i == 0) {
                dimType = KEY_CONTROL_FORGID;
            }
            entryGrid.setColumnProperty(KEY_CONFIG_PREFIX + dimType, "header", new LocaleString(fpredimentypeFnameArr[i]));
        }

        // Rows, column visibility and paging are only touched when records exist.
        if (recordJa != null && recordJa.size() > 0) {
            Map<String, List<String>> dimTypeNumberListMap = new HashMap<>();
            Map<String, Map<String, DynamicObject>> dimTypeNumberDoMap = new HashMap<>();


            //0. 按方案维度设置列的可见性
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            List<String> dimFieldKeyList = Arrays.asList(fpredimentypeArr);
            // The column loop runs over every field edit in the grid, not only the dimension
            // columns.
            for (int i = 0; i < fieldEdits.size(); i++) {
                FieldEdit fieldEdit = fieldEdits.get(i);
                String fieldKey = fieldEdit.getFieldKey();
                // A split with limit 2 strips only the prefix: "config_fwarehouseid" gives
                // "fwarehouseid". A key with no underscore is used as it is.
                String[] s = fieldKey.split("_", 2);
                String dimType = (s != null && s.length >= 2) ? s[1] : fieldKey;
                // A column is hidden only when it is a known dimension column and the current
                // scheme does not use it. Other columns such as code, status and brand levels are
                // left alone.
                if (!dimFieldKeyList.contains(dimType)
                        && Arrays.asList(CONFIG_ENTRY_ENTITY_ALL_DIM_FIELD).contains(dimType)) {
                    fieldEdit.setVisible(fieldKey, false);
                }

                // The supplier column stays visible only for tenants whose name contains a fixed
                // marker. The same marker decides, further down, whether supplier names are
                // loaded.
                if (StringUtils.equalsIgnoreCase(dimType, DimFilterTypeEnum.FSUPPLIER.getId())
                        && !tenantDTO.getTenantName().toLowerCase().contains("mybic")) {
                    fieldEdit.setVisible(fieldKey, false);
                }

                // The organisation column is forced visible, because the scheme's first key may
                // differ from forgid and could otherwise have been hidden above.
                if (dimType.equalsIgnoreCase(KEY_CONTROL_FORGID)) {
                    fieldEdit.setVisible(KEY_CONFIG_PREFIX + KEY_CONTROL_FORGID, true);
                }
            }


            Map<String, Integer> fpredimentypeCodeFispredictMap = null;
            // Statuses are looked up only for locally built candidates. Rows of the remote
            // predicted list are all written as YES further down.
            if (!isPredicted) {
                //1. 判断出预测对象是否有加入
                fpredimentypeCodeFispredictMap = getFpredimentypeCodeFispredictMap(rc,
                        recordJa, fpredimtypeCodeList);
            }

            //2. 按照维度进行分类
            for (Object obj : recordJa) {
                JSONObject itemJo = (JSONObject) obj;
                String fpredimtypeCode = itemJo.getString("fpredimentypeCode");
                // "->" is replaced before splitting, so "O1->W1->M1" yields O1, W1 and M1.
                // Position i lines up with scheme dimension i.
                String newFpredimentypeCode = fpredimtypeCode.replaceAll("->", "====");
                String[] fpredimentypeCodeArr = StringUtils.split(newFpredimentypeCode, "====");
                for (int i = 0; i < fpredimentypeArr.length; i++) {
                    String dimType = fpredimentypeArr[i];
                    List<String> numberList = dimTypeNumberListMap.get(dimType);
                    if (null == numberList) {
                        numberList = new ArrayList<>();
                    }
                    // Repeated numbers are kept here. Each dimension's list feeds a single "in"
                    // query below, instead of one query per row.
                    numberList.add(fpredimentypeCodeArr[i]);
                    dimTypeNumberListMap.put(dimType, numberList);

                }
            }

            // 获取单个物料对应的供应商信息

            Map<String, String> orgmaterialnumberSuppliernameMap = new HashMap<>();
            //3. 两次批量查询数据
            if (tenantDTO.getTenantName().toLowerCase().contains("mybic")) {
                // The supplier field path is used both in the select list and when reading each
                // loaded record.
                String fsupplierNameFieldKey = "axnz_supplier.name";
                // Distinct organisation and material numbers from all records bound one load of
                // material purchase info, instead of one load per row.
                List<String> forgnumberList = dimTypeNumberListMap.get(fpredimentypeArr[0])
                        .stream().distinct().collect(Collectors.toList());
                List<String> fmaterialnumberList = dimTypeNumberListMap.get(fpredimentypeArr[fpredimentypeArr.length - 1])
                        .stream().distinct().collect(Collectors.toList());
                DynamicObject[] materialpurchaseinfoDoArr = BusinessDataServiceHelper.load(
                        "bd_materialpurchaseinfo",
                        String.format("id,org.number,masterid.number,%s", fsupplierNameFieldKey),
                        new QFilter("masterid.number", "in", fmaterialnumberList)
                                .and("org.number", "in", forgnumberList)
                                .toArray());
                if (materialpurchaseinfoDoArr != null && materialpurchaseinfoDoArr.length > 0) {
                    for (DynamicObject dynamicObject : materialpurchaseinfoDoArr) {
                        // The lookup key joins the organisation number and material number with no
                        // separator, for example O1 and M1 give "O1M1". A later record with the
                        // same key overwrites an earlier one.
                        String orgmaterialnumber = String.format("%s%s", dynamicObject.getString("org.number"),
                                dynamicObject.getString("masterid.number"));
                        String suppliername = dynamicObject.getString(fsupplierNameFieldKey);

                        orgmaterialnumberSuppliernameMap.put(orgmaterialnumber, suppliername);
                    }
                }

            }

            // Builds a map from number to record for each dimension, so every code segment can be
            // turned into a display name without a query per row.
            for (int i = 0; i < fpredimentypeArr.length; i++) {
                String dimType = fpredimentypeArr[i];
                // Dimension 0 is always queried from bos_org. The other dimensions use the entity
                // id the scheme gives at the same position.
                String entityId = i == 0 ? "bos_org" : fpredimentypeEntityIdArr[i];
                List<String> numberList = dimTypeNumberListMap.get(dimType);
                QFilter qFilter = new QFilter("number", "in", numberList);
                String selectFields = "number,name";
                // The material dimension also fetches its group full name, which feeds the three
                // brand-level columns.
                if (StringUtils.equalsIgnoreCase(dimType, "fmaterialid")) {
                    selectFields = "number,name,group.fullname";
                }
                DynamicObjectCollection doc = QueryServiceHelper.query(entityId, selectFields, qFilter.toArray());
                if (null != doc && doc.size() > 0) {
                    Map<String, DynamicObject> numberDoMap = dimTypeNumberDoMap.get(dimType);
                    if (null == numberDoMap) {
                        numberDoMap = new HashMap<>();
                    }

                    for (DynamicObject dimDo : doc) {
                        numberDoMap.put(dimDo.getString("number"), dimDo);
                    }
                    dimTypeNumberDoMap.put(dimType, numberDoMap);
                }
            }

            //4. 展示列表数据
            int rowCount = recordJa.size();
            // All rows are created in one call, and rowIndex maps record j to the model row that
            // receives its values.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_CONFIG_ENTRYENTITY, rowCount);
            for (int j = 0; j < rowCount; j++) {
                int row = rowIndex[j];
                JSONObject itemJo = recordJa.getJSONObject(j);
                String fpredimtypeCode = itemJo.getString("fpredimentypeCode");
                String newFpredimentypeCode = fpredimtypeCode.replaceAll("->", "====");
                String[] fpredimentypeCodeArr = StringUtils.split(newFpredimentypeCode, "====");
                // A candidate code missing from the status response is treated as 0.
                Integer isPredict = (null != fpredimentypeCodeFispredictMap)
                        ? fpredimentypeCodeFispredictMap.getOrDefault(fpredimtypeCode, 0)
                        : 0;
                this.getModel().setValue(KEY_CONFIG_PREFIX + KEY_F_PREDIMTYPE_CODE, fpredimtypeCode, row);
                // Rows of the remote list are written as YES. Candidate rows take the status
                // looked up for their code.
                this.getModel().setValue(KEY_CONFIG_PREFIX + KEY_F_IS_PREDICT,
                        (isPredicted ? YesNoEnum.YES.getKey() : isPredict), row);

                int fpredimentypeLength = fpredimentypeArr.length;
                String forgnumber = "";
                for (int i = 0; i < fpredimentypeLength; i++) {
                    String dimType = fpredimentypeArr[i];
                    Map<String, DynamicObject> numberDoMap = dimTypeNumberDoMap.get(dimType);
                    // Each code segment is looked up in its dimension's map by number. The row
                    // relies on that number having been found by the batch query.
                    DynamicObject dimDo = numberDoMap.get(fpredimentypeCodeArr[i]);
                    Object value = dimDo.getString("name");
                    // The organisation goes into the forgid column, and the other dimensions into
                    // columns named after their scheme key.
                    String colName = (i == 0) ? (KEY_CONFIG_PREFIX + KEY_CONTROL_FORGID)
                            : KEY_CONFIG_PREFIX + dimType;
                    if (i == 0) {
                        forgnumber = dimDo.getString("number");
                    }
                    this.getModel().setValue(colName, value, row);
                    // The material-only columns (number, brand levels and, for some tenants,
                    // supplier) are filled only when the scheme's last dimension is fmaterialid.
                    if (i == fpredimentypeLength - 1 && StringUtils.equalsIgnoreCase(dimType, "fmaterialid")) {
                        String fmaterialnumber = dimDo.getString("number");

                        // The supplier name is found by the same organisation-plus-material key
                        // built when the purchase info was loaded.
                        if (tenantDTO.getTenantName().toLowerCase().contains("mybic")) {
                            String orgmaterialnumber = String.format("%s%s", forgnumber, fmaterialnumber);
                            String suppliername = orgmaterialnumberSuppliernameMap.get(orgmaterialnumber);
                            this.getModel().setValue(KEY_CONFIG_PREFIX + "fsupplier", suppliername, row);
                        }

                        this.getModel().setValue(KEY_CONFIG_PREFIX + "fmaterialnumber",
                                fmaterialnumber, row);

                        String materialGroupFullName = dimDo.getString("group.fullname");
                        // The group full name is split on "!" into up to three levels. For example
                        // "A!B" fills level 1 with A, level 2 with B and level 3 with "". A
                        // missing full name leaves all three null.
                        String[] materialGroupFullNameArr = (null != materialGroupFullName) ?
                                materialGroupFullName.split("!") : null;
                        String flevel1fname = null, flevel2fname = null, flevel3fname = null;

                        if (null != materialGroupFullNameArr) {
                            flevel1fname = (materialGroupFullNameArr.length >= 1) ? materialGroupFullNameArr[0] : "";
                            flevel2fname = (materialGroupFullNameArr.length >= 2) ? materialGroupFullNameArr[1] : "";
                            flevel3fname = (materialGroupFullNameArr.length >= 3) ? materialGroupFullNameArr[2] : "";
                        }

                        this.getModel().setValue(KEY_CONFIG_PREFIX + "fbrand1level", flevel1fname, row);
                        this.getModel().setValue(KEY_CONFIG_PREFIX + "fbrand2level", flevel2fname, row);
                        this.getModel().setValue(KEY_CONFIG_PREFIX + "fbrand3level", flevel3fname, row);

                    }

                }
            }
            // The grid pages locally at 20 rows. Its page index comes from the data's "current"
            // value, which is 1 for locally built lists.
            entryGrid.setSplitPage(true);
            entryGrid.setPageIndex(dataJo.getInteger("current"));
            entryGrid.setPageRow(20);
            entryGrid.setPageRows(20);
        }
    }

    /**
     * Collects every record's code into the list the caller passed in, asks the service which
     * codes are already predicted, and maps each returned code to its fispredict value. A failed
     * call returns an empty map, so every row then defaults to 0.
     */
    private Map<String, Integer> getFpredimentypeCodeFispredictMap(RequestContext rc, JSONArray recordJa,
                                                                   List<String> fpredimtypeCodeList) {
        Map<String, Integer> fpredimentypeCodeFispredictMap = new HashMap<>();
        for (Object obj : recordJa) {
            JSONObject itemJo = (JSONObject) obj;
            String fpredimtypeCode = itemJo.getString("fpredimentypeCode");
            fpredimtypeCodeList.add(fpredimtypeCode);
        }
        PredictObjCheckQuery predictObjCheckQuery = new PredictObjCheckQuery();
        predictObjCheckQuery.setFpredimentypeCodeList(fpredimtypeCodeList);
        predictObjCheckQuery.setFmodeltypeid(ctx.getCurModelTypeId());
        predictObjCheckQuery.setSubServiceId(ctx.getSubServiceId());
        BaseResult checkBaseResult = predictObjService().getPredictObjConfigCheck(rc.getOrgId(),
                predictObjCheckQuery);
        // Only a success code is read. Any other result leaves the map empty without showing an
        // error.
        if (Objects.equals(checkBaseResult.getErrcode(), BaseResult.SUCCESS)) {
            JSONArray dataJa = checkBaseResult.getDataAsJSONArray();
            if (null != dataJa && dataJa.size() > 0) {
                for (Object obj : dataJa) {
                    JSONObject itemJo = (JSONObject) obj;
                    fpredimentypeCodeFispredictMap.put(itemJo.getString("fpredimentypeCode"),
                            itemJo.getIntValue("fispredict"));
                }
            }
        }
        return fpredimentypeCodeFispredictMap;
    }

    /**
     * 创建动态列表的列
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // Rebuilds the dynamic list's columns from the "fields" array of the last detail result
        // held on the context. The first default column is kept, and each field becomes one
        // column, numbered from 1 after it.
        List<IListColumn> columns = args.getListColumns();
        //保留应用框中默认创建的序号列
        IListColumn seqListColumn = columns.get(0);
        // Position 0 holds the default sequence column. The list is emptied and that column is put
        // back first, so every other column comes from the service.
        columns.clear();
        columns.add(seqListColumn);

        // With no usable result only the sequence column remains, and the field list on the
        // context is left as it was.
        BaseResult baseResult = ctx.getCurLastDetailBaseResult();
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)
                && baseResult.getData() != null) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            // A missing fields array is treated as empty, so the loop below simply does nothing.
            JSONArray fieldsJa = CommonUtil.emptyIfNull(dataJo.getJSONArray("fields"));
            List<String> fieldList = new ArrayList<>(10);
            for (int i = 0; i < fieldsJa.size(); i++) {
                JSONObject fieldsJo = fieldsJa.getJSONObject(i);
                String s = fieldsJo.getString("id");
                // Field ids are lowercased and a null id becomes "", so column keys and the field
                // list on the context are all lowercase.
                String id = (s != null) ? s.toLowerCase() : "";
                fieldList.add(id);
                boolean allowOrder = fieldsJo.getBooleanValue("allowOrder");
                boolean allowFilter = fieldsJo.getBooleanValue("allowFilter");
                boolean isHyperlink = false;
                ListColumn listColumn = createListColumn(id, fieldsJo.getString("name"), i + 1,
                        allowOrder, allowFilter, isHyperlink);
                //父级视图key
                listColumn.setParentViewKey(KEY_LISTGRIDVIEW_PREDICT_DETAIL);
                columns.add(listColumn);
            }
            // The ordered field ids are stored on the context, where other code using the context
            // can read them.
            ctx.setPredictDetailFieldList(fieldList);
        }
    }

    /**
     * A new column is created and all its settings are applied in one place, so every dynamic
     * column is configured the same way.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex,
                                        boolean allowOrder, boolean allowFilter, boolean isHyperlink) {
        ListColumn col = new ListColumn();
        setListColumnProperties(key, caption, colIndex, allowOrder, allowFilter, col, isHyperlink);
        return col;
    }

    /**
     * One key is used as the list field key, the column key and the field name, so row values must
     * be keyed by that same lowercase id.
     */
    private void setListColumnProperties(String key, String caption, int colIndex,
                                         boolean allowOrder, boolean allowFilter,
                                         ListColumn col, boolean isHyperlink) {
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        // Blank cells can still be sorted and filtered. Whether sorting and filtering are offered
        // at all follows the field's own flags.
        col.setBlankFieldCanOrderAndFilter(true);
        col.setColumnOrder(allowOrder);
        col.setColumnFilter(allowFilter);
        //是否是超链接
        col.setHyperlink(isHyperlink);
    }


    /**
     * Caches every online scheme's JSON under its model-type key and sets the current model type
     * on the context. An empty requested id falls back to the first scheme returned. If no schemes
     * come back, nothing is cached and the context is left unchanged.
     */
    private void loadOnlineModelTypeData(String fmodeltypeid) {
        RequestContext rc = RequestContext.get();
        //获取在线方案列表
        JSONArray dataJa = anaResultService().getOnlineSchemeList(rc.getOrgId(), ctx.getSubServiceId());
        if (dataJa != null && !dataJa.isEmpty()) {
            int len = dataJa.size();

            Map<String, String> modSchemeSelectMap = new HashMap<>(len);
            for (int i = 0; i < len; i++) {
                JSONObject jo = dataJa.getJSONObject(i);
                String modelTypeId = jo.getString("fmodeltypeid");
                // Only the first scheme can fill an empty id. For example, with schemes A and B
                // and no request, A becomes current and both are cached.
                if (StringUtils.isEmpty(fmodeltypeid)) {
                    fmodeltypeid = modelTypeId;
                }
                modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP
                        + modelTypeId, jo.toJSONString());
            }

            // All scheme entries are written to the page cache in one batch call.
            this.getCache().put(modSchemeSelectMap);
            ctx.setCurModelTypeId(fmodeltypeid);
            return;
        }
    }

    /**
     * Does the same caching as loadOnlineModelTypeData, and also fills the scheme combo, updates
     * the summary labels for the chosen scheme and selects it in the combo.
     */
    private void loadOnlineModelTypeList(String fmodeltypeid) {
        RequestContext rc = RequestContext.get();
        //获取在线方案列表
        JSONArray dataJa = anaResultService().getOnlineSchemeList(rc.getOrgId(), ctx.getSubServiceId());
        if (dataJa != null && !dataJa.isEmpty()) {

            ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_COMBO_MOD_SCHEME_SELECT);
            int len = dataJa.size();
            List<ComboItem> data = new ArrayList<>(len);
            Map<String, String> modSchemeSelectMap = new HashMap<>(len);
            for (int i = 0; i < len; i++) {
                JSONObject jo = dataJa.getJSONObject(i);
                String modelTypeId = jo.getString("fmodeltypeid");
                if (StringUtils.isEmpty(fmodeltypeid)) {
                    fmodeltypeid = modelTypeId;
                }
                modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP
                        + modelTypeId, jo.toJSONString());
                // Each combo item shows the scheme's display name and stores its model type id as
                // the value that propertyChanged later receives.
                LocaleString comboItemText = new LocaleString(jo.getString("fmodeltypeidFname"));
                ComboItem comboItem = new ComboItem(comboItemText, modelTypeId);
                data.add(comboItem);
            }
            comboEdit.setComboItems(data);
            this.getCache().put(modSchemeSelectMap);
            ctx.setCurModelTypeId(fmodeltypeid);
            // The summary is loaded only after the current model type is stored, and it reads the
            // overview cached by loadHomeOverview, which afterCreateNewData runs first.
            loadModelSummary(fmodeltypeid);
            // The value is set through the model while its events are suspended, so propertyChanged
            // does not react to this write and the form is not opened again.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_COMBO_MOD_SCHEME_SELECT, fmodeltypeid);
            this.getModel().endInit();
            return;
        }

    }

    //首页信息
    private void loadHomeOverview() {
        // Caches each model type's homeOverview object from the service under homeoverview_<id>.
        // Entries without that object are skipped, and a failed call caches nothing.
        RequestContext rc = RequestContext.get();
        HomeOverviewQuery homeOverviewQuery = new HomeOverviewQuery();
        homeOverviewQuery.setSubServiceId(ctx.getSubServiceId());
        BaseResult baseResult = anaResultService().getHomeOverview(rc.getOrgId(), homeOverviewQuery);
        if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
            JSONArray dataJa = baseResult.getDataAsJSONArray();
            int modelCount = dataJa != null ? dataJa.size() : 0;

            if (null != dataJa && modelCount > 0) {
                for (int index = 0; index < dataJa.size(); index++) {

                    JSONObject jo = (JSONObject) dataJa.get(index);
                    String fmodeltypeid = jo.getString("fmodeltypeid");
                    JSONObject homeOverviewJo = jo.getJSONObject("homeOverview");

                    if (null != homeOverviewJo) {
                        this.getCache().put(String.format(KEY_HOME_OVERVIEW_N, fmodeltypeid),
                                homeOverviewJo.toJSONString());
                    }
                }
            }
        }
    }


    /**
     * Fills the summary labels for the scheme's forecast dimensions: label i shows the dimension
     * name, and its count comes from the cached overview key "<labelId>Count". The current data
     * count is shown too, and the five dimension panels are shown or hidden by how many dimensions
     * exist.
     */
    private void loadModelSummary(String fmodeltypeid) {
        RequestContext rc = RequestContext.get();
        JSONObject dataJo = anaResultService().getFilterItem(rc.getOrgId(), ctx.getSubServiceId(),
                fmodeltypeid, false);

        // This relies on loadHomeOverview having cached the overview for this model type
        // beforehand.
        JSONObject homeOverviewJo = getHomeOverviewJo(fmodeltypeid);

        JSONArray predimenttypeArray = dataJo.getJSONArray("predimenttypeArray");
        int dimCount = 0;
        if (null != predimenttypeArray && !predimenttypeArray.isEmpty()) {
            dimCount = predimenttypeArray.size();
            for (int i = 0; i < dimCount; i++) {
                JSONObject predimentypeJo = (JSONObject) predimenttypeArray.get(i);
                String labelId = predimentypeJo.getString("labelId");
                String labelName = predimentypeJo.getString("labelName");
                // Labels are numbered from 1, so dimension index 0 fills predimlevelname_1 and
                // predimlevelcount_1.
                setLabelText(String.format(KEY_PRE_DIM_LEVEL_NAME_N, (i + 1)),
                        String.format("预测%s：", labelName));
                setLabelText(String.format(KEY_PRE_DIM_LEVEL_COUNT_N, (i + 1)),
                        String.valueOf(homeOverviewJo.getIntValue(String.format("%sCount", labelId))));
            }
        }

        // 当前数据量
        setLabelText(KEY_CURRENT_COUNT, MathUtils.normalNum(homeOverviewJo.getString("currentCount")));

        // Panel i+1 is visible only if at least i+1 dimensions exist. For example, with 3
        // dimensions panels 1 to 3 are shown and panels 4 and 5 are hidden.
        for (int i = 0; i < 5; i++) {
            this.getView().setVisible(dimCount >= (i + 1), String.format(KEY_FLEX_DIM_LEVEL_N, (i + 1)));
        }
    }

    /**
     * 进入页面
     */
    @Override
    public void afterBindData(EventObject e) {
        // The page opens with the current-objects panel shown and the config panel hidden.
        // tabSelected swaps them later.
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CUR_PREDICT_OBJ);
        this.getView().setVisible(Boolean.FALSE, KEY_FLEX_CONFIG_PREDICT_OBJ);
    }

    /**
     * 打开页面前校验应用是否在线
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancels opening the form when the sales-forecast app is not online, or when no tenant is
        // found.
        super.preOpenForm(e);

        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        // 判断在线状态，应用未开通则取消打开并在父页面缓存中标记
        boolean isOnline = false;
        // Without a tenant the online check is skipped and the app counts as offline.
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        // On cancel the parent page's cache gets is_online_<formId> = "false" so the parent can
        // react. saveChanges writes it back to the parent's cache.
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
     * Injects the scheme-driven filter fields into the form's metadata for the dynamic filter
     * panel. This is also where the context is created and the schemes are cached, before later
     * lifecycle events read them.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // A fresh context is always made here, replacing any instance that initialize built
        // earlier.
        ctx = new PredictObjConfigContext(this.getCache());
        String fmodeltypeid = (String) formShowParameter.getCustomParam("fmodeltypeid");


        // 加载子应用
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        ctx.setSubServiceId(subServiceId);

        //首页信息
        loadHomeOverview();
        // The schemes are cached and the current model type is chosen before the panel is built,
        // because createDynamicPanel reads the cached scheme.
        loadOnlineModelTypeData(fmodeltypeid);

        FlexPanelAp headAp = createDynamicPanel(ctx.getCurModelTypeId());
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", KEY_FLEX_DYNAMIC_FILTER);
        // Only the panel's child items are taken, and they are registered under the dynamic filter
        // panel's id so they are merged into that container.
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Adds the same scheme-built fields to the runtime filter container and indexes them, so
     * getControl can find them by key while data is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FlexPanelAp dynamicPanel = createDynamicPanel(ctx.getCurModelTypeId());
        Container myFldPanel = (Container) this.getView().getControl(KEY_FLEX_DYNAMIC_FILTER);
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        // Without this index step the new child controls would not be known to the view under
        // their keys.
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    /**
     * Hands back a basedata editor for keys that exist only through the dynamic panel: each middle
     * dimension of the scheme and the supplier filter.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());

        // With no cached scheme no control is supplied, and the base behaviour stands.
        if (null != modSchemeJo) {
            String fpredimentype = modSchemeJo.getString("fpredimentype");
            String fpredimentypeFname = modSchemeJo.getString("fpredimentypeFname");
            String[] fpredimentypeArr = StringUtils.split(fpredimentype, "/");
            String[] fpredimentypeFnameArr = StringUtils.split(fpredimentypeFname, "/");
            String ffilteritem = modSchemeJo.getString("ffilteritem");
            String ffilteritemFname = modSchemeJo.getString("ffilteritemFname");
            String[] ffilteritemArr = StringUtils.split(ffilteritem, "/");

            int fpredimentypeLength = fpredimentypeArr.length;
            for (int i = 0; i < fpredimentypeLength; i++) {
                // The first and last dimensions are skipped, the same way createDynamicPanel skips
                // them, so controls are offered only for fields that panel creates.
                if (i == 0 || i == fpredimentypeLength - 1) {
                    continue;
                }
                String fieldKey = fpredimentypeArr[i];
                String fieldName = fpredimentypeFnameArr[i];
                if (e.getKey().equalsIgnoreCase(fieldKey)) {
                    BasedataEdit baseEdit = new BasedataEdit();
                    baseEdit.setKey(fieldKey);
                    baseEdit.setView(this.getView());
                    e.setControl(baseEdit);
                }
            }

            if (ffilteritemArr != null && ffilteritemArr.length > 0) {
                List<String> ffilteritemList = Arrays.asList(ffilteritemArr);
                // The supplier control is offered only when the requested key is the supplier id
                // and the scheme lists the supplier filter item.
                if (e.getKey().equalsIgnoreCase(DimFilterTypeEnum.FSUPPLIER.getId())
                        && Arrays.asList(ffilteritemArr).contains(DimFilterTypeEnum.FSUPPLIER.getId())) {
                    int i = ffilteritemList.indexOf(DimFilterTypeEnum.FSUPPLIER.getId());
                    String fieldKey = ffilteritemArr[i];
                    BasedataEdit baseEdit = new BasedataEdit();
                    baseEdit.setKey(fieldKey);
                    baseEdit.setView(this.getView());
                    e.setControl(baseEdit);
                }
            }
        }
    }

    /**
     * Replaces the form's entity type with a clone that carries the scheme's dynamic basedata
     * properties, so the model can read and write those keys. It also sets the organisation
     * field's function and caption from the scheme's first dimension.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fmodeltypeid = (String) formShowParameter.getCustomParam("fmodeltypeid");
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        ctx.setSubServiceId(subServiceId);

        loadOnlineModelTypeData(fmodeltypeid);

        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());
        String fpredimentypeFname = modSchemeJo.getString("fpredimentypeFname");
        String fpredimentypeEntityId = modSchemeJo.getString("fpredimentypeEntityId");
        String[] fpredimentypeFnameArr = StringUtils.split(fpredimentypeFname, "/");
        String[] fpredimentypeEntityIdArr = StringUtils.split(fpredimentypeEntityId, "/");

        OrgEdit orgEdit = (OrgEdit) this.getControl(KEY_CONTROL_FORGID);
        // The scheme's first entity id is used as the org function, and its first display name
        // labels the field.
        orgEdit.setOrgFunc(fpredimentypeEntityIdArr[0]);
        orgEdit.setText(fpredimentypeFnameArr[0]);
        orgEdit.setCaption(new LocaleString(fpredimentypeFnameArr[0]));


        // The original type is cloned rather than changed, and a clone failure is rethrown as a
        // KDException carrying the original message.
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample",
                    exp.getMessage()));
        }
        // The properties registered here must match the fields built by createDynamicPanel, or the
        // panel's fields would have no model property behind them.
        registerEntityTypes(newMainType);
        e.setNewEntityType(newMainType);

    }

    /**
     * Builds a panel with one basedata field for each middle dimension and one for the supplier
     * filter, if the scheme has it. For example, scheme keys "a/b/c/d" produce fields b and c. The
     * first and last dimensions are not added here.
     */
    private FlexPanelAp createDynamicPanel(String fmodeltypeid) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");
        JSONObject modSchemeJo = getModSchemeJo(fmodeltypeid);

        String fpredimentype = modSchemeJo.getString("fpredimentype");
        String fpredimentypeFname = modSchemeJo.getString("fpredimentypeFname");
        String fpredimentypeEntityId = modSchemeJo.getString("fpredimentypeEntityId");
        String ffilteritemEntityId = modSchemeJo.getString("ffilteritemEntityId");

        String[] fpredimentypeArr = StringUtils.split(fpredimentype, "/");
        String[] fpredimentypeFnameArr = StringUtils.split(fpredimentypeFname, "/");
        String[] fpredimentypeEntityIdArr = StringUtils.split(fpredimentypeEntityId, "/");
        String[] ffilteritemEntityIdArr = StringUtils.split(ffilteritemEntityId, "/");
        String ffilteritem = modSchemeJo.getString("ffilteritem");
        String ffilteritemFname = modSchemeJo.getString("ffilteritemFname");
        String[] ffilteritemArr = StringUtils.split(ffilteritem, "/");
        String[] ffilteritemFnameArr = StringUtils.split(ffilteritemFname, "/");

        int fpredimentypeLength = fpredimentypeArr.length;

        // The loop bounds match registerEntityTypes and onGetControl, so the panel fields, the
        // properties and the controls stay in step.
        for (int i = 0; i < fpredimentypeLength; i++) {
            if (i == 0 || i == fpredimentypeLength - 1) {
                continue;
            }
            String fieldKey = fpredimentypeArr[i];
            String fieldName = fpredimentypeFnameArr[i];
            String baseEntityId = fpredimentypeEntityIdArr[i];

            FieldAp fieldAp = createFieldAp(fieldKey, fieldName, baseEntityId);
            headPanelAp.getItems().add(fieldAp);
        }

        if (ffilteritemArr != null && ffilteritemArr.length > 0) {
            List<String> ffilteritemList = Arrays.asList(ffilteritemArr);
            // The supplier field takes its display name and entity id from the same position in
            // the filter-item lists.
            if (Arrays.asList(ffilteritemArr).contains(DimFilterTypeEnum.FSUPPLIER.getId())) {
                int i = ffilteritemList.indexOf(DimFilterTypeEnum.FSUPPLIER.getId());
                String fieldKey = ffilteritemArr[i];
                String fieldName = ffilteritemFnameArr[i];
                String baseEntityId = ffilteritemEntityIdArr[i];

                FieldAp fieldAp = createFieldAp(fieldKey, fieldName, baseEntityId);
                headPanelAp.getItems().add(fieldAp);
            }
        }
        return headPanelAp;
    }

    /**
     * The field's id and key are both set to the scheme key, and the basedata field points to the
     * entity id given by the scheme.
     */
    private FieldAp createFieldAp(String fieldKey, String fieldName, String baseEntityId) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(fieldName));
        // With update events on, changes to these fields raise property-change events like static
        // fields do.
        fieldAp.setFireUpdEvt(true);

        BasedataField ba = new BasedataField();
        ba.setId(fieldKey);
        ba.setKey(fieldKey);
        ba.setBaseEntityId(baseEntityId);
        // The basedata field is tied to the forgid field as its organisation field.
        ba.setOrgFieldId(KEY_CONTROL_FORGID);

        fieldAp.setField(ba);
        return fieldAp;
    }

    /**
     * Registers one basedata property for each middle dimension and for the supplier filter, using
     * the same rules as createDynamicPanel. The schemes are reloaded into the cache first, so a
     * current model type is set before the scheme is read.
     */
    private void registerEntityTypes(MainEntityType newMainType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fmodeltypeid = (String) formShowParameter.getCustomParam("fmodeltypeid");
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        ctx.setSubServiceId(subServiceId);

        // This refreshes the cached schemes and may reset the current model type from the form's
        // custom parameter.
        loadOnlineModelTypeData(fmodeltypeid);

        JSONObject modSchemeJo = getModSchemeJo(ctx.getCurModelTypeId());
        if (null != modSchemeJo) {
            String fpredimentype = modSchemeJo.getString("fpredimentype");
            String fpredimentypeEntityId = modSchemeJo.getString("fpredimentypeEntityId");
            String ffilteritemEntityId = modSchemeJo.getString("ffilteritemEntityId");
            String[] fpredimentypeArr = StringUtils.split(fpredimentype, "/");
            String[] fpredimentypeEntityIdArr = StringUtils.split(fpredimentypeEntityId, "/");
            String[] ffilteritemEntityIdArr = StringUtils.split(ffilteritemEntityId, "/");
            String ffilteritem = modSchemeJo.getString("ffilteritem");
            String[] ffilteritemArr = StringUtils.split(ffilteritem, "/");

            int fpredimentypeLength = fpredimentypeArr.length;

            // The first and last dimensions are skipped, so only the middle fields the panel
            // creates get properties here.
            for (int i = 0; i < fpredimentypeLength; i++) {
                if (i == 0 || i == fpredimentypeLength - 1) {
                    continue;
                }
                String fieldKey = fpredimentypeArr[i];
                String baseEntityId = fpredimentypeEntityIdArr[i];

                BasedataProp bdMatProp = createBasedataProp(newMainType, fieldKey, baseEntityId);
                newMainType.registerComplexProperty(bdMatProp);
            }

            // The supplier property is registered under the supplier id, which is also the key
            // onGetControl and loadCurrentPredictObjList use.
            if (ffilteritemArr != null && ffilteritemArr.length > 0) {
                List<String> ffilteritemList = Arrays.asList(ffilteritemArr);
                if (Arrays.asList(ffilteritemArr).contains(DimFilterTypeEnum.FSUPPLIER.getId())) {
                    int i = ffilteritemList.indexOf(DimFilterTypeEnum.FSUPPLIER.getId());
                    String fieldKey = ffilteritemArr[i];
                    String baseEntityId = ffilteritemEntityIdArr[i];

                    BasedataProp bdMatProp = createBasedataProp(newMainType, fieldKey, baseEntityId);
                    newMainType.registerComplexProperty(bdMatProp);
                }
            }
        }
    }

    /**
     * Builds a basedata property that is not stored in the database. It points to the base entity,
     * with a separate reference-id property named <key>_id, for example fwarehouseid_id, and its
     * organisation property is set to forgid.
     */
    private BasedataProp createBasedataProp(MainEntityType newMainType, String fieldKey, String baseEntityId) {
        BasedataProp bdMatProp = new BasedataProp();
        bdMatProp.setDbIgnore(true);
        bdMatProp.setBaseEntityId(baseEntityId);
        bdMatProp.setName(fieldKey);
        bdMatProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        bdMatProp.setOrgProp(KEY_CONTROL_FORGID);
        // The reference-id property is not a primary key and is not stored either. It is added to
        // the entity type separately from the basedata property.
        DynamicSimpleProperty pMatRefId = bdMatProp.createRefIDProp();
        pMatRefId.setPrimaryKey(false);
        pMatRefId.setName(fieldKey + "_id");
        pMatRefId.setDbIgnore(true);
        bdMatProp.setRefIdProp(pMatRefId);
        bdMatProp.setRefIdPropName(fieldKey + "_id");
        newMainType.addProperty(pMatRefId);
        return bdMatProp;
    }

    /**
     * Every tab switch clears the filters first, then shows the matching panel and loads that
     * tab's list.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        RequestContext.get();
        String tabKey = tabSelectEvent.getTabKey();
        resetQueryCondition();
        if (StringUtils.equals(tabKey, KEY_TABPAGE_PREDICT)) {
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CUR_PREDICT_OBJ);
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_CONFIG_PREDICT_OBJ);
            // The predict tab reloads the current prediction objects through the dynamic bill
            // list.
            loadCurrentPredictObjList();
        } else if (StringUtils.equals(tabKey, KEY_TABPAGE_CONFIG)) {
            this.getView().setVisible(Boolean.FALSE, KEY_FLEX_CUR_PREDICT_OBJ);
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CONFIG_PREDICT_OBJ);
            // The config tab loads the remote list of objects already predicted, using the query
            // that was just reset.
            loadPredictConfigFromRemote(ctx.getCurFilterItemQuery());
        }
    }
}
