/*
 * Fills the sales-forecast overview home page. preOpenForm cancels the open when the tenant's
 * forecast app is not online, and records this as "is_online_<formId>" = "false" in the parent
 * page cache. afterCreateNewData resolves the sub-service id, fetches the overview, and writes one
 * card-entry row per model type: counts, average error, and each dimension level's name and count.
 * It then hands the raw array to a chart control. Clicking the config vector opens the
 * forecast-object config form for the focused row's model type.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.query.data.HomeOverviewQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.utils.MathUtils;
import kd.ai.ids.plugin.tool.FormTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * 总览首页
 */
public class HomeOverviewFormPlugin extends BaseFormPlugin {

    /**
     * home overview data
     */
    private final static String KEY_HOME_OVERVIEW_DATA = "homeOverViewData";
    private final static String KEY_ENTRY_ENTITY = "entryentity";
    private final static String KEY_FMODELTYPEID = "fmodeltypeid";
    private final static String KEY_FMODELTYPEID_FNAME = "fmodeltypeidfname";
    private final static String KEY_CURRENT_COUNT = "currentcount";
    private final static String KEY_TOTAL_COUNT = "totalcount";
    private final static String KEY_PREDICT_ERROR = "predicterror";
    private final static String KEY_AVG_PREDICT_ERROR = "avgpredicterror";
    private final static String KEY_DIM_COUNT = "dimcount";
    private final static String KEY_PRE_DIM_LEVEL_NAME_N = "predimlevelname_%s";
    private final static String KEY_PRE_DIM_LEVEL_COUNT_N = "predimlevelcount_%s";
    private final static String KEY_CUSTOM_CONTROL_PREDICT_ERROR = "custompredicterror";
    private final static String KEY_VECTORAP_CONFIG = "vectorapconfig";

    /**
     * 获取当前租户的预测实例子服务id
     * @return String
     */
    private String getSubServiceId() {
        // Returns null until setSubServiceId has stored a value in the page cache.
        return getCache().get("subServiceId");
    }

    /**
     * 获取当前租户的预测实例子服务id，缓存到cache中
     */
    private void setSubServiceId() {
        // Resolves the tenant, then the forecast app id, then the sub-service id for that org,
        // tenant and app, and caches the result for getSubServiceId.
        RequestContext rc = RequestContext.get();
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        String subServiceId = dataAppService().getSubServiceId(rc.getOrgId(), tenantDTO.getTenantId(),
                salesForecastAppId);
        getCache().put("subServiceId", subServiceId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册事件
        this.addClickListeners(KEY_VECTORAP_CONFIG);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 标记编辑视图性能优化特征模式
        getModel().beginInit();

        RequestContext rc = RequestContext.get();

        setSubServiceId();
        String subServiceId = getSubServiceId();
        try {
            Date now = new Date();
            HomeOverviewQuery homeOverviewQuery = new HomeOverviewQuery();
            homeOverviewQuery.setSubServiceId(subServiceId);
            BaseResult baseResult = anaResultService().getHomeOverview(rc.getOrgId(), homeOverviewQuery);
            // Rows are built only on a success code; otherwise the page stays empty.
            if (Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)) {
                JSONArray dataJa = baseResult.getDataAsJSONArray();
                // A null array counts as zero models, and no rows, cache entry or chart data are
                // created.
                int modelCount = dataJa != null ? dataJa.size() : 0;
                if (dataJa != null && modelCount > 0) {
                    // The raw overview array is kept in the page cache as JSON.
                    getCache().put(KEY_HOME_OVERVIEW_DATA, JSONArray.toJSONString(dataJa));
                    // 创建分录行
                    getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, modelCount);
                    for (int index = 0; index < dataJa.size(); index++) {
                        JSONObject jo = (JSONObject) dataJa.get(index);

                        String fmodeltypeid = jo.getString(KEY_FMODELTYPEID);
                        // The response uses the camel-case key "fmodeltypeidFname", not the field
                        // key.
                        String fmodeltypeidFname = jo.getString("fmodeltypeidFname");

                        // Each model type gets its own filter-item call, whose
                        // "predimenttypeArray" lists the dimension levels.
                        JSONObject dataJo = anaResultService().getFilterItem(rc.getOrgId(), subServiceId,
                                fmodeltypeid, false);

                        JSONArray predimenttypeArray = dataJo.getJSONArray("predimenttypeArray");

                        getModel().setValue(KEY_FMODELTYPEID, fmodeltypeid, index);
                        getModel().setValue(KEY_FMODELTYPEID_FNAME, fmodeltypeidFname, index);
                        getModel().setValue(KEY_AVG_PREDICT_ERROR, jo.getString("avgPredictError") + "%", index);

                        JSONObject homeOverviewJo = jo.getJSONObject("homeOverview");
                        // Stays 0 when "homeOverview" is missing or the model has no dimension
                        // levels.
                        int dimCount = 0;
                        if (homeOverviewJo != null) {
                            // 当前进度
                            getModel().setValue(KEY_CURRENT_COUNT, MathUtils.normalNum(homeOverviewJo.getString("currentCount")) , index);
                            // total总进度
                            getModel().setValue(KEY_TOTAL_COUNT, MathUtils.normalNum(homeOverviewJo.getString("totalCount")), index);

                            // 每级预测进度
                            if (predimenttypeArray != null &&!predimenttypeArray.isEmpty()) {
                                dimCount = predimenttypeArray.size();
                                // Field keys are 1-based: level i = 0 writes predimlevelname_1 and
                                // predimlevelcount_1. The count comes from the key labelId +
                                // "Count", so labelId "x" reads "xCount", and fastjson's
                                // getIntValue yields 0 when it is absent.
                                for (int i = 0; i < dimCount; i++) {
                                    JSONObject predimentypeJo = (JSONObject) predimenttypeArray.get(i);
                                    String labelId = predimentypeJo.getString("labelId");
                                    String labelName = predimentypeJo.getString("labelName");
                                    // 维度名称
                                    getModel().setValue(String.format(KEY_PRE_DIM_LEVEL_NAME_N, i + 1),
                                            String.format("预测%s", labelName), index);
                                    // 维度预测数量
                                    getModel().setValue(String.format(KEY_PRE_DIM_LEVEL_COUNT_N,
                                                    i + 1),
                                            homeOverviewJo.getIntValue(String.format("%sCount", labelId)), index);
                                }
                            }
                        }
                        // 所有维度的数量
                        getModel().setValue(KEY_DIM_COUNT, dimCount, index);
                    }

                    // 加载页面echarts预测误差柱状图
                    HashMap<String, Object> customData = new HashMap<>();
                    // The chart receives the same array as the rows, plus the timestamp taken
                    // before the query, a chart type tag and the page id.
                    customData.put("data", dataJa);
                    customData.put("timestamp", now.getTime());
                    customData.put("chartType", "predict_error_trend");
                    customData.put("pageId", getView().getPageId());
                    CustomControl customControl = getControl(KEY_CUSTOM_CONTROL_PREDICT_ERROR);
                    customControl.setData(customData);
                }
            }
        } finally {
            // 结束性能优化模式
            getModel().endInit();
        }

        // 缓存PageId
        FormTools.cachePageId(getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        // Starts as an empty string rather than null, because a switch on a null String throws;
        // non-control sources fall to default.
        String controlKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        switch (controlKey) {
            case KEY_VECTORAP_CONFIG:
                openPredictObjConfig();
                break;
            default:
                break;
        }
    }

    /**
     * 打开预测对象范围配置
     */
    private void openPredictObjConfig() {
        CardEntry cardEntry = getControl(KEY_ENTRY_ENTITY);
        // The focused card row picks the model type passed to the config form as "fmodeltypeid".
        int focusRow = cardEntry.getEntryState().getFocusRow();
        String fmodeltypeid = (String) getModel().getValue(KEY_FMODELTYPEID, focusRow);

        Map<String, Object> customParams = new HashMap<>();
        // 基础过滤item
        customParams.put(KEY_FMODELTYPEID, fmodeltypeid);

        String caption = ResManager.loadKDString("配置预测对象范围", "PredictObjConfigFormPlugin_0", "ai-ids-plugin");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ids_predict_obj_config");
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 判断预测服务是否已经开通
        // 判断应用是否在线、未开通的情况下无法展示维度
        RequestContext rc = RequestContext.get();
        // If no tenant is found, isOnline stays false and the open is cancelled.
        TenantDTO tenantDTO = tenantService().getTenantDTO(rc.getOrgId(), rc.getTenantId(), rc.getAccountId());
        String salesForecastAppId = dataAppService().getSalesForecastAppIdByPlatformCode();
        boolean isOnline = false;
        if (tenantDTO != null) {
            isOnline = dataAppService().appIsOnline(rc.getOrgId(), tenantDTO.getTenantId(), salesForecastAppId);
        }
        if (!isOnline) {
            // 取消打开界面
            e.setCancel(true);

            // 在父页面缓存中标记应用未上线
            Object source = e.getSource();
            // The parent cache is marked only when the event source is a FormShowParameter, which
            // carries the parent page id and form id.
            if (!(source instanceof FormShowParameter)) {
                return;
            }
            FormShowParameter fsp = (FormShowParameter) source;

            String parentPageId = fsp.getParentPageId();

            IdsPageCache parentCache = new IdsPageCache(parentPageId);
            parentCache.put("is_online_" + fsp.getFormId(), "false");
            // saveChanges writes the flag to the parent's cache right away, because this form
            // never opens.
            parentCache.saveChanges();
        }
    }
}
