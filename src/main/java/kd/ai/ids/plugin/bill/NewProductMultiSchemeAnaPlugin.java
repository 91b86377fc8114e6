/*
 * Builds a comparison view of several new-product prediction schemes whose ids arrive in the
 * custom parameter idList. Each loaded scheme fills one entry row and adds one parsed
 * predictdata_tag JSON object, with a total from prevalueSum, to the chart data list. Columns
 * whose values differ between schemes are highlighted. The prediction-object label and the first
 * distribution date come from the first scheme only. The date is turned into a period list, which
 * is sent with the data list and page identifiers to the custom control for drawing.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.utils.DateUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>Title:NewProductMultiSchemeAnaPlugin</p>
 * <p>描述: 方案组成分析插件</p>
 */
public class NewProductMultiSchemeAnaPlugin extends BaseFormPlugin {
    /**
     * 自定义控件标识：方案组成分析
     */
    private static final String KEY_NS_COMPOSITION_ANA = "ai_ids_ns_composition_ana";

    /**
     * 标签：预测对象
     */
    private static final String KEY_LABEL_PREDICT_OBJ = "labelpredictobj";
    /**
     * 分录标识
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * 字段：预测累加值
     */
    private static final String KEY_PREVALUESUM = "prevaluesum";
    /**
     * 分录列存在区别时背景色状态标识
     */
    private static final String[] ENTRY_ENTITY_DIFFERENCE_COL_ARR = new String[]{
            // 首周配货数量
            "firstweekdistributionqty",
            // 价格
            "price",
            // 价格定位
            "priceposition",
            // 预测累加值
            KEY_PREVALUESUM
    };

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取传入的方案记录标识集合
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // idList is a JSON array string of long ids, for example "[101,102]", parsed to a list for
        // the in filter below.
        String idListStr = (String) formShowParameter.getCustomParam("idList");
        List<Long> idList = JSONArray.parseArray(idListStr, Long.class);
        QFilter qFilter = new QFilter("id", "in", idList);
        DynamicObject[] schemeDoArr = BusinessDataServiceHelper.load("ids_ns_predict_scheme",
            // 方案名称、编号、组织、仓库、商品、商品-主数据、商品-主数据-基本单位、商品-主数据-名称、
            // 价格、价格定位、首周配货数量、首次配货日期、预测数据
            "id,name,number,orgid,orgid.name,warehouseid,warehouseid.name,materialid,materialid.id,"
            + "materialid.masterid.baseunit.id,materialid.masterid.id,materialid.masterid.name,"
            + "price,priceposition,caltime,firstweekdistributionqty,firstdistributiondate,"
            + "requestid,predictstatus,predictdata,predictdata_tag",
            qFilter.toArray());
        // When no scheme matches, the entry grid, label and chart are left unchanged.
        if (schemeDoArr != null
            && schemeDoArr.length > 0) {
            // 初始化行数
            int rowCount = schemeDoArr.length;
            // 设置一个Map收集分录列存在区别时的列名
            Map<String, List<String>> colValueListMap = new HashMap<>();
            // 获取分录控件
            EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRYENTITY);
            // Existing rows are cleared before exactly one row is created per scheme, so
            // rowIndex[i] always lines up with schemeDoArr[i].
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, rowCount);
            // 首次配货日期
            String ffirstdistributiondateStr = "";
            // 定义前台组件数据 JSONArray
            JSONArray dataList = new JSONArray();
            // 预测对象
            String predictObjName = "";
            for (int i = 0; i < rowCount; i++) {
                // 获取方案数据
                DynamicObject schemeDo = schemeDoArr[i];

                // 拼接预测对象名称
                if (StringUtils.isEmpty(predictObjName)) {
                    // The formatted text always contains ">" and is never empty, so only the first
                    // scheme sets it, for example "OrgA>WH1>ItemX".
                    predictObjName = String.format("%s>%s>%s",
                        schemeDo.getString("orgid.name"),
                        schemeDo.getString("warehouseid.name"),
                        schemeDo.getString("materialid.masterid.name"));
                }

                // 首次配货日期
                Date ffirstdistributiondate = schemeDo.getDate("firstdistributiondate");
                // 获取预测结果（方案上的json对象数据）
                JSONObject predictdataJo = JSONObject.parseObject(schemeDo.getString("predictdata_tag"));
                // 计算预测累加值
                long prevaluesum = prevalueSum(predictdataJo);
                // 将方案号（名称）和方案编号也放到json数据中，用于图表显示
                predictdataJo.put("name", schemeDo.getString("name"));
                // Name and number are added to the parsed JSON so each chart series can be
                // labelled; the same object is then put into dataList.
                predictdataJo.put("number", schemeDo.getString("number"));
                // Only the first scheme's date is kept, formatted with the default
                // KDDateFormatUtils pattern, and is later used as the start of the period list.
                if (StringUtils.isEmpty(ffirstdistributiondateStr)) {
                    ffirstdistributiondateStr = KDDateFormatUtils.getDateFormat().format(ffirstdistributiondate);
                }
                // 将预测详细数据放入预测图表数据集合
                dataList.add(predictdataJo);
                // 收集分录列存在区别时的列名
                for (String col : ENTRY_ENTITY_DIFFERENCE_COL_ARR) {
                    // 若列存在区别时的列key为：预测累加值，需要单独进行处理
                    String colValue=col.equalsIgnoreCase(KEY_PREVALUESUM) ? String.valueOf(prevaluesum)
                            :schemeDo.get(col).toString();
                    // Distinct values are collected per column as strings; for example prices
                    // 10.00, 10.00 and 12.00 give [10.00, 12.00].
                    List<String> valueList = colValueListMap.get(col);
                    if (valueList == null) {
                        valueList = new ArrayList<>();
                    }
                    if (!valueList.contains(colValue)) {
                        valueList.add(colValue);
                    }
                    colValueListMap.put(col, valueList);
                }
                // 设置方案编号
                this.getModel().setValue("name", schemeDo.getString("name"), rowIndex[i]);
                // 设置商品
                this.getModel().setValue("materialid", schemeDo.getLong("materialid.masterid.id"), rowIndex[i]);
                // 设置首周配货数量
                this.getModel().setValue("firstweekdistributionqty", schemeDo.getInt("firstweekdistributionqty"), rowIndex[i]);
                // 设置单位
                this.getModel().setValue("baseunit", schemeDo.getLong("materialid.masterid.baseunit.id"), rowIndex[i]);
                // 设置首次配货日期
                this.getModel().setValue("firstdistributiondate", schemeDo.getDate("firstdistributiondate"), rowIndex[i]);
                // 设置价格
                this.getModel().setValue("price", schemeDo.getBigDecimal("price"), rowIndex[i]);
                // 设置价格定位
                this.getModel().setValue("priceposition", schemeDo.getString("priceposition"), rowIndex[i]);
                // 预测累加值
                this.getModel().setValue(KEY_PREVALUESUM, prevaluesum, rowIndex[i]);
            }
            // 循环判断哪些列字段存在区别，将其进行单独标识便于直接看出差异
            for (String col : ENTRY_ENTITY_DIFFERENCE_COL_ARR) {
                List<String> valueList = colValueListMap.get(col);
                // A column is highlighted by setting bc and fc only when it has more than one
                // distinct value, so a single scheme never highlights anything.
                if (valueList != null && valueList.size() > 1) {
                    entryGrid.setColumnProperty(col, "bc", "#FFF1D4");
                    entryGrid.setColumnProperty(col, "fc", "#0E5FD8");
                }
            }

            // 设置预测对象显示文本
            this.setLabelText(KEY_LABEL_PREDICT_OBJ, predictObjName);

            // 获取预测起始期间集合
            List<String> periodList = DateUtils.getNewProductPredictPeriodList(ffirstdistributiondateStr);
            // 定义图表显示参数
            JSONObject dataJo = new JSONObject();
            // The chart receives the shared periodList and one JSON object per scheme in dataList.
            dataJo.put("periodList", periodList);
            dataJo.put("dataList", dataList);
            // 定义前台组件数据 map
            Map<String, Object> customData = new HashMap<>();
            customData.put("containerId", KEY_NS_COMPOSITION_ANA);
            customData.put("chartType", "ids_part_ana");
            // The timestamp is the current time in milliseconds, so each payload sent to the
            // control carries a new value.
            customData.put("timestamp", new Date().getTime());
            customData.put("data", dataJo);
            // The page id is used both as uniqueCode and as pageId.
            customData.put("uniqueCode", this.getView().getPageId());
            customData.put("eventName", CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
            customData.put("pageId", this.getView().getPageId());

            CustomControl customControl = (CustomControl) this.getControl(KEY_NS_COMPOSITION_ANA);
            customControl.setData(customData);
        }
    }

    /**
     * Sums the first series of data.ndarray, rounding each element half-up to a whole number
     * before adding; for example [1.4, 2.5, 3] gives 1 + 3 + 3 = 7. A missing data object, an
     * empty ndarray or an empty first series returns 0.
     */
    private long prevalueSum(JSONObject predictdataJo) {
        JSONObject dataJo = predictdataJo.getJSONObject("data");
        long prevaluesum = 0L;
        if (dataJo != null) {
            JSONArray prevalueJaNdarray = dataJo.getJSONArray("ndarray");
            if (prevalueJaNdarray != null && prevalueJaNdarray.size() > 0) {
                // Only the first inner array is summed; any further series in ndarray are ignored.
                JSONArray prevalueJa = prevalueJaNdarray.getJSONArray(0);
                if (prevalueJa != null && prevalueJa.size() > 0) {
                    for (Object o : prevalueJa) {
                        // Each element is read as a BigDecimal through its string form, so whole
                        // numbers and decimals in the JSON are both accepted.
                        BigDecimal prevalueD = new BigDecimal(o.toString());
                        // HALF_UP rounds halves away from zero, so 2.5 becomes 3 and -2.5 becomes
                        // -3.
                        long prevalue = prevalueD.setScale(0, RoundingMode.HALF_UP).longValue();
                        prevaluesum += prevalue;
                    }
                }
            }
        }
        return prevaluesum;
    }

}
