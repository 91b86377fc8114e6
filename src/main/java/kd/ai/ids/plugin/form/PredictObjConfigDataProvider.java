/*
 * Serves pages of prediction-object detail rows to a list view by calling a remote prediction
 * service instead of a local table. getData turns start and limit into a 1-based page number and
 * keeps only sort and filter conditions on fields in the context's field list. It then writes that
 * page into the cached filter query and sends the query with the request's org id. The response's
 * field list defines a row type built at runtime with lower-cased property names, and each record
 * becomes one row. The total is cached so that getRealCount and getMaxCount can report it. setCtx
 * must run first, and the context must already hold a current filter query.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IPredictObjService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class PredictObjConfigDataProvider extends ListDataProvider {
    private static final Log log = LogFactory.getLog(PredictObjConfigDataProvider.class);

    /**
     * This shared state is injected through setCtx, which returns this so the call can be chained.
     */
    private PredictObjConfigContext ctx;
    public PredictObjConfigDataProvider setCtx(PredictObjConfigContext ctx) {
        this.ctx = ctx;
        return this;
    }
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 获取本次访问需要增加的数据
        // 前端列表页面会传递start和limit两个参数，分别为开始和每页数据量（=pageSize，页面上可以设定这个值）
        // 通过start和limit可以算出需要获取的页码
        // 比如：pageSize是每页5行数据（pageSize=5），这个时候，limit=5也是等于5，第一次获取数据的时候，start=0，通过计算可以得到第一页的数据
        // 当页面上滚动到底部的时候，会动态再次发送请求，这个时候start的值就是5了，通过计算可以得到第二页的数据
        long current = start == 0 ? 1 : (start / limit) + 1;

        List<String> predictDetailFieldList = ctx.getPredictDetailFieldList();
        String orderByExpr = this.getOrderByExpr();
        // Both forms of the id ordering are removed. For example, "fsaestotalkgmon desc,id desc"
        // becomes "fsaestotalkgmon desc", and a plain "id desc" becomes empty, so nothing is
        // sorted.
        orderByExpr = StringUtils.replace(orderByExpr,",id desc","");
        orderByExpr = StringUtils.replace(orderByExpr,"id desc","");
        String orderField = "";
        if(StringUtils.isNotEmpty(orderByExpr)){
            // handle order expr
            // like `fsaestotalkgmon desc`
            orderField = orderByExpr.split(" ")[0];
            // Only the first token is checked. A known first field keeps the whole expression, an
            // unknown one sends a null sort, and a missing field list keeps the sort as is.
            if(predictDetailFieldList != null && !predictDetailFieldList.contains(orderField)){
                orderByExpr = null;
            }
        }

        List<QFilter> qFilterList = this.getQFilters();
        StringBuffer filters = new StringBuffer();
        if(qFilterList != null){
            // Each QFilter is rendered through String.valueOf before the conditions are joined.
            String qFilters = qFilterList.stream().map(String::valueOf).collect(Collectors.joining(" AND ", "[", "]"));
            // Removes the surrounding brackets, leaving the conditions joined by " AND ".
            qFilters = qFilters.substring(1,qFilters.length()-1);
            // handle filter expr
            // like `fsaestotalkgmon > value`
            String[] filterArr = qFilters.split(" AND ");
            if(filterArr != null && filterArr.length > 0){
                for (String filter : filterArr) {
                    String filterField = filter.split(" ")[0];
                    // Unlike sorting, filters are all dropped when the field list is missing.
                    // Otherwise, "a > 1 AND fsaestotalkgmon > 5" with only the second field known
                    // yields "fsaestotalkgmon > 5".
                    if(predictDetailFieldList != null && predictDetailFieldList.contains(filterField)){
                        filters = StringUtils.isEmpty(filters.toString()) ? filters.append(filter) : filters.append(" AND ").append(filter);
                    }
                }
            }
        }


        RequestContext rc = RequestContext.get();
        // The cached query is updated in place and stored again at the next write, so later
        // requests and the form see this call's page, size, sort and filters.
        PredictObjListQuery currentFilterItemQuery = ctx.getCurFilterItemQuery();
        currentFilterItemQuery.setCurrent(current);
        currentFilterItemQuery.setSize((long)limit);
        currentFilterItemQuery.setOrderByExpr(orderByExpr);
        currentFilterItemQuery.setFilters(filters.toString());
        currentFilterItemQuery.setNeedRecord(true);
        ctx.setCurFilterItemQuery(currentFilterItemQuery);
        IPredictObjService predictObjService = Services.get(IPredictObjService.class);
        BaseResult baseResult = predictObjService.getPredictObjDetailList(rc.getOrgId(),currentFilterItemQuery);

        // A fresh row type is built on each call, because its columns come from the fields
        // returned in this response.
        DynamicObjectType dynamicObjectType = new DynamicObjectType("ids_predict_obj_details");
        DynamicObjectCollection data = new DynamicObjectCollection(dynamicObjectType, null);
        // On a null result, a non-success code or missing data, a fail result is cached and an
        // empty collection is returned. The cached total and records are not touched, so
        // getRealCount still reports the previous total.
        if(null == baseResult || !Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS) || baseResult.getData() == null){
            ctx.setCurrDetailListBaseResult(BaseResult.fail("",""));
            return data;
        }

        ctx.setCurrDetailListBaseResult(baseResult);
        JSONObject dataJo = baseResult.getDataAsJSONObject();
        String[] properties = new String[0];
        String[] lowerProperties = new String[0];
        String[] propertyTypes = new String[0];
        JSONArray fieldsJa = dataJo.getJSONArray("fields");

        if (null != fieldsJa && !fieldsJa.isEmpty()) {
            properties = new String[fieldsJa.size()];
            lowerProperties = new String[fieldsJa.size()];
            propertyTypes = new String[fieldsJa.size()];
            for (int i = 0; i < fieldsJa.size(); i++) {
                JSONObject fieldJo = fieldsJa.getJSONObject(i);
                String fieldId = fieldJo.getString("id");
                properties[i] = fieldId;
                // Row properties use lower-cased ids, while record values are still read with the
                // original ids.
                lowerProperties[i] = fieldId != null ? fieldId.toLowerCase() : null;
                propertyTypes[i] = fieldJo.getString("fieldType");
            }
        }
        for (int p = 0; p < properties.length; p++) {
            String prop = lowerProperties[p];
            DynamicSimpleProperty dsp = null;
            try {
                // fieldType is loaded as a fully qualified Java class name. If the class cannot be
                // found, the error is only logged at info level.
                dsp = new DynamicSimpleProperty(prop, Class.forName(propertyTypes[p]),null);
            } catch (ClassNotFoundException e) {
                log.info(CommonUtil.getStackTrace(e));
            }
            dynamicObjectType.addProperty(dsp);
        }

        JSONObject resultJo = dataJo.getJSONObject("result");
        JSONArray recordsJa = resultJo.getJSONArray("records");
        // fastjson's getLongValue gives 0 when "total" is absent.
        long total = resultJo.getLongValue("total");

        List<JSONObject> dataList = new ArrayList<>();
        if(null != recordsJa && !recordsJa.isEmpty()){
            for (int i = 0; i < recordsJa.size(); i++) {
                JSONObject recordJo = recordsJa.getJSONObject(i);
                dataList.add(recordJo);
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                for (int p = 0; p < properties.length; p++) {
                    String property = properties[p];
                    if (property != null) {
                        Object val = recordJo.get(property);
                        String decimalType = BigDecimal.class.toString();
                        // BigDecimal.class.toString() is "class java.math.BigDecimal", so the
                        // split compares against "java.math.BigDecimal". For such columns, null
                        // becomes 0 and "1,234.50" becomes the string "1234.50".
                        if(propertyTypes[p].equals(decimalType.split(" ")[1])){
                            val = val == null ? 0 : val.toString().replace(",","");
                        }
                        dynamicObject.set(lowerProperties[p], val);
                    }
                }
                data.add(dynamicObject);
            }
        }

        // Count and total are set on every successful query, including an empty page.
        getQueryResult().setCollection(data);
        // The long total is narrowed to int for the list count.
        getQueryResult().setDataCount((int) total);
        // The total is cached as a string because getRealCount may run in a later request than
        // this one.
        ctx.getCache().put("total", String.valueOf(total));

        // An empty page leaves the previously cached records, because the setter ignores empty
        // lists.
        ctx.setBillDataList(dataList);
        return data;
    }

    public int getRealCount() {
        // Reads the total cached by getData; 0 if no query has succeeded yet.
        String total = ctx.getCache().get("total");
        return total == null ? 0 : Integer.parseInt(total);
    }

    /**
     * The maximum count equals the server total, so the list offers exactly as many rows as the
     * service reports.
     */
    public int getMaxCount() {
        return getRealCount();
    }
}
