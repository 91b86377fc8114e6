/*
 * List plugin for new-product prediction scheme records. Each time the list data provider is
 * created it polls the prediction service for schemes still marked processing and saves their new
 * status and result before rows are fetched. Clicking a record number opens its result form in a
 * new tab. The multi-scheme comparison operation checks the selected rows (at most five, one
 * product key, all successful) and then opens the comparison form with their ids. Filter defaults
 * are set when the filter panel initializes.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.enumtype.PredictStatusEnum;
import kd.ai.ids.core.query.data.NewProductBatchGetPredictDataQuery;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.plugin.form.BaseListPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 新品预测方案记录列表界面插件
 */
public class NewProductPredictBillListPlugin extends BaseListPlugin {
    private final static Log log = LogFactory.getLog(NewProductPredictBillListPlugin.class);
    /**
     * Compared case-insensitively with the Donothing operate key in afterDoOperation to pick the
     * comparison branch.
     */
    private final static String KEY_BTN_MULTI_SCHEME_COMPARISON = "multischemecomparison";
    private final static String KEY_BTN_REFRESH = "refresh";
    /**
     * Toolbar whose item clicks are registered in registerListener.
     */
    private static final String KEY_TOOLBARAP = "toolbarap";

    /**
     * Reads the page cache, so it returns only what setSubServiceId last stored; calling it first
     * yields whatever the cache holds, possibly nothing.
     */
    private String getSubServiceId() {
        return this.getCache().get("subServiceId");
    }

    /**
     * Resolves the tenant from the request's org, tenant and account ids, then the sales-forecast
     * app id, then the sub-service id, and caches it under the key getSubServiceId reads.
     */
    private void setSubServiceId() {
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        this.getCache().put("subServiceId", subServiceId);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //增加自定义事件监听
        this.addItemClickListeners(KEY_TOOLBARAP);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Runs before the provider is built, so rows fetched afterwards already show refreshed
        // statuses.
        updatePredictDataStatus();
    }

    /**
     * 更新预测方案的预测状态
     */
    private void updatePredictDataStatus() {
        RequestContext rc = RequestContext.get();
        //1.1获取所有预测中状态的方案记录
        QFilter qFilter = new QFilter("predictstatus", "=", PredictStatusEnum.PROCESSING.getKey());
        // Loads only the fields this update reads or writes; these same objects are saved back
        // below.
        DynamicObject[] schemeDoArr =
                BusinessDataServiceHelper.load(
                        "ids_ns_predict_scheme",
                        "id,predictstatus,requestid,predictdata,predictdata_tag",
                        qFilter.toArray()
                );
        // Skips the tenant lookup and remote call when no scheme is processing.
        if (schemeDoArr == null || schemeDoArr.length <= 0) {
            return;
        }
        log.info("待更新状态预测记录共%s条", schemeDoArr.length);
        // Must run before getSubServiceId below, which reads the value cached here.
        setSubServiceId();
        //1.2获取预测请求id，用于获取预测结果数据
        List<String> requestIdList = new ArrayList<>();
        for (DynamicObject schemeDo : schemeDoArr) {
            String requestId = schemeDo.getString("requestid");
            // Schemes with an empty request id are not sent to the service, so no result comes
            // back for them.
            if (StringUtils.isNotEmpty(requestId)) {
                requestIdList.add(requestId);
            }
        }
        //1.3获取预测结果数据
        String subServiceId = getSubServiceId();
        NewProductBatchGetPredictDataQuery query = new NewProductBatchGetPredictDataQuery();
        query.setNeedData(true);
        query.setRequestIdList(requestIdList);
        query.setSubServiceId(subServiceId);
        // needData is true so each returned item carries its prediction data as well as its
        // status.
        JSONObject batchPredictDataJo = newProductService().batchGetPredictData(rc.getOrgId(), subServiceId, query);
        JSONArray listJa = batchPredictDataJo.getJSONArray("list");
        //储存预测请求id与预测结果数据的映射关系，便于一一对应
        Map<String, JSONObject> requestIdPredictDataJoMap = new HashMap<>();
        // When the list is missing or empty nothing is changed or saved; the schemes stay
        // processing and are polled again on the next list load.
        if (listJa != null && listJa.size() > 0) {
            //1.4假如获取到了预测结果数据，则更新预测状态和预测结果
            for (Object o : listJa) {
                JSONObject predictDataJo = (JSONObject) o;
                String requestId = predictDataJo.getString("requestId");
                // Indexes results by request id; if two items share an id, the later one wins.
                requestIdPredictDataJoMap.put(requestId, predictDataJo);
            }
            for (DynamicObject schemeDo : schemeDoArr) {
                String requestId = schemeDo.getString("requestid");
                // Default for schemes absent from a non-empty response: with three processing
                // schemes and two returned items, the third is set to FAIL.
                String predictStatus = PredictStatusEnum.FAIL.getKey();
                JSONObject itemJo = requestIdPredictDataJoMap.get(requestId);
                if (itemJo != null) {
                    //如果可以获取到预测结果，根据预测结果更新状态，如果预测成功，更新进预测结果字段(预测引擎返回)
                    predictStatus = itemJo.getString("predictStatus");
                    // Case-insensitive match, so a differently cased success key still counts as
                    // success.
                    if (StringUtils.equalsIgnoreCase(predictStatus, PredictStatusEnum.SUCCESS.getKey())) {
                        //成功，将预测结果储存到预测结果字段
                        String predicatDataStr = ResManager.loadKDString("预测结果数据", "NewProductPredictBillListPlugin_1", "ai-ids-plugin");
                        JSONObject predictData = itemJo.getJSONObject("predictData");
                        // predictdata receives a localized label text, while the JSON result
                        // itself goes into predictdata_tag.
                        schemeDo.set("predictdata", predicatDataStr);
                        schemeDo.set("predictdata_tag", predictData);
                    }
                }
                //更新状态
                schemeDo.set("predictstatus", predictStatus);
            }
            //保存以上更新
            Object[] saveSchemeDoArr = SaveServiceHelper.save(schemeDoArr);
            log.info("成功更新状态预测记录共%s条", saveSchemeDoArr != null ? saveSchemeDoArr.length : 0);
        }
    }

    /**
     * 编号链接监听，跳转预测结果表单
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the number column of a bill-list link is handled; setCancel stops the default link
        // handling for it.
        if ("number".equals(args.getFieldName()) && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            // Reloads the scheme by primary key to put its name in the tab caption; the same key
            // is passed to the result form as "id".
            DynamicObject predictSchemeDo = BusinessDataServiceHelper.loadSingle(pkId, "ids_ns_predict_scheme");
            String name = predictSchemeDo.getString("name");
            String caption = ResManager.loadKDString("新品实时预测结果-%s", "NewProductPredictBillListPlugin_0", "ai-ids-plugin");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ids_ns_predict_result");
            fsp.setCaption(String.format(caption, name));
            fsp.setCustomParam("id", pkId);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(fsp);
        }

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        RequestContext.get();
    }

    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations are handled; others pass through after the base handling.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();

            // 如果选择数据为空，或者选择行数为0，则提示
            if (listSelectedData == null || listSelectedData.size() == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要操作的数据",
                                "Common_Select_Operation_Data", "ai-ids-plugin"));
                return;
            }
            Object[] pkArray = listSelectedData.getPrimaryKeyValues();
            // The new object is used only for its type, which load needs to fetch the selected
            // rows by primary key.
            DynamicObject newDynamicObject =
                    BusinessDataServiceHelper.newDynamicObject("ids_ns_predict_scheme");
            DynamicObject[] selectedDynamicObjectArray = BusinessDataServiceHelper.load(pkArray,
                    newDynamicObject.getDynamicObjectType());

            if (StringUtils.equalsIgnoreCase(KEY_BTN_MULTI_SCHEME_COMPARISON, operateKey)) {
                //多方案对比分析
                //1.每次选择的数量不超过五条
                int selectedDataSize = listSelectedData.size();
                // Example: six selected rows show the tip with count 6 and open nothing.
                if (selectedDataSize > 5) {
                    this.getView().showTipNotification(
                            String.format("一次最多支持5个方案进行对比，当前选中数量：%s。", selectedDataSize));
                    return;
                }

                List<String> nsCodeList = new ArrayList<>();
                //2.只有同一个新品的预测记录才能进行对比
                //3.仅允许对预测成功的方案进行对比
                for (DynamicObject dynamicObject : selectedDynamicObjectArray) {
                    long orgid = dynamicObject.getDynamicObject("orgid").getLong("id");
                    long warehouseid =
                            dynamicObject.getDynamicObject("warehouseid").getLong("id");
                    DynamicObject materialDo = dynamicObject.getDynamicObject("materialid");
                    // A scheme without material contributes 0 to the key instead of an id.
                    long materialid = materialDo != null ? materialDo.getLong("id") : 0L;
                    Date firstdistributiondate = dynamicObject.getDate("firstdistributiondate");
                    // Product key joining org, warehouse, material and formatted first
                    // distribution date, e.g. org 100, warehouse 200, no material gives
                    // "100_200_0_" plus the date.
                    String nsCode = String.format("%s_%s_%s_%s", orgid, warehouseid, materialid,
                            KDDateFormatUtils.getDateFormat().format(firstdistributiondate));
                    // Rows are checked in order; the first row whose key differs from an earlier
                    // one shows the tip and stops, even if a later row also fails the status
                    // check.
                    if (!nsCodeList.contains(nsCode)) {
                        nsCodeList.add(nsCode);
                        if (nsCodeList.size() > 1) {
                            this.getView().showTipNotification(
                                    "仅支持选择同一个新品（库存组织+仓库+新品+首次铺货日期一致）的预测记录进行对比。");
                            return;
                        }
                    }
                    // Each row must also be successful; the first non-success row stops the whole
                    // operation.
                    String predictStatus = dynamicObject.getString("predictstatus");
                    if (!StringUtils.equalsIgnoreCase(PredictStatusEnum.SUCCESS.getKey(),
                            predictStatus)) {
                        this.getView().showTipNotification("仅允许对预测成功的方案进行对比。");
                        return;
                    }
                }

                //4.打开多方案对比分析表单
                String caption =
                        ResManager.loadKDString("多方案对比分析", "NewProductPredictBillListPlugin_2",
                                "ai-ids-plugin");

                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("ids_ns_multi_scheme_ana");
                fsp.setCaption(caption);
                // 向指定页面传递参数
                fsp.setCustomParam("idList", JSONArray.toJSONString(pkArray));
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 创建时间
        FilterColumn createTimeFilter = args.getFilterColumn("caltime");
        createTimeFilter.setDefaultValue("24");
        //预测状态=预测成功
        FilterColumn predictStatusFilter = args.getFilterColumn("predictstatus");
        // Only a default; users may still change the status filter.
        predictStatusFilter.setDefaultValue(PredictStatusEnum.SUCCESS.getKey());
        //库存组织
        FilterColumn orgFilter = args.getFilterColumn("orgid.number");
        Long switchOrg = RequestContext.get().getOrgId();
        // The current org becomes the default org filter only when it has function "05"; otherwise
        // no org default is set.
        boolean isInventory = OrgUnitServiceHelper.checkOrgFunction(switchOrg, "05");
        if (isInventory) {
            orgFilter.setDefaultValue(String.valueOf(switchOrg));
        }
    }
}
