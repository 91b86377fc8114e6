/*
 * Polling parameters for a forecast-detail export: the sub-service plus the request id of the
 * export whose progress is read. This corresponds to the requestId that FilterItemQuery carries
 * for exports.
 */
package kd.ai.ids.core.query.data;

/**
 * 预测明细引出进度查询参数
 */
public class PredictDetailExportProgressQuery {

    private String subServiceId;

    /**
     * 引出请求 id
     */
    private String requestId;

    public PredictDetailExportProgressQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
