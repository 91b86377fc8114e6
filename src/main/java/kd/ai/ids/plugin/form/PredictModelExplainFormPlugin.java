/*
 * Form plugin that shows the explanation of a forecast model: labels filled from the show
 * parameters, an entry grid of algorithm error values, and an influence factor chart the user can
 * drill into. On new data it caches a FilterItemQuery for the sub-service and model type, then
 * loads the error rows and the root influence level with parent id "0". Each level fetched is kept
 * in a cached JSON map keyed by parent id, and a click on a chart node shows that node's children,
 * fetching them only when the map lacks them. The description button opens a modal form with the
 * joined algorithm descriptions cached here.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.CustomEventArgs;

/**
 * 模型解释前端操作插件
 *
 */
public class PredictModelExplainFormPlugin extends BaseFormPlugin {

    /**
     * 影响因素
     */
    private static final String KEY_INFLUENCE_FACTOR_CUSTOMCONTROLAP = "if_customcontrolap";

    /**
     * 图表事件点击
     */
    private static final String KEY_CLICK = "click";
    private static final String KEY_ENTRY_ENTITY_ALGORITHM = "algorithmentryentity";

    /**
     * 当前筛选数据
     */
    private static final String KEY_CACHE_CURRENT_FILTER_ITEM_QUERY = "currentFilterItemQuery";

    /**
     * 当前图表更新的数据
     */
    private static final String KEY_CURRENT_ANA_INFLUENCE_FACTOR_DATA = "CurrentAnaInfluenceFactorData";
    /**
     * 按钮：描述信息
     */
    private static final String KEY_BTN_ALGORITHM_DESC = "btnalgorithdesc";

    /**
     * 算法描述信息
     */
    private static final String KEY_CACHE_ALGORITHM_DESC = "algorithmDesc";

    /**
     * 算法描述单据标识
     */
    private static final String KEY_FORMID_IDS_ALGORITHM_DESC = "ids_algorithm_desc";

    /**
     * 模型类型_源信息
     */
    private final static String KEY_LABELFMODELTYPEIDFNAME = "labelfmodeltypeidfname";
    /**
     * 组织维_源信息
     */
    private final static String KEY_LABELORGDIM = "labelorgdim";
    /**
     * 产品维_源信息
     */
    private final static String KEY_LABELPRODUCTDIM = "labelproductdim";
    /**
     * 时间维_源信息
     */
    private final static String KEY_LABELPREDICTPERIOD = "labelpredictperiod";
    /**
     * 预测类型_源信息
     */
    private final static String KEY_LABELPREDICTLENGTH = "labelpredictlength";
    /**
     * 预测值_源信息
     */
    private final static String KEY_LABELPREDICTVALUE = "labelpredictvalue";

    /**
     * Reads back the query that setCurFilterItemQuery stored as JSON, so drill-down calls reuse
     * the sub-service and model type set when the form opened.
     */
    public FilterItemQuery getCurFilterItemQuery() {
        return getCache().getAsObject(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, FilterItemQuery.class);
    }

    public void setCurFilterItemQuery(FilterItemQuery currentFilterItemQuery) {
        getCache().put(KEY_CACHE_CURRENT_FILTER_ITEM_QUERY, JSON.toJSONString(currentFilterItemQuery));
    }

    public String getCurAnaInfluenceFactorData() {
        return getCache().get(KEY_CURRENT_ANA_INFLUENCE_FACTOR_DATA);
    }

    /**
     * Holds the whole influence map as one JSON string; callers parse it, change it and write it
     * back whole.
     */
    public void setCurAnaInfluenceFactorData(String anaInfluenceFactorData) {
        getCache().put(KEY_CURRENT_ANA_INFLUENCE_FACTOR_DATA, anaInfluenceFactorData);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the description button is wired here; chart clicks arrive through customEvent
        // instead.
        Vector vector = getControl(KEY_BTN_ALGORITHM_DESC);
        vector.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String evtKey = source.getKey();
        if (StringUtils.equalsIgnoreCase(evtKey, KEY_BTN_ALGORITHM_DESC)) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(KEY_FORMID_IDS_ALGORITHM_DESC);
            Map<String, Object> customParams = new HashMap<>();
            // Passes the descriptions cached by afterCreateNewData; when no algorithms were
            // loaded, nothing was written under this key.
            customParams.put(KEY_CACHE_ALGORITHM_DESC, getCache().get(KEY_CACHE_ALGORITHM_DESC));
            showParameter.setCustomParams(customParams);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 模型类型_源信息
        // 组织维_源信息
        // 产品维_源信息
        // 时间维_源信息
        // 预测类型_源信息
        // 预测值_源信息

        String subServiceId = (String) formShowParameter.getCustomParam("subServiceId");
        // The first two parameters feed the query; the name parameters only set label text.
        String fmodeltypeid = (String) formShowParameter.getCustomParam("fmodeltypeid");

        String fmodeltypeidName = (String) formShowParameter.getCustomParam("fmodeltypeidName");
        String orgDimName = (String) formShowParameter.getCustomParam("orgDimName");
        String productDimName = (String) formShowParameter.getCustomParam("productDimName");
        String predictPeriodName = (String) formShowParameter.getCustomParam("predictPeriodName");
        String predictLengthName = (String) formShowParameter.getCustomParam("predictLengthName");
        String predictValueName = (String) formShowParameter.getCustomParam("predictValueName");

        setLabelText(KEY_LABELFMODELTYPEIDFNAME, fmodeltypeidName);
        setLabelText(KEY_LABELORGDIM, orgDimName);
        setLabelText(KEY_LABELPRODUCTDIM, productDimName);
        setLabelText(KEY_LABELPREDICTPERIOD, predictPeriodName);
        setLabelText(KEY_LABELPREDICTLENGTH, predictLengthName);
        setLabelText(KEY_LABELPREDICTVALUE, predictValueName);

        // 完成算法误差值的加载
        FilterItemQuery filterItemQuery = new FilterItemQuery();
        filterItemQuery.setSubServiceId(subServiceId);
        filterItemQuery.setFmodeltypeid(fmodeltypeid);
        setCurFilterItemQuery(filterItemQuery);

        JSONArray algorithmJa = loadAlgorithmErrorFromRemote(filterItemQuery);
        if (algorithmJa != null && !algorithmJa.isEmpty()) {
            // 设置算法误差值数据
            int rowCount = algorithmJa.size();
            // Existing rows are cleared before the batch insert so the grid holds exactly one row
            // per algorithm returned; rowIndex maps each JSON entry to its new row.
            getModel().deleteEntryData(KEY_ENTRY_ENTITY_ALGORITHM);
            int[] rowIndex = getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY_ALGORITHM, rowCount);
            StringBuilder algorithmDesc = new StringBuilder();
            for (int i = 0; i < rowCount; i++) {
                JSONObject jo = algorithmJa.getJSONObject(i);
                String name = jo.getString("name");
                String desc = jo.getString("desc");
                // Each entry is written as name, a full-width colon and its description, with
                // '<br/>' between entries, e.g. 'A：x<br/>B：y'.
                if (i == 0) {
                    algorithmDesc.append(name).append('：').append(desc);
                } else {
                    algorithmDesc.append("<br/>").append(name).append('：').append(desc);
                }
                getModel().setValue("name", jo.getString("name"), rowIndex[i]);
                // Each error metric named in the error field array is read from the JSON entry and
                // written to the column with the same name.
                for (String algorithmError : AppConstants.ALGORITHM_ERROR_ARR) {
                    getModel().setValue(algorithmError, jo.getDouble(algorithmError), rowIndex[i]);
                }
            }
            // 更新算法描述信息缓存
            getCache().put(KEY_CACHE_ALGORITHM_DESC, algorithmDesc.toString());
        }

        // Parent id "0" marks the root level, and loading it starts a new cached map.
        JSONObject dataJo = loadAnaInfluenceFactorFromRemote(filterItemQuery, "0");


        refreshAnaInfluenceFactor(dataJo, "0");
    }

    private void refreshAnaInfluenceFactor(JSONObject dataJo, String parentId) {
        // When the remote call gave null or an empty object, the chart is not updated.
        if (dataJo == null || dataJo.isEmpty()) {
            return;
        }

        CustomControl chart = this.getControl(KEY_INFLUENCE_FACTOR_CUSTOMCONTROLAP);
        if (chart != null) {
            // The parent id is put into the payload itself so the chart receives it with the data;
            // this changes the object passed in.
            dataJo.put("parentId", parentId);
            chart.setData(dataJo);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();

        // 响应 图表组件 某图点点击事件
        if (KEY_INFLUENCE_FACTOR_CUSTOMCONTROLAP.equals(controlKey) && KEY_CLICK.equals(eventName)) {
            // Malformed event arguments are logged and swallowed, so a bad click does not fail the
            // event handling.
            try {
                JSONObject args = JSON.parseObject(eventArgs);
                loadAndRefreshAnaInfluenceFactorSecond(args.getString("id"));
            } catch (Exception ex) {
                log.warn("", ex);
            }
        }
    }

    /**
     * 动态加载影响因素数据
     *
     * @param parentId
     */
    private void loadAndRefreshAnaInfluenceFactorSecond(String parentId) {
        String anaInfluenceFactorData = getCurAnaInfluenceFactorData();
        // With no cached map, e.g. when the root load returned null, a click does nothing.
        if (StringUtils.isEmpty(anaInfluenceFactorData)) {
            return;
        }

        JSONObject data = JSON.parseObject(anaInfluenceFactorData);
        // On a cache miss, the remote load writes the new level into the cached map, which is then
        // read again. If the service returns null the key stays absent, getJSONObject gives null
        // and the refresh returns early.
        if (!data.containsKey(parentId)) {
            // 从后台获取，并且更新缓存数据
            FilterItemQuery currentFilterItemQuery = getCurFilterItemQuery();
            loadAnaInfluenceFactorFromRemote(currentFilterItemQuery, parentId);

            anaInfluenceFactorData = getCurAnaInfluenceFactorData();
            data = JSON.parseObject(anaInfluenceFactorData);
        }

        // 刷新影响因素图
        refreshAnaInfluenceFactor(data.getJSONObject(parentId), parentId);
    }

    /**
     * 根据 parentId 获取对应的影响因素，并更新缓存
     *
     * @param parentId
     * @return
     */
    private JSONObject loadAnaInfluenceFactorFromRemote(FilterItemQuery filterItemQuery, String parentId) {
        RequestContext rc = RequestContext.get();
        JSONObject dataJo = anaResultService().getInfluenceFactor(rc.getOrgId(), filterItemQuery, parentId);

        if (dataJo != null) {
            JSONObject data;
            // The root starts a fresh map and drops every cached level; any other parent is merged
            // into the current map, e.g. {"0":…} plus id "12" gives {"0":…,"12":…}.
            if ("0".equals(parentId)) {
                data = new JSONObject();
            } else {
                String anaInfluenceFactorData = getCurAnaInfluenceFactorData();
                if (StringUtils.isNotEmpty(anaInfluenceFactorData)) {
                    data = JSON.parseObject(anaInfluenceFactorData);
                } else {
                    data = new JSONObject();
                }
            }

            data.put(parentId, dataJo);

            setCurAnaInfluenceFactorData(data.toJSONString());
        }

        // The service object is returned whether or not it was cached.
        return dataJo;
    }

    private JSONArray loadAlgorithmErrorFromRemote(FilterItemQuery filterItemQuery) {
        RequestContext rc = RequestContext.get();
        // The service's array is returned unchanged; null or empty leaves the grid and the
        // description cache untouched.
        JSONArray dataJa = anaResultService().getAlgorithmError(rc.getOrgId(), filterItemQuery);

        return dataJa;
    }
}
