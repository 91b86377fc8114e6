/*
 * Drives a prediction detail list page. When the page opens, it resolves the sales-forecast
 * sub-service, fills a combo with the online model schemes and builds one dynamic filter control
 * per dimension label of the chosen scheme. It then assembles a FilterItemQuery and fetches the
 * latest-period detail result from a remote service. The query, the result, the paging and the
 * label lists are kept in a ModelAnalysisContext backed by the page cache, and the list's data
 * provider, column builder, cell styler and hyperlink handler all read from it. Export runs in a
 * fixed order: permission, a session-level lock, a record-count check and a confirmation, then a
 * background export call and a realtime job whose close callback downloads the file. The filter
 * panel's folded state is kept in the app-wide cache, so it carries over to later openings.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.ids.core.cache.AppCache;
import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.cache.SessionCache;
import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.enumtype.AppConfigParameterEnum;
import kd.ai.ids.core.enumtype.FilterItemBizTypeEnum;
import kd.ai.ids.core.enumtype.FilterItemTypeEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.data.FilterItemDTO;
import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.query.data.FilterItemValuesDTO;
import kd.ai.ids.core.query.label.LabelItem;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.ai.ids.plugin.control.IdsFilterItemEdit;
import kd.ai.ids.plugin.job.IdsJobForm;
import kd.ai.ids.plugin.tool.ControlTools;
import kd.ai.ids.plugin.tool.PopAppUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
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
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @description: 明细页界面控制类
 */
public class PredictDetailListPlugin extends BaseFormPlugin implements CreateListColumnsListener {
    /**
     * 是否启用新品预测
     *
     */
    private boolean enableNewProductForecast(){
        // Reads a session-level configuration flag. A missing value parses as false, because
        // Boolean.parseBoolean returns false for null. When the flag is true, loadChartData adds
        // "fmaterial_tag" to the queried fields.
        String s=SessionCache.get().get(AppConfigParameterEnum.ENABLE_NEW_PRODUCT_FORECAST.getId());
        return Boolean.parseBoolean(s);
    }
    /**
     * 预测方案选择的缓存前缀
     */
    public static final String KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP="modSchemeSelectMap_";
    /**
     * 预测维度的最底层label id的缓存key
     */
    public static final String KEY_PREDIMENTTYPE_LAST_LABEL_ID="predimenttype_last_label_id";
    /**
     * 预测维度的所有label id的缓存key
     */
    public static final String KEY_PREDIMENTTYPE_ALL_LABEL_ID="predimenttype_all_label_id";
    /**
     * 标签ID
     */
    public static final String KEY_PREDIMENTTYPE_DIM_LABEL_ID="predimenttype_dim_label_id";
    /**
     * 预测维度label id的缓存前缀
     */
    public static final String KEY_PREDIMENTTYPE_LABEL_NAME="predimenttype_label_name_";
    /**
     * 是否脱机
     */
    private static final String KEY_BTN_UN_ONLINE_OK="btnunonlineok";
    /**
     * 刷新按钮KEY
     */
    private static final String KEY_BTN_REFRESH="btnrefresh";
    /**
     * 重置按钮KEY
     */
    private static final String KEY_BTN_RESET="btnreset";
    /**
     * 引出
     */
    private static final String KEY_BTN_EXPORT="btnexport";
    /**
     * 预测方案下拉框
     */
    private static final String KEY_COMBO_MOD_SCHEME_SELECT="combomodschemeselect";
    /**
     * 组织维度
     */
    private static final String KEY_LABEL_ORG_DIM="labelorgdim";
    /**
     * 商品维度
     */
    private static final String KEY_LABEL_PRODUCT_DIM="labelproductdim";
    /**
     * 预测周期
     */
    private static final String KEY_LABEL_PREDICT_PERIOD="labelpredictperiod";
    /**
     * 预测期数
     */
    private static final String KEY_LABEL_PREDICT_LENGTH="labelpredictlength";
    /**
     * 预测类型
     */
    private static final String KEY_LABEL_PREDICT_VALUE="labelpredictvalue";
    /**
     * 预测业务维度控件基础KEY
     */
    private static final String KEY_MULBD_PREFIX="predimenttype";
    /**
     * 预测值类型
     */
    private static final String KEY_COMBO_FPREVALUETYPE="combofprevaluetype";
    /**
     * 日期时间
     */
    private static final String KEY_DATARANGEEDIT_TIME="daterangeedittime";
    /**
     * 按滚动周计划时间
     */
    private static final String KEY_DATEEDIT_TIME="dateedittime";
    /**
     * 最后更新时间
     */
    private static final String KEY_LABEL_LASTUPDATETIME="labellastupdatetime";
    /**
     * 明细表对应的操作控件
     */
    private static final String KEY_BILL_LIST_AP_PREDICT_DETAIL="billlistappredictdetail";
    /**
     * 明细表对应的数据源控件
     */
    private static final String KEY_LISTGRIDVIEW_PREDICT_DETAIL="listgridviewpredictdetail";
    /**
     * 最近一个周期的明细查询字段列表
     */
    private static final String[] QUERY_FIELD_LIST ={"fpreperiod", "flast_update_time","fis_outlier","fis_last_period"};
    /**
     * 模型上下文
     */
    private ModelAnalysisContext ctx=null;
    /**
     * 初始化已经清单回调
     */
    private AtomicBoolean initBillListListener=new AtomicBoolean(false);
    /**
     * 物料编号字段
     */
    private static final String KEY_FIELD_FMATERIAL_NUMBER="fmaterialnumber";
    /**
     * 偏差率字段
     */
    private static final String KEY_FIELD_OFFSET_PERCENT="offsetpercent";
    /**
     * 缓存预测详情列表数据
     */
    private static final String KEY_CACHE_PREDICT_DETAIL_DATA_LIST="predictdetaildata";
    /**
     * 缓存的过滤条件
     */
    private static final String KEY_FILTER_ITEM_QUERY="filterItemQuery";
    /**
     * 过滤条件面板flex容器控件
     */
    private static final String KEY_FLEX_FILTER="flexfilter";
    /**
     * 过滤条件面板收起展开按钮
     */
    private static final String KEY_BTN_FILTER="btnfilter";
    /**
     * 向量
     */
    private static final String KEY_VECTOR_FILTER="vectorfilter";
    /**
     * 是否折叠过滤面板
     */
    private static final String KEY_IS_FOLD_FILTER="isFoldFilter";
    /**
     * 成功之后回调Action ID
     */
    private static final String TASK_CLOSE_BACK="taskcloseback";
    /**
     * 引出任务使用的请求ID
     */
    private static final String KEY_EXPORT_REQUEST_ID="exportRequestId";
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // The context wraps the page cache, so query state, paging and results outlive this plugin
        // instance. The data provider and every listener registered below share this same context
        // object.
        ctx=new ModelAnalysisContext(getCache());
        // The bill form, the entity and the entry entity are all bound to the same id,
        // "ids_predict_details".
        BillList billList=getControl(KEY_BILL_LIST_AP_PREDICT_DETAIL);
        billList.setBillFormId("ids_predict_details");
        billList.setEntityId("ids_predict_details");
        billList.setEntryEntity("ids_predict_details");
        // getAndSet flips the per-instance flag on the first call only, so a repeated initialize
        // on the same instance does not register the listeners twice.
        if(!initBillListListener.getAndSet(true)){
            billList.addCreateListColumnsListener(this);
            // After every data bind, the cell styles are rebuilt from the result currently held in
            // ctx, so they follow each refresh and each page change.
            billList.addAfterBindDataListener(afterBindDataEvent -> setCellStyle());
            // Each time the list asks for a provider (for example after billList.refresh in
            // refreshBillList), it gets a fresh ModelAnalysisLastDetailDataProvider bound to ctx.
            billList.addCreateListDataProviderListener(args->args.setListDataProvider(new ModelAnalysisLastDetailDataProvider().setCtx(ctx)));
            //增加单击事件
            billList.addHyperClickListener(this::addHyperClickListener);
            // Page index and page size are copied into ctx. The hyperlink handler uses the page
            // size to find the clicked row, and setCellStyle uses both to offset style rows into
            // the visible page.
            billList.addPagerClickListener(pagerClickEvent -> {
                int currentPageIndex = pagerClickEvent.getCurrentPageIndex();
                int pageRows = pagerClickEvent.getPageRows();
                ctx.setPageIndex(currentPageIndex);
                ctx.setPageSize(pageRows);
            });
        }

    }
    /**
     * 点击超链接
     * @param hyperLinkClickEvent
     */
    private void addHyperClickListener(HyperLinkClickEvent hyperLinkClickEvent){
        // Handles clicks on the two hyperlink columns that createListColumns marks: material
        // number and offset percent. Other field names fall through with no action.
        String fieldName = hyperLinkClickEvent.getFieldName();
        List<JSONObject> billDataList = ctx.getBillDataList();
        int pageSize = ctx.getPageSize();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // The grid row index is reduced modulo the page size to get a position within the current
        // page, which then indexes ctx's bill data list. For example, with a page size of 20 a row
        // index of 45 becomes 5.
        rowIndex=rowIndex % pageSize;
        JSONObject currentRowJo = billDataList.get(rowIndex);
        if(StringUtils.equalsIgnoreCase(fieldName,KEY_FIELD_FMATERIAL_NUMBER)){
            // The query object returned by ctx is edited here and then serialized for the new tab.
            // Its filter items are in the order loadChartData built them, with the last label
            // last.
            FilterItemQuery filterItemQuery = ctx.getCurFilterItemQuery();
            List<FilterItemValuesDTO> filterItemValuesDTOList = filterItemQuery.getFilterItemValuesDTOList();
            int filterItemSize = filterItemValuesDTOList.size();

            //业务维度label取当前行对应的值，其余清空
            List<String> dimLabelIdList = getCache().getAsList(KEY_PREDIMENTTYPE_DIM_LABEL_ID, String.class);
            // Every entry except the last is handled here. A label listed as a business dimension
            // (type DIM, cached by initPreDimentType) takes this row's value for that label id,
            // and every other label is cleared to null.
            for(int i=0;i<filterItemValuesDTOList.size()-1;i++){
                FilterItemValuesDTO filterItemValuesDTO=filterItemValuesDTOList.get(i);
                String labelId = filterItemValuesDTO.getLabelId();
                if(dimLabelIdList.contains(labelId)){
                    filterItemValuesDTO.setValues(currentRowJo.getString(labelId));
                    filterItemValuesDTOList.set(i, filterItemValuesDTO);
                }else{
                    filterItemValuesDTO.setValues(null);
                    filterItemValuesDTOList.set(i, filterItemValuesDTO);
                }
            }
            // The last filter item is narrowed to the clicked material number. For example, a row
            // whose fmaterialnumber is "M001" makes the last item's values "M001".
            FilterItemValuesDTO lastDimDTO=filterItemValuesDTOList.get(filterItemSize-1);
            String fmaterialnumber = currentRowJo.getString(fieldName);
            lastDimDTO.setValues(fmaterialnumber);
            filterItemValuesDTOList.set(filterItemSize-1, lastDimDTO);
            filterItemQuery.setFilterItemValuesDTOList(filterItemValuesDTOList);
            // Opens the analysis form in a new main tab. The edited query travels as JSON under
            // the same custom-parameter key that afterCreateNewData reads on this page.
            FormShowParameter showParameter=new FormShowParameter();
            showParameter.setFormId("ids_model_analysis");
            Map<String,Object> customParams=new HashMap<>();
            customParams.put(KEY_FILTER_ITEM_QUERY,JSON.toJSONString(filterItemQuery));
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }else if(StringUtils.equalsIgnoreCase(fieldName,KEY_FIELD_OFFSET_PERCENT)){
            //是否异常
            int fisOutlier=currentRowJo.getIntValue("fisOutlier");
            //是否最近一期
            int fisLastPeriod=currentRowJo.getIntValue("fisLastPeriod");
            // Only rows flagged both as an outlier and as the latest period open the mark detail.
            // This is the same pair of flags that setCellStyle highlights.
            if(fisOutlier!=1){
                return;
            }

            if(fisLastPeriod!=1){
                return;
            }

            //获取当前的模型id
            String modeltypeId=ctx.getCurModelTypeId();

            //点击偏差率超链接，仅异常且为最近一期的行打开标注详情
            String fpredimentypeCode=currentRowJo.getString("fpredimentypeCode");
            String fpredimentypeCodeName=currentRowJo.getString("fpredimentypeCodeName");
            // Arrows are swapped for "====" and the string is split on it; the last element
            // becomes the object name. For example, "A->B->C" yields the name "C".
            fpredimentypeCodeName=fpredimentypeCodeName.replaceAll("->","====");

            String[] predimentypeCodeNameArr = StringUtils.split(fpredimentypeCodeName, "====");
            String preObjName=predimentypeCodeNameArr!=null && predimentypeCodeNameArr.length>0?predimentypeCodeNameArr[predimentypeCodeNameArr.length-1]:"";
            // Names longer than six characters are cut to six plus an ellipsis, so "ABCDEFGH"
            // becomes "ABCDEF...".
            if(preObjName.length()>6){
                preObjName=String.format("%s...",preObjName.substring(0,6));
            }
            String caption=ResManager.loadKDString("标注详情", "ModelAnaOutlierDetailListPlugin_2", "ai-ids-plugin");
            String appNumber="ids";
            // Resolves the platform app id of the "ids" app from the metadata cache. It is passed
            // to the new form both as its app id and as the "appid" custom parameter.
            String appId= AppMetadataCache.getAppInfo(appNumber).getAppId();
            IFormView mainView = getView().getMainView();
            // Without a main view nothing is opened. The page ids below are derived from the main
            // view's page id.
            if(mainView!=null){
                String mainViewPageId = mainView.getPageId();
                String appPageId=appNumber+mainViewPageId;
                // The tab page id combines the row's dimension code with the main page id. If a
                // view with that id already exists, the existing tab is activated instead of
                // opening a second one for the same row.
                String billPageId=fpredimentypeCode+mainViewPageId;
                if (null != mainView.getViewNoPlugin(billPageId)) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("view", getView());
                    hashMap.put("appname", String.format("%s-%s", caption, preObjName));
                    hashMap.put("formnumber", "ids_outlier_mark_detail");
                    hashMap.put("parametertype", "FormShowParameter");
                    PopAppUtils.activatePage(billPageId, getView(), hashMap);
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("ids_outlier_mark_detail");
                    formShowParameter.setCaption(String.format("%s-%s", caption, preObjName));
                    formShowParameter.setAppId(appId);
                    formShowParameter.setCustomParam("appid", appId);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("fpredimentypeCode", fpredimentypeCode);
                    // The unmodified code name, still containing its arrows, is passed on rather
                    // than the split form used for the caption.
                    customParams.put("fpredimentypeCodeName", currentRowJo.getString("fpredimentypeCodeName"));
                    customParams.put("modeltypeId", modeltypeId);
                    formShowParameter.setCustomParams(customParams);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setPageId(billPageId);
                    // The form is shown through the app's page view, whose id is the app number
                    // plus the main page id. sendFormAction then pushes that view's pending
                    // actions to the client. If the app view is not found, nothing opens.
                    IFormView fromView = getView().getView(appPageId);
                    if (fromView != null) {
                        fromView.showForm(formShowParameter);
                        getView().sendFormAction(fromView);
                    }
                }
            }
        }

    }
    /**
     * 注册控件点击事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click events for the five controls that click() dispatches on.
        addClickListeners(KEY_BTN_REFRESH,
                KEY_BTN_RESET,
                KEY_BTN_FILTER,
                KEY_VECTOR_FILTER,
                KEY_BTN_EXPORT);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // Dispatches on the control key. Unknown keys fall through to the empty default branch.
        switch (btnKey) {
            case KEY_BTN_REFRESH:
                // Refresh reuses the current query object, but loadChartData still rewrites its
                // dates, model, value type, filter items and request id from the present control
                // values.
                refreshBillList(false,ctx.getCurFilterItemQuery());
                break;
            case KEY_BTN_RESET:
                // The reset must come before the reload. Passing a null query with isInit true
                // makes loadChartData build a new query and store it as the new default.
                resetQueryCondition();
                refreshBillList(true, null);
                break;
            case KEY_BTN_FILTER:
            // The text button and the vector icon both toggle the panel, using auto-switch without
            // forcing it open.
            case KEY_VECTOR_FILTER:
                //展开或收缩过滤面板
                expandOrFoldFilterPanel(true, false);
                break;
            case KEY_BTN_EXPORT:
                exportList();
                break;
            default:

        }
    }
    /**
     * 预测明细列表单次数据处理缓存key
     * @return
     */
    private String getSingleExportCacheKey(){
        // The lock key joins the export button key with the entity id, so at most one export per
        // entity can be pending in a session.
        return KEY_BTN_EXPORT+getView().getEntityId();
    }

    /**
     * 引出
     */
    private void exportList() {
        RequestContext rc = RequestContext.get();
        // Checks the current user's permission with fixed app and permission identifiers. Without
        // permission the method returns silently, with no message.
        boolean hasPermission = PermissionServiceHelper.checkPermission(rc.getCurrUserId(),
                "1ZY6U=RCHA6Y",
                IdsFormIdEnum.IDS_PREDICT_DETAIL_LIST.getId(),
                "4730fc9f000004ae");
        if (!hasPermission) {
            return;
        }
        // triggerExport stores the request id under this key for 600 seconds, and closedCallBack
        // removes it when the job ends. While it exists, a new export is refused; the 10 in the
        // message matches that 600-second time-to-live.
        String requestId = SessionCache.get().get(getSingleExportCacheKey());
        if (StringUtils.isNotEmpty(requestId)) {
            getView().showTipNotification(String.format("已有下载任务在执行，请等待下载完成或%s分钟后再试", 10));
            return;
        }
        FilterItemQuery filterItemQuery=ctx.getCurFilterItemQuery();
        // The record count comes from the context cache key "total". Zero rejects the export.
        // Above one million, the export is rejected and the filter panel is forced open.
        long total=Long.parseLong(ctx.getCache().get("total"));
        if(total==0){
            getView().showTipNotification("查询记录为0条，不支持引出");
            return;
        }
        if(total>1000000){
            getView().showTipNotification(String.format("引出总记录数%s超过100万条，请过滤查询后再引出", total));
            //默认展开过滤面板
            expandOrFoldFilterPanel(true,true);
            return;
        }
        // Outside mock mode, the first filter item must carry a real selection. "-1" is the value
        // buildFilterItemValuesDTOList writes when nothing is selected. The tip names the label
        // using the label name cached by initPreDimentType.
        FilterItemValuesDTO filterItemValuesDTO = filterItemQuery.getFilterItemValuesDTOList().get(0);
        if(!CommonUtil.useMock()){
            if(StringUtils.isEmpty(filterItemValuesDTO.getValues())||StringUtils.equalsIgnoreCase(filterItemValuesDTO.getValues(),"-1")){
                String dimName=getCache().get(KEY_PREDIMENTTYPE_LABEL_NAME+filterItemValuesDTO.getLabelId());
                getView().showTipNotification(String.format("引出前请先按【%s】进行过滤查询",dimName));
                //默认展开过滤面板
                expandOrFoldFilterPanel(true,true);
                return;
            }
        }
        String msg=String.format("将引出%s条记录，\r\n是否继续执行操作？",total);
        ConfirmCallBackListener confirmCallBackListener=new ConfirmCallBackListener(KEY_BTN_EXPORT,this);
        // The record count is passed as the confirm's custom value, and the callback id is the
        // export button key. confirmCallBack reacts only to Yes, and it reads the count from the
        // cache again.
        getView().showConfirm(msg,null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBackListener,null,total+"");
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the job close callback registered in triggerExport is handled here. A null or
        // non-Map return value, or a missing or blank "taskinfo", is ignored.
        if (StringUtils.equals(closedCallBackEvent.getActionId(),TASK_CLOSE_BACK)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if(result.containsKey("taskinfo")){
                    String taskInfoStr = (String)result.get("taskinfo");
                    if (StringUtils.isNotBlank(taskInfoStr)) {
                        // The task info arrives as a JSON string and is deserialized into
                        // TaskInfo. Nothing happens until the task reports that it has ended.
                        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            //去除key
                            SessionCache.get().remove(getSingleExportCacheKey());

                            String data = taskInfo.getData();
                            JSONObject dataJo = JSONObject.parseObject(data);
                            // The download URL is built from the request id that the export was
                            // started with, so a later query does not change it.
                            if(dataJo.getIntValue("errcode")==BaseResult.SUCCESS){
                                RequestContext rc = RequestContext.get();
                                FilterItemQuery curFilterItemQuery=ctx.getCurFilterItemQuery();
                                // The request id stored in the page cache by triggerExport builds
                                // the file URL. The sub-service id comes from the current query.
                                String exportUrl= anaResultService().getLastDetailListExportFileUrl(rc.getOrgId(),curFilterItemQuery.getSubServiceId(), getCache().get(KEY_EXPORT_REQUEST_ID));
                                getView().download(exportUrl);
                                getView().showMessage("已下载完成");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stamps the record count and the creator onto the current query, then starts the remote
     * export on a background thread. It pauses 100 ms before dispatching a realtime job that runs
     * PredictDetailExportTask with the same org, sub-service, request id and record count.
     */
    private void triggerExport(long total) {
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        FilterItemQuery curFilterItemQuery=ctx.getCurFilterItemQuery();
        curFilterItemQuery.setTotal(total);
        curFilterItemQuery.setFcreator(String.valueOf(rc.getCurrUserId()));
        curFilterItemQuery.setFcreatorname(rc.getUserName());
        // orgId was read on the calling thread before the lambda and is passed in, so the
        // background call does not depend on the request context of the worker thread.
        ThreadUtils.execute(() -> {
            anaResultService().getLastDetailListExport(orgId, curFilterItemQuery);
        });
        ThreadUtils.sleep(100);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ids");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("明细列表引出");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.ai.ids.plugin.form.PredictDetailExportTask");

        Map<String, Object> params = new HashMap<>();
        params.put("orgId", rc.getOrgId());
        params.put("subServiceId", curFilterItemQuery.getSubServiceId());
        params.put("requestId", curFilterItemQuery.getRequestId());
        params.put("total",total);
        // Stores the export lock with a 600-second time-to-live (60*10). It also keeps a copy of
        // the request id in the page cache for the download in closedCallBack.
        SessionCache.get().put(getSingleExportCacheKey(),curFilterItemQuery.getRequestId(),60*10);
        getCache().put(KEY_EXPORT_REQUEST_ID,curFilterItemQuery.getRequestId());
        jobInfo.setParams(params);
        CloseCallBack closeCallBack=new CloseCallBack(this,TASK_CLOSE_BACK);
        // The close callback carries the action id TASK_CLOSE_BACK, which closedCallBack matches
        // on to download the result.
        IdsJobForm.dispatch(jobInfo, getView(),closeCallBack);
    }

    /**
     *  根据是否收起过滤面板，决定展开或折叠过滤面板
     * @param isAutoSwitch 如果第一次打开或isAutoSwitch=false，则值决定展开或收齐
     * @param forceExpand 是否强制展开
     */
    private void expandOrFoldFilterPanel(boolean isAutoSwitch,boolean forceExpand){
        // The state lives in the app-wide cache, not the page cache, so it is shared by every
        // opening of this page. When no value is stored, the panel is treated as folded.
        String isFoldFilter = AppCache.get().get(KEY_IS_FOLD_FILTER);
        //第一次进入的时候默认在全局缓存中设置值为收缩
        boolean isFold = true;
        if (StringUtils.isNotEmpty(isFoldFilter)) {
            isFold = Boolean.parseBoolean(isFoldFilter);
        }
        //向量
        Vector vector = getControl(KEY_VECTOR_FILTER);
        //按钮文字
        Map<String, Object> map1 = new HashMap<>();
        //按钮信息
        Map<String, Object> map2 = new HashMap<>();

        // With auto-switch, a folded panel (or forceExpand) is expanded, and an expanded one is
        // folded. For example, a stored "false" plus a button click folds the panel. Without
        // auto-switch, the stored state is simply reapplied.
        if(isAutoSwitch){
            if(forceExpand || isFold){
                expandFilterPanel(vector, map1, map2);
            } else {
                //收缩过滤面板
                foldFilterPanel(vector, map1, map2);
            }
        }else{
            //按缓存中的状态恢复过滤面板
            if(isFold){
                foldFilterPanel(vector, map1, map2);
            } else {
                expandFilterPanel(vector, map1, map2);
            }
        }
    }

    /**
     * 折叠过滤条件面板
     *
     * @param vector
     * @param map1
     * @param map2
     */
    private void foldFilterPanel(Vector vector, Map<String, Object> map1, Map<String, Object> map2) {

        // 更新全局缓存为true，表示折叠过滤面板
        AppCache.get().put(KEY_IS_FOLD_FILTER, Boolean.TRUE.toString(), 60 * 60 * 24 * 7);
        // 收缩过滤条件面板
        getView().setVisible(Boolean.FALSE, KEY_FLEX_FILTER);
        // The fold state was stored for 604800 seconds (60*60*24*7, seven days). The button
        // caption is replaced through control metadata as a zh_CN text map, and the icon is
        // switched to the expand glyph.
        map1.put("zh_CN", "展开过滤");
        map2.put("text", map1);
        getView().updateControlMetadata(KEY_BTN_FILTER, map2);
        vector.setFontClass("kdfont kdfont-zhankai4");
    }

    /**
     * 展开过滤条件面板
     *
     * @param vector
     * @param map1
     * @param map2
     */
    private void expandFilterPanel(Vector vector, Map<String, Object> map1, Map<String, Object> map2) {

        // 更新全局缓存为false，表示展开过滤面板
        AppCache.get().put(KEY_IS_FOLD_FILTER, Boolean.FALSE.toString(), 60 * 60 * 24 * 7);
        // 展开过滤条件面板
        getView().setVisible(Boolean.TRUE, KEY_FLEX_FILTER);
        // Mirrors foldFilterPanel: it stores false for seven days, shows the filter flex, sets the
        // collapse caption and switches to the collapse glyph.
        map1.put("zh_CN", "收起过滤");
        map2.put("text", map1);
        getView().updateControlMetadata(KEY_BTN_FILTER, map2);
        vector.setFontClass("kdfont kdfont-shouqi7");
    }

    /**
     * 重置查询条件
     */
    private void resetQueryCondition() {
        // Selections of the dynamic dimension controls are cleared first, so the query rebuilt
        // afterwards sees no leftover values.
        clearPredimentTypeFilterData();

        //重置页码、排序和过滤
        FilterItemQuery defaultFilterItemQuery=ctx.getDefaultFilterItemQuery();

        // The default query exists only after an initial load, because loadChartData stores it
        // only when isInit is true. When present, it goes back to page 1 with no ordering and no
        // column filters.
        if(defaultFilterItemQuery!=null){
            defaultFilterItemQuery.setCurrent(1L);
            defaultFilterItemQuery.setOrderByExpr(null);
            defaultFilterItemQuery.setFilters(null);
        }
        //设置当前查询条件
        ctx.setCurFilterItemQuery(defaultFilterItemQuery);

        if(defaultFilterItemQuery!=null){
            // 恢复预测值类型
            getModel().setValue(KEY_COMBO_FPREVALUETYPE,defaultFilterItemQuery.getPrevaluetypeDTO().getId());
            // 清除时间
            DateRangeEdit timeDateRangeEdit=(DateRangeEdit)this.getView().getControl(KEY_DATARANGEEDIT_TIME);
            String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
            String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
            getModel().setValue(keyTimeStartDate, null);
            getModel().setValue(keyTimeEndDate, null);
            getModel().setValue(KEY_DATEEDIT_TIME, null);
        }
    }

    /**
     * 清除预测维度过滤条件
     */
    private void clearPredimentTypeFilterData() {
        // Iterates over every label id ever created on this page, not only the current scheme's.
        // For each one it drops the cached list data and selection and sends an empty value to the
        // client field.
        IClientViewProxy clientViewProxy=getView().getService(IClientViewProxy.class);
        List<String> allLabelIdList = getCache().getAsList(KEY_PREDIMENTTYPE_ALL_LABEL_ID, String.class);
        for(String key:allLabelIdList){
            getCache().remove("ListData_"+key);
            getCache().remove("SelectedList_"+key);
            clientViewProxy.setFieldProperty(KEY_MULBD_PREFIX+"_"+key,"v",new Object[0]);
        }
    }
    /**
     * 创建业务维度的过滤条件
     * @param filterItemValuesDTOList 过滤条件列表
     * @param labelId 标签ID
     */
    private void buildFilterItemValuesDTOList(List<FilterItemValuesDTO> filterItemValuesDTOList,String labelId){
        // Reads the selections of the dynamic control for the label. For example, label "L1" with
        // selections A and B gives values "A,B", and with no selection it gives "-1".
        String fieldKey=KEY_MULBD_PREFIX+"_"+labelId;
        IdsFilterItemEdit edit=getControl(fieldKey);
        List<String> numberList=edit.getSelectedNumberList();
        FilterItemValuesDTO filterItem=new FilterItemValuesDTO();
        filterItem.setLabelId(labelId);
        String values="-1";
        if(numberList!=null && !numberList.isEmpty()){
            values=String.join(",",numberList);
        }
        filterItem.setValues(values);
        filterItemValuesDTOList.add(filterItem);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A scheme change runs in a set order: date visibility, reset, then rebuilding the labels
        // and filters for the new model, then a full reload with isInit true, so the new query
        // also becomes the default.
        String name=e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if(StringUtils.equalsIgnoreCase(name, KEY_COMBO_MOD_SCHEME_SELECT)){
            //预测方案选择
            String fmodeltypeid=changeData[0].getNewValue()!=null?changeData[0].getNewValue().toString():"";
            //根据模型是否为按周滚动，控制日期
            setDateFilterVisible(fmodeltypeid);
            //重置查询条件
            resetQueryCondition();
            //读取模型类型信息，获取相关信息
            showCurrentModSelectAndFilterItem(fmodeltypeid);
            refreshBillList(true, null);
        }else if(StringUtils.equalsIgnoreCase(name,KEY_COMBO_FPREVALUETYPE)){
            //预测值类型
            String fprevaluetype=changeData[0].getNewValue()!=null?changeData[0].getNewValue().toString():"";
            // A value type change only updates ctx. The next refresh or reload carries it into the
            // query.
            ctx.setCurPreValueType(fprevaluetype);
        }
    }

    /**
     * 根据业务维度，设置日控件可见，
     * @param fmodeltypeid
     */
    private void setDateFilterVisible(String fmodeltypeid){
        // Model ids in the rolling-week list show a single date field, and all other models show
        // the date range. loadChartData reads whichever field matches.
        if(AppConstants.rollWeekModeltypeIdList.contains(fmodeltypeid)){
            getView().setVisible(Boolean.TRUE, KEY_DATEEDIT_TIME);
            getView().setVisible(Boolean.FALSE, KEY_DATARANGEEDIT_TIME);
        }else{
            getView().setVisible(Boolean.FALSE, KEY_DATEEDIT_TIME);
            getView().setVisible(Boolean.TRUE, KEY_DATARANGEEDIT_TIME);
        }
    }
    /**
     * 获取模型方案分类信息
     *
     * @param modelTypeId
     */
    private void showCurrentModSelectAndFilterItem(String modelTypeId) {

        // 从缓存中读取模型类型的信息
        String s = getCache().get(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP + modelTypeId);
        // Scheme details come from the JSON cached by loadOnlineModelTypeList. If it is missing,
        // the labels and the filter controls are left unchanged.
        if (StringUtils.isEmpty(s)) {
            return;
        }
        JSONObject modSchemeSelectJo = JSON.parseObject(s);
        if (modSchemeSelectJo != null) {
            String orgDimName = modSchemeSelectJo.getString("fpredimentypeOrgFname");
            String productDimName = modSchemeSelectJo.getString("fpredimentypeProductFname");
            String predictPeriodName = modSchemeSelectJo.getString("fpretimetypeFname");
            String predictLengthName=modSchemeSelectJo.getString("ftn");
            String predictValueName=modSchemeSelectJo.getString("fprevaluetypeFname");
            setLabelText(KEY_LABEL_ORG_DIM, orgDimName);
            setLabelText(KEY_LABEL_PRODUCT_DIM, productDimName);
            setLabelText(KEY_LABEL_PREDICT_PERIOD, predictPeriodName);
            setLabelText(KEY_LABEL_PREDICT_LENGTH, predictLengthName);
            setLabelText(KEY_LABEL_PREDICT_VALUE, predictValueName);
            // Only after the header labels are filled does it fetch that model's filter items,
            // which rebuilds the dimension controls and the value type combo.
            loadAnaResultsFilterItem(modelTypeId);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * 加载已上线的模型方案列表
     * @param rc request 上下文.
     */
    private void loadOnlineModelTypeList(RequestContext rc){
        // Fetches the online schemes for the current sub-service. An empty or null answer leaves
        // the combo without items and skips everything below.
        JSONArray dataJa= anaResultService().getOnlineSchemeList(rc.getOrgId(),ctx.getSubServiceId());
        if(dataJa==null || dataJa.isEmpty()){
            return;
        }
        ComboEdit comboEdit=getControl(KEY_COMBO_MOD_SCHEME_SELECT);
        int len=dataJa.size();
        List<ComboItem> data=new ArrayList<>(len);
        Map<String, String> modSchemeSelectMap = new HashMap<>(len);
        for(int i=0;i<len;i++){
            JSONObject jo=dataJa.getJSONObject(i);
            String modelTypeId=jo.getString("fmodeltypeid");
            // The first scheme becomes current only when no model id is set yet. A query passed in
            // when the page opened keeps its own model.
            if(StringUtils.isEmpty(ctx.getCurModelTypeId())){
                ctx.setCurModelTypeId(modelTypeId);
            }
            // Each scheme's full JSON is cached under the prefix plus its model id. All entries
            // are written to the page cache in one put after the loop.
            modSchemeSelectMap.put(KEY_CACHE_PREF_MOD_SCHEME_SELECT_MAP+modelTypeId, jo.toJSONString());
            LocaleString comboItemText = new LocaleString(jo.getString("fmodeltypeidFname"));
            ComboItem comboItem=new ComboItem(comboItemText,modelTypeId);
            data.add(comboItem);
        }
        comboEdit.setComboItems(data);
        getCache().put(modSchemeSelectMap);
        //根据默认方案，控制日和日期范围可见
        setDateFilterVisible(ctx.getCurModelTypeId());
        //默认显示第一个模型方案
        showCurrentModSelectAndFilterItem(ctx.getCurModelTypeId());
    }

    /**
     * 加载预测维度过滤条件
     *
     * @param fmodeltypeid 模型类型ID
     */
    private void loadAnaResultsFilterItem(String fmodeltypeid) {
        // Records the model as current before the remote call, so even a null answer leaves ctx
        // pointing at this model.
        ctx.setCurModelTypeId(fmodeltypeid);
        RequestContext rc = RequestContext.get();
        JSONObject dataJo= anaResultService().getFilterItem(rc.getOrgId(), ctx.getSubServiceId(), fmodeltypeid, true);
        if(dataJo==null){
            return;
        }
        JSONArray predimenttypeArray=dataJo.getJSONArray("predimenttypeArray");
        JSONArray fprevaluetypeArray=dataJo.getJSONArray("fprevaluetypeArray");
        //初始化业务维度过滤条件
        initPreDimentType(predimenttypeArray);
        //初始化预测值类型
        initPreValueTypeCombo(fprevaluetypeArray);
    }

    /**
     * 初始化业务维度过滤条件
     *
     * @param predimentTypeArray 业务维度过滤条件Json数组
     */
    private void initPreDimentType( JSONArray predimentTypeArray) {
        // The cached all-label list only grows across scheme changes. Its controls (panel, label
        // and field for each id) are deleted up front, and the new scheme's controls are inserted
        // at indices 0, 1, 2 and so on in response order.
        List<String> filterLabelIdList=new ArrayList<>();
        List<String> allLabelIdList = getCache().getAsList(KEY_PREDIMENTTYPE_ALL_LABEL_ID, String.class);
        List<String> dimLabelIdList=new ArrayList<>(5);//业务维度
        Container panel = getControl("flexpanelap3");
        // For example, label "L1" expands to "predimenttype_L1_panel", "predimenttype_L1_label"
        // and "predimenttype_L1".
        String[] deleteControls = allLabelIdList.stream().flatMap(s -> {
            String key = KEY_MULBD_PREFIX + "_" + s;
            return Stream.of(key + "_panel", key + "_label", key);
        }).toArray(String[]::new);
        // 提前删除控件，便于下面插入过程中锁定位置
        panel.deleteControls(deleteControls);
        if(predimentTypeArray != null && !predimentTypeArray.isEmpty()){
            int index=0;
            int len=predimentTypeArray.size();
            for(int i=0;i<len;i++){
                JSONObject jo=predimentTypeArray.getJSONObject(i);
                String labelId=jo.getString("labelId");
                String type=jo.getString("type");
                String fieldKey=KEY_MULBD_PREFIX+"_"+labelId;
                String showText=jo.getString("labelName");
                //设置控件
                getCache().put(KEY_PREDIMENTTYPE_LABEL_NAME+labelId,showText);
                filterLabelIdList.add(labelId);
                if(!allLabelIdList.contains(labelId)){
                    allLabelIdList.add(labelId);
                }
                // Only labels whose type equals the DIM enum id are recorded as business
                // dimensions. The hyperlink handler copies row values only into these.
                if(!dimLabelIdList.contains(labelId) && StringUtils.equalsIgnoreCase(type,FilterItemTypeEnum.DIM.getId())){
                    dimLabelIdList.add(labelId);
                }
                // 创建控件组合元数据
                Map<String, Object> control = ControlTools.createMulBaseDataControl(fieldKey,showText);
                panel.insertControls(index, Collections.singletonList(control));
                index++;
            }
        }
        getCache().put(KEY_PREDIMENTTYPE_DIM_LABEL_ID, dimLabelIdList);
        getCache().put(KEY_PREDIMENTTYPE_ALL_LABEL_ID, allLabelIdList);
        // The current scheme's label ids, in response order, drive the order of filter items in
        // loadChartData. The last label therefore becomes the last filter item.
        ctx.setPreDimentTypeFilterLabelIdList(filterLabelIdList);
    }

    /**
     * 初始化预测值类型下拉框
     * @param fprevaluetypeArray 预测值类型Json数组
     */
    private void initPreValueTypeCombo( JSONArray fprevaluetypeArray) {
        // Only the first entry's "value" array supplies the combo items. A null or empty array
        // leaves the combo as it was.
        if(fprevaluetypeArray == null || fprevaluetypeArray.isEmpty()){
            return;
        }
        JSONObject jo=fprevaluetypeArray.getJSONObject(0);
        JSONArray valueJa=jo.getJSONArray("value");
        if(valueJa == null || valueJa.isEmpty()){
            return;
        }
        //获取控件
        ComboEdit comboEdit=getControl(KEY_COMBO_FPREVALUETYPE);
        List<ComboItem> data=new ArrayList<>(valueJa.size());
        for(int i=0;i<valueJa.size();i++){
            JSONObject valueJo=valueJa.getJSONObject(i);
            String id=valueJo.getString("id");
            String name=valueJo.getString("name");
            // The first item's id becomes the current value type only when none is set, so a value
            // type passed in when the page opened is kept.
            if(i==0 && StringUtils.isEmpty(ctx.getCurPreValueType())){
                ctx.setCurPreValueType(id);
            }
            ComboItem comboItem=new ComboItem(new LocaleString(name),id);
            data.add(comboItem);
        }
        comboEdit.setComboItems(data);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //一开始加载时按缓存状态展开或折叠过滤条件
        expandOrFoldFilterPanel(false, false);
        //默认查询最近一期的明细数据
        FormShowParameter formShowParameter=getView().getFormShowParameter();
        // When a serialized query is passed in (for example by a hyperlink on another page), its
        // model, value type and dates seed ctx and the date fields before the schemes load.
        String filterItemQueryStr=(String)formShowParameter.getCustomParam(KEY_FILTER_ITEM_QUERY);
        FilterItemQuery filterItemQuery=null;
        if(StringUtils.isNotEmpty(filterItemQueryStr)){
            filterItemQuery=JSON.toJavaObject(JSON.parseObject(filterItemQueryStr), FilterItemQuery.class);
            ctx.setCurFilterItemQuery(filterItemQuery);
            ctx.setCurModelTypeId(filterItemQuery.getFmodeltypeid());
            ctx.setCurPreValueType(filterItemQuery.getPrevaluetypeDTO().getId());

            DateRangeEdit timeDateRangeEdit=(DateRangeEdit)this.getView().getControl(KEY_DATARANGEEDIT_TIME);
            String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
            String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
            // Dates are parsed with the pattern yyyy-MM-dd. For rolling-week models, the start
            // date also fills the single date field.
            getModel().setValue(keyTimeStartDate,DateUtils.parseDate(filterItemQuery.getStartTime(), "yyyy-MM-dd"));
            getModel().setValue(keyTimeEndDate, DateUtils.parseDate(filterItemQuery.getEndTime(), "yyyy-MM-dd"));
            if(AppConstants.rollWeekModeltypeIdList.contains(filterItemQuery.getFmodeltypeid())){
                getModel().setValue(KEY_DATEEDIT_TIME, DateUtils.parseDate(filterItemQuery.getStartTime(), "yyyy-MM-dd"));
            }
        }

        RequestContext rc = RequestContext.get();
        // 获取销售预测应用的子服务ID
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(),rc.getTenantId(),rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        // The sub-service id is resolved from the org, the tenant and the sales forecast app id.
        // Scheme loading, filter loading and the dynamic edits all depend on it, so it must be set
        // first.
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        ctx.setSubServiceId(subServiceId);
        //获取已上线模型方案列表，为实现界面的下拉列表
        loadOnlineModelTypeList(rc);
        //首次加载明细数据
        loadChartData(true, filterItemQuery);

        //下拉设置值，一定要放到初始化下方，否则不会显示
        getModel().setValue(KEY_COMBO_MOD_SCHEME_SELECT, ctx.getCurModelTypeId());
        getModel().setValue(KEY_COMBO_FPREVALUETYPE,ctx.getCurPreValueType());

    }

    /**
     * 组装查询条件，并从远程接口加载明细数据
     */
    private void loadChartData(boolean isInit,FilterItemQuery filterItemQuery){
        // A null query starts empty. Every field set below overwrites whatever the passed query
        // held, except its filter item list, which is read on init.
        if(filterItemQuery==null){
            filterItemQuery=new FilterItemQuery();
        }
        //日期时间
        DateRangeEdit timeDateRangeEdit=(DateRangeEdit)this.getView().getControl(KEY_DATARANGEEDIT_TIME);
        String keyTimeStartDate = timeDateRangeEdit.getStartDateFieldKey();
        String keyTimeEndDate = timeDateRangeEdit.getEndDateFieldKey();
        Date timeStartDate=(Date)getModel().getValue(keyTimeStartDate);
        Date timeEndDate=(Date)getModel().getValue(keyTimeEndDate);

        //按滚动周
        if(AppConstants.rollWeekModeltypeIdList.contains(filterItemQuery.getFmodeltypeid())){
            timeStartDate=(Date)getModel().getValue(KEY_DATEEDIT_TIME);
            timeEndDate=(Date)getModel().getValue(KEY_DATEEDIT_TIME);
        }


        // Dates are formatted as yyyy-MM-dd strings. A missing date clears that bound rather than
        // keeping an older value.
        if(timeStartDate!=null){
            filterItemQuery.setStartTime(DateFormatUtils.format(timeStartDate,"yyyy-MM-dd"));
        }else{
            filterItemQuery.setStartTime(null);
        }
        if(timeEndDate!=null){
            filterItemQuery.setEndTime(DateFormatUtils.format(timeEndDate,"yyyy-MM-dd"));
        }else{
            filterItemQuery.setEndTime(null);
        }
        filterItemQuery.setFmodeltypeid(ctx.getCurModelTypeId());
        filterItemQuery.setSubServiceId(ctx.getSubServiceId());
        filterItemQuery.setCurrent(1L);
        FilterItemDTO prevaluetypeDTO=new FilterItemDTO();
        prevaluetypeDTO.setId(ctx.getCurPreValueType());
        // The value type name is looked up by id in a constant map. An id that is not in the map
        // gives a null name.
        prevaluetypeDTO.setName(AppConstants.prevaluetypeFilterKvMap.get(ctx.getCurPreValueType()));
        filterItemQuery.setPrevaluetypeDTO(prevaluetypeDTO);
        List<FilterItemValuesDTO> filterItemValuesDTOList=new ArrayList<>();

        //如果是第一次暂时隐藏过滤条件，需要将上次的过滤条件重新显示
        if(isInit && filterItemQuery.getFilterItemValuesDTOList()!=null){
            Map<String, FilterItemValuesDTO> filterItemValuesDTOMap = filterItemQuery.getFilterItemValuesDTOList().stream().collect(Collectors.toMap(FilterItemValuesDTO::getLabelId, filterItemValuesDTO -> filterItemValuesDTO));
            Iterator<Map.Entry<String, FilterItemValuesDTO>> iterator = filterItemValuesDTOMap.entrySet().iterator();
            while(iterator.hasNext()){
                String labelId=iterator.next().getKey();
                String values=filterItemValuesDTOMap.get(labelId).getValues();
                String fieldKey=KEY_MULBD_PREFIX+"_"+labelId;
                IdsFilterItemEdit edit=getControl(fieldKey);
                //设置控件默认值
                edit.setItemByNumber(values,0);
            }
        }

        //业务维度过滤条件
        for(String lableId:ctx.getPreDimentTypeFilterLabelIdList()){
            buildFilterItemValuesDTOList(filterItemValuesDTOList,lableId);
        }
        filterItemQuery.setFilterItemValuesDTOList(filterItemValuesDTOList);
        // The constant array is copied into a mutable list so that "fmaterial_tag" can be appended
        // when new product forecasting is enabled.
        List<String> queryFieldList = new ArrayList<>(Arrays.asList(QUERY_FIELD_LIST));
        if (enableNewProductForecast()){
            queryFieldList.add("fmaterial_tag");
        }
        filterItemQuery.setQueryFieldList(queryFieldList);
        // Every load gets a new request id. The export, the job parameters and the download URL
        // all use the id of the query current at export time.
        filterItemQuery.setRequestId(UUID.randomUUID().toString());
        ctx.setCurFilterItemQuery(filterItemQuery);
        if(isInit){
            ctx.setDefaultFilterItemQuery(filterItemQuery);
        }

        FilterItemQuery finalFilterItemQuery = filterItemQuery;
        // Fetches the result synchronously and stores it in ctx, where createListColumns,
        // setCellStyle and the data provider read it.
        loadAnaLastDetailFromRemote(finalFilterItemQuery);
    }

    /**
     * 刷新明细清单
     *
     * @param : isInit 是否是初始化加载
     */
    private void refreshBillList(boolean isInit,FilterItemQuery filterItemQuery){
        // Data is fetched before the list refresh, so the columns and the provider see the new
        // result. Paging returns to page 1 and the selection is cleared.
        loadChartData(isInit, filterItemQuery);
        //刷新表单
        BillList billList=getControl(KEY_BILL_LIST_AP_PREDICT_DETAIL);
        billList.setPageIndex(1);//设置第一页
        billList.clearSelection();
        billList.refresh();//触发createListDataProviderEvent事件
    }

    /**
     * 从远程加载最近一期的明细数据
     * @param filterItemQuery
     *
     */
    private void loadAnaLastDetailFromRemote(FilterItemQuery filterItemQuery){
        // 去远程加载数据
        RequestContext rc = RequestContext.get();
        // The needRecord flag is set false on the query before every fetch.
        filterItemQuery.setNeedRecord(false);
        BaseResult baseResult=anaResultService().getLastDetailList(rc.getOrgId(),  filterItemQuery);
        // A null result, a non-success error code or missing data is replaced by a fail result.
        // Columns then fall back to the sequence column alone, no styles are applied, and the
        // update-time tip is not touched.
        if(baseResult==null|| !Objects.equals(baseResult.getErrcode(),BaseResult.SUCCESS)||baseResult.getData()==null){
            ctx.setCurLastDetailBaseResult(BaseResult.fail("",""));
        }else{
            JSONObject dataJo=baseResult.getDataAsJSONObject();
            JSONObject resultJo= dataJo.getJSONObject("result");
            // 获取最后更新时间
            String flastUpdateTime=resultJo.getString("flastUpdateTime");
            // The last update time from the result becomes a tip on the time label.
            this.setLastUpdateTimeTips(flastUpdateTime);
            ctx.setCurLastDetailBaseResult(baseResult);
        }
    }
    /**
     * 设置控件样式
     */
    private void setCellStyle() {
        // Builds one style per field of every record on the page. The row is offset by the page
        // start; for example, page 3 with 20 rows per page puts record 4 on row 44.
        BillList billList = getControl(KEY_BILL_LIST_AP_PREDICT_DETAIL);
        List<CellStyle> cslist = new ArrayList<>();
        BaseResult baseResult = ctx.getCurLastDetailBaseResult();
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            //fields
            JSONArray fieldsJa = CommonUtil.emptyIfNull(dataJo.getJSONArray("fields"));
            //result
            JSONObject resultJo = dataJo.getJSONObject("result");
            // 获取记录
            JSONArray recordsJa = CommonUtil.emptyIfNull(resultJo.getJSONArray("records"));
            //当前页
            int current = ctx.getPageIndex();
            //页大小
            int pageSize = ctx.getPageSize();
            //起始行索引
            int startRowIndex = (current - 1) * pageSize;
            for (int i = 0; i < recordsJa.size(); i++) {
                JSONObject recordJo = recordsJa.getJSONObject(i);
                int fisOutlier = recordJo.getIntValue("fisOutlier");
                int fisLastPeriod = recordJo.getIntValue("fisLastPeriod");

                for (Object fieldO : fieldsJa) {
                    JSONObject fieldJo = (JSONObject) fieldO;
                    String fieldKey = fieldJo.getString("id").toLowerCase();
                    CellStyle cs = new CellStyle();
                    cs.setFieldKey(fieldKey);
                    // In latest-period outlier rows, the offset percent cell gets a background
                    // colour and the other cells get a fore colour. Other rows get styles with
                    // only field key and row set.
                    if (fisOutlier == 1 && fisLastPeriod == 1) {
                        if (KEY_FIELD_OFFSET_PERCENT.equalsIgnoreCase(fieldKey)) {
                            cs.setBackColor("#FFF1D4");
                        } else {
                            cs.setForeColor("#333333");
                        }
                    }
                    cs.setRow(startRowIndex + i);
                    cslist.add(cs);
                }
            }
        }
        billList.setCellStyle(cslist);
    }
    /**
     * 清单控件事件
     *
     * @param args
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        //设置清单控件
        List<IListColumn> columns = args.getListColumns();
        // Keeps only the first platform column, the sequence column, and rebuilds all others from
        // the result's "fields". A failed result leaves just that one column.
        IListColumn seqListColumn = columns.get(0);
        columns.clear();
        columns.add(seqListColumn);
        BaseResult baseResult=ctx.getCurLastDetailBaseResult();
        if(baseResult==null|| !Objects.equals(baseResult.getErrcode(),BaseResult.SUCCESS)||baseResult.getData()==null){
            return;
        }
        JSONObject dataJo=baseResult.getDataAsJSONObject();
        //fields
        JSONArray fieldsJa=CommonUtil.emptyIfNull(dataJo.getJSONArray("fields"));
        List<String> summaryFieldList = Arrays.asList(AppConstants.PREDICT_DETAIL_SUMMARY_FIELD_ARR);
        //col 编码
        List<String> fieldList=new ArrayList<>(10);
        for(int i=0;i<fieldsJa.size();i++){
            JSONObject fieldsJo=fieldsJa.getJSONObject(i);
            String s = fieldsJo.getString("id");
            // Column keys are lowercased ids, and a null id becomes an empty key. The summary
            // check below compares the original id, not the lowercased one.
            String id=s!=null?s.toLowerCase():"";
            fieldList.add(id);
            boolean allowOrder=fieldsJo.getBooleanValue("allowOrder");
            boolean allowFilter=fieldsJo.getBooleanValue("allowFilter");
            boolean isHyperlink=false;
            // These two columns are the ones the hyperlink handler reacts to, so the two key sets
            // must stay in step.
            if(KEY_FIELD_FMATERIAL_NUMBER.equalsIgnoreCase(id)||KEY_FIELD_OFFSET_PERCENT.equalsIgnoreCase(id)){
                isHyperlink=true;
            }
            // Listed summary fields become decimal columns with a summary and visible zeros. All
            // others are plain columns. The sequence number is the field index plus 1, placed
            // after the sequence column.
            if(summaryFieldList.contains(s)){
                DecimalListColumn listColumn = createDecimalListColumn(id, fieldsJo.getString("name"), i+1,allowOrder,allowFilter,isHyperlink);
                listColumn.setParentViewKey(KEY_LISTGRIDVIEW_PREDICT_DETAIL);
                columns.add(listColumn);
            }else{
                ListColumn listColumn = createListColumn(id, fieldsJo.getString("name"), i+1,allowOrder,allowFilter,isHyperlink);
                listColumn.setParentViewKey(KEY_LISTGRIDVIEW_PREDICT_DETAIL);
                columns.add(listColumn);
            }
        }
        // The lowercased field keys, in response order, are stored in ctx for later use.
        ctx.setPredictDetailFieldList(fieldList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    /**
     * 创建清单列
     *
     * @param key
     * @param caption
     * @param colIndex
     * @param allowOrder
     * @param allowFilter
     * @return
     */
    private ListColumn createListColumn(String key, String caption, int colIndex, boolean allowOrder, boolean allowFilter,boolean isHyperlink) {
        ListColumn col = new ListColumn();
        setListColumnProperties(key, caption, colIndex, allowOrder, allowFilter, col,isHyperlink);
        return col;
    }


    private DecimalListColumn createDecimalListColumn(String key, String caption, int colIndex, boolean allowOrder, boolean allowFilter,boolean isHyperlink) {
        DecimalListColumn col = new DecimalListColumn();
        // Summary type 1 and showing zeros are set before the properties shared with plain
        // columns.
        col.setSummary(1);
        col.setZeroShow(true);
        setListColumnProperties(key, caption, colIndex, allowOrder, allowFilter, col, isHyperlink);
        return col;
    }
    private void setListColumnProperties(String key, String caption, int colIndex, boolean allowOrder, boolean allowFilter, ListColumn col,boolean isHyperlink) {
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        // Every column gets the same 8% width. Ordering and filtering follow the field's flags,
        // and blank values can still be ordered and filtered.
        col.setWidth(new LocaleString("8%"));
        col.setBlankFieldCanOrderAndFilter(true);
        col.setColumnOrder(allowOrder);
        col.setColumnFilter(allowFilter);
        col.setHyperlink(isHyperlink);
    }


    /**
     * 关闭页面
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Cancelling the confirm with the un-online key closes the page. For the export key, only
        // Yes proceeds, and it reads the record count again from the context cache.
        if (StringUtils.equals(KEY_BTN_UN_ONLINE_OK, callBackId)) {
            if (e.getResult() == MessageBoxResult.Cancel) {
                getView().close();
            }
        }else  if(StringUtils.equalsIgnoreCase(callBackId,KEY_BTN_EXPORT)){

            if (e.getResult() == MessageBoxResult.Yes) {
                long total=Long.parseLong(ctx.getCache().get("total"));
                triggerExport(total);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Before the page opens, it checks whether the sales forecast app is online for the
        // tenant. A missing tenant counts as offline.
        super.preOpenForm(e);
        RequestContext rc = RequestContext.get();
        // 根据销售预测应用获取上线状态
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        if (!isOnline) {
            // An offline app cancels the opening. When the source is a FormShowParameter,
            // "is_online_" plus the form id is set to "false" in the parent page's cache and
            // saved.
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

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys that the platform could not resolve are handled, so existing controls are
        // never replaced.
        if(e.getControl()!=null){
            return;
        }
        String key = e.getKey();
        String[] keySplit = key.split("_");
        // A key such as "predimenttype_L1" splits on underscores; the first segment must equal the
        // prefix, and the second is taken as the label id.
        if (keySplit.length > 1 && KEY_MULBD_PREFIX.equals(keySplit[0])) {
            String labelId = keySplit[1];
            IdsFilterItemEdit edit = new IdsFilterItemEdit();
            edit.setKey(key);
            edit.setView(getView());
            LabelItem item = new LabelItem();
            item.setId(labelId);
            // The literal prefix here is the same as KEY_PREDIMENTTYPE_LABEL_NAME, so the name is
            // the one cached by initPreDimentType.
            item.setName(getCache().get("predimenttype_label_name_" + labelId));
            edit.setLabel(item);
            edit.setSubServiceId(ctx.getSubServiceId());
            edit.setModelTypeId(ctx.getCurModelTypeId());
            // Multi-select is turned off only for the label id cached under the last-label key,
            // and it is on for every other label.
            edit.setMultiSelect(!Objects.equals(labelId, getCache().get(KEY_PREDIMENTTYPE_LAST_LABEL_ID)));
            edit.setBizType(FilterItemBizTypeEnum.MODEL_ANA.getId());
            List<String> labelIdList = new ArrayList<>();
            List<String> allLabelIdList=new ArrayList<>();
            FilterItemQuery curFilterItemQuery=ctx.getCurFilterItemQuery();
            if(curFilterItemQuery!=null){
                List<FilterItemValuesDTO> filterItemValuesDTOList=curFilterItemQuery.getFilterItemValuesDTOList();
                // Previous labels are every filter item except the last, and all labels include
                // the last. Both lists stay empty when there is no current query yet.
                for(int i=0;i<filterItemValuesDTOList.size();i++){
                    FilterItemValuesDTO filterItemValuesDTO=filterItemValuesDTOList.get(i);
                    allLabelIdList.add(filterItemValuesDTO.getLabelId());
                    if(i!=filterItemValuesDTOList.size()-1){
                        labelIdList.add(filterItemValuesDTO.getLabelId());
                    }
                }
            }
            edit.setPrevLabelId(labelIdList);
            edit.setAllLabelId(allLabelIdList);
            edit.setPageCache(getCache());
            e.setControl(edit);
        }
    }

    /**
     * 设置最后更新时间说明
     */
    private void setLastUpdateTimeTips(String lastUpdateTime) {
        // Builds a text tip with the fixed "数据更新时间" title and the update time as content, and adds
        // it to the update-time label after each successful fetch.
        Label ftimeLabel = (Label) getControl(KEY_LABEL_LASTUPDATETIME);
        Tips tips = new Tips();
        tips.setShowIcon(true);
        tips.setType("text");
        tips.setIconClassName("kdfont kdfont-Toast-tishi");
        tips.setTitle(new LocaleString("数据更新时间"));
        tips.setContent(new LocaleString(lastUpdateTime));
        ftimeLabel.addTips(tips);
    }
}
