/*
 * Batch lookup of new-product forecast results, so one call names several forecast request ids in
 * a sub-service. needData is a boxed flag that may be null, and readers must handle null before
 * unboxing it.
 */
package kd.ai.ids.core.query.data;

import java.util.List;

/**
 * 新品预测结果批量查询参数
 */
public class NewProductBatchGetPredictDataQuery {

    private String subServiceId;

    /**
     * 预测请求 id
     */
    private List<String> requestIdList;

    /**
     * 是否返回预测数据
     */
    private Boolean needData;

    public NewProductBatchGetPredictDataQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public List<String> getRequestIdList() {
        return requestIdList;
    }

    public void setRequestIdList(List<String> requestIdList) {
        this.requestIdList = requestIdList;
    }

    public Boolean getNeedData() {
        return needData;
    }

    public void setNeedData(Boolean needData) {
        this.needData = needData;
    }
}
