/*
 * Feeds a list view with the latest forecast detail rows from the analysis result service, one
 * page at a time, plus a summary row. getData turns the list's paging, sort and filter settings
 * into the shared context's FilterItemQuery. For users who are not super users it adds an org
 * data-permission condition, then calls the service and builds a dynamic object type from the
 * field list in the response. getSummaryResults reuses that same context query, so its totals
 * follow the filters of the latest getData call. The row total is cached in the context, where
 * getRealCount and getMaxCount read it.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ModelAnalysisLastDetailDataProvider extends ListDataProvider {

    private static final Log log = LogFactory.getLog(ModelAnalysisLastDetailDataProvider.class);

    /**
     * Ctx
     */
    private ModelAnalysisContext ctx;

    /**
     * 设置 ctx
     *
     * @param ctx ctx
     * @return 当前数据提供者
     */
    public ModelAnalysisLastDetailDataProvider setCtx(ModelAnalysisContext ctx) {
        this.ctx = ctx;
        return this;
    }

    public List<SummaryResult> getSummaryResults() {
        // 获取预测最小步长的合计行数据
        // 实现合计
        List<SummaryResult> summaryResults = new ArrayList<>();

        RequestContext rc = RequestContext.get();
        FilterItemQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
        // Totals come from a separate service call for the request's org, not from summing the
        // rows on the page, so they cover every matching record; if the call fails or returns no
        // data, an empty list is returned.
        BaseResult baseResult = Services.get(IAnaResultService.class).getLastDetailListSummary(rc.getOrgId(), currentFilterItemQuery);
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {
            JSONObject dataJo = baseResult.getDataAsJSONObject();
            // Builds one SummaryResult per field in the summary field array; a field absent from
            // the response gives a null value.
            for (String field : AppConstants.PREDICT_DETAIL_SUMMARY_FIELD_ARR) {
                BigDecimal result = dataJo.getBigDecimal(field);

                SummaryResult summaryResult = new SummaryResult(field, result, 1);

                // 设置精度
                NumberPrecision numberPrecision = new NumberPrecision();
                // A precision of 0 shows each total with no decimal places.
                numberPrecision.setPrecision(0);
                numberPrecision.setResult(result);
                summaryResult.setNumberPrecision(numberPrecision);

                summaryResults.add(summaryResult);
            }
        }

        return summaryResults;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        ctx.setPageSize(limit);
        // 当前页码，从1开始
        long current = start == 0 ? 1 : start / limit + 1;
        ctx.setPageIndex((int) current);

        List<String> predictDetailFieldList = ctx.getPredictDetailFieldList();

        // 排序
        String orderByExpr = getOrderByExpr();
        // ',id desc' is removed before 'id desc' so that 'qty asc,id desc' becomes 'qty asc' and
        // not 'qty asc,' with a trailing comma.
        orderByExpr = StringUtils.replace(orderByExpr, ",id desc", "");
        orderByExpr = StringUtils.replace(orderByExpr, "id desc", "");
        String orderField = "";
        if (StringUtils.isNotEmpty(orderByExpr)) {
            // The first word is taken as the sort field, e.g. 'qty desc' gives 'qty'. When the
            // detail field list is null, the sort is kept as it is.
            orderField = orderByExpr.split(" ")[0];
            // 排序字段不在明细字段中时不排序
            if (predictDetailFieldList != null && !predictDetailFieldList.contains(orderField)) {
                orderByExpr = null;
            }
        }

        // 过滤
        List<QFilter> qFilterList = getQFilters();
        StringBuffer filters = new StringBuffer();

        if (qFilterList != null) {
            // The filters are joined into the form "[a AND b]": the brackets are cut off and the
            // text split on " AND ", so each piece must begin with its field name followed by a
            // space.
            String qFilters = qFilterList.stream().map(String::valueOf).collect(Collectors.joining(" AND ", "[", "]"));
            qFilters = qFilters.substring(1, qFilters.length() - 1);
            String[] filterArr = qFilters.split(" AND ");
            if (filterArr != null && filterArr.length > 0) {
                for (String filter : filterArr) {
                    // Only filters whose field is in the detail field list are kept. When that
                    // list is null, every filter is dropped, and if none is kept the buffer stays
                    // empty.
                    String filterField = filter.split(" ")[0];
                    // 只保留明细字段中存在的筛选条件
                    if (predictDetailFieldList != null && predictDetailFieldList.contains(filterField)) {
                        // The first kept condition goes in bare and later ones are joined with '
                        // AND '; append returns the same buffer.
                        filters = StringUtils.isEmpty(filters.toString()) ? filters.append(filter) : filters.append(" AND ").append(filter);
                    }
                }
            }
        }
        // 列表数据权限处理
        RequestContext rc = RequestContext.get();
        // 判断是否是管理员用户，超级管理员不进行控制；
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(rc.getCurrUserId());
        // Super users get no data-permission condition; other users get the view rule of the
        // detail permission form.
        if (!isSuperUser) {
            QFilter dataQFilter = PermissionServiceHelper.getOperationRuleFilter("ids", IdsFormIdEnum.IDS_PREDICT_DETAIL_L_PERM.getId(), "view", new StringBuilder("无权限访问"));
            // Only a rule on the 'org' property is applied; no rule, or a rule on any other
            // property, adds nothing to the filters.
            if (dataQFilter != null && StringUtils.equalsIgnoreCase(dataQFilter.getProperty(), "org")) {
                log.info("dataQFilter:{}", dataQFilter.toString());

                List<Long> orgidList = (List<Long>) dataQFilter.getValue();
                // An empty org list is a condition too: a rule that grants no organisation shows
                // no records.
                if (orgidList != null) {
                    // 说明需要对数据进行限制
                    String dataQFilterStr = String.format(" %s ", dataQFilter);
                    filters = StringUtils.isEmpty(filters.toString()) ? filters.append(dataQFilterStr) : filters.append(" AND ").append(dataQFilterStr);
                }
            }
        } else {
            log.info("{}({}) is superUser", rc.getUserName(), rc.getCurrUserId());
        }

        log.info("filters : {}", filters);

        FilterItemQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
        // Page, size, sort and filters are written into the context's query, which is then stored
        // back, so getSummaryResults uses the same conditions as this page.
        currentFilterItemQuery.setCurrent(current);
        currentFilterItemQuery.setSize(Long.valueOf(limit));
        currentFilterItemQuery.setOrderByExpr(orderByExpr);
        currentFilterItemQuery.setFilters(filters.toString());
        currentFilterItemQuery.setNeedRecord(true);

        ctx.setCurFilterItemQuery(currentFilterItemQuery);

        IAnaResultService anaResultService = Services.get(IAnaResultService.class);

        // 获取明细记录
        BaseResult baseResult = anaResultService.getLastDetailList(rc.getOrgId(), currentFilterItemQuery);

        // The type starts empty on each call and takes its properties only from the response's
        // 'fields' list, so the columns follow what the service returns.
        DynamicObjectType dynamicObjectType = new DynamicObjectType("ids_predict_details");
        DynamicObjectCollection data = new DynamicObjectCollection(dynamicObjectType, null);
        if (baseResult != null && Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) && baseResult.getData() != null) {

            // A success is kept in the context and a failure replaces it with a failed result, so
            // after a failed call the context does not hold an earlier page's success.
            ctx.setCurLastDetailBaseResult(baseResult);

            JSONObject dataJo = baseResult.getDataAsJSONObject();

            String[] properties = new String[0];
            String[] lowerProperties = new String[0];
            String[] propertyTypes = new String[0];

            JSONArray fieldsJa = dataJo.getJSONArray("fields");
            if (fieldsJa != null && !fieldsJa.isEmpty()) {
                properties = new String[fieldsJa.size()];
                lowerProperties = new String[fieldsJa.size()];
                propertyTypes = new String[fieldsJa.size()];
                for (int i = 0; i < fieldsJa.size(); i++) {
                    JSONObject fieldJo = fieldsJa.getJSONObject(i);
                    String fieldId = fieldJo.getString("id");

                    properties[i] = fieldId;
                    // Property names are lowercased for the dynamic object, while the original id
                    // is kept to read values out of each record.
                    lowerProperties[i] = fieldId != null ? fieldId.toLowerCase() : null;
                    // fieldType must be a fully qualified class name, since Class.forName loads it
                    // below.
                    propertyTypes[i] = fieldJo.getString("fieldType");
                }
            }

            // 追加动态属性
            for (int p = 0; p < properties.length; p++) {
                String prop = lowerProperties[p];
                DynamicSimpleProperty dsp = null;
                try {
                    // 字段类型、需要处理 bigdecimal 字符串类型数据
                    dsp = new DynamicSimpleProperty(prop, Class.forName(propertyTypes[p]), null);
                } catch (ClassNotFoundException e) {
                    log.info(CommonUtil.getStackTrace(e));
                }

                dynamicObjectType.addProperty(dsp);
            }

            JSONObject resultJo = dataJo.getJSONObject("result");
            JSONArray recordsJa = resultJo.getJSONArray("records");
            // getLongValue gives 0 when 'total' is absent; total counts all matching records, not
            // just this page.
            long total = resultJo.getLongValue("total");

            List<JSONObject> dataList = new ArrayList<>();

            if (recordsJa != null && !recordsJa.isEmpty()) {
                for (int i = 0; i < recordsJa.size(); i++) {
                    JSONObject recordJo = recordsJa.getJSONObject(i);
                    dataList.add(recordJo);
                    DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);

                    for (int p = 0; p < properties.length; p++) {
                        String property = properties[p];
                        if (property != null) {
                            Object val = recordJo.get(property);
                            // Class.toString gives 'class java.math.BigDecimal', so its second
                            // word is the plain class name that is compared with the field type.
                            String decimalType = BigDecimal.class.toString();
                            if (propertyTypes[p].equals(decimalType.split(" ")[1])) {
                                // Commas are stripped from decimal values, e.g. '1,234.50' becomes
                                // '1234.50'; a missing value becomes 0.
                                val = val == null ? 0 :  val.toString().replace(",", "");
                            }
                            dynamicObject.set(lowerProperties[p], val);
                        }
                    }

                    data.add(dynamicObject);
                }
            }

            getQueryResult().setCollection(data);
            // The long total is narrowed to int for the list's data count.
            getQueryResult().setDataCount((int) total);

            // The total is cached whatever the page holds, so a query that matches nothing
            // leaves 0 for getRealCount, getMaxCount and the export.
            ctx.getCache().put("total", String.valueOf(total));

            ctx.setBillDataList(dataList);
        } else {
            ctx.setCurLastDetailBaseResult(BaseResult.fail("", ""));
        }

        return data;
    }

    public int getRealCount() {
        // Both counts read the cached total written by getData; 0 if no query has succeeded yet.
        String total = ctx.getCache().get("total");
        return total == null ? 0 : Integer.parseInt(total);
    }

    public int getMaxCount() {
        return getRealCount();
    }
}
