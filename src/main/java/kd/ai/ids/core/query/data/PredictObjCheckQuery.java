/*
 * Asks which forecast objects, listed by code, are already enrolled in one forecast scheme of a
 * sub-service. It shares its first three fields with PredictObjConfigQuery, which adds an action
 * and operator details to enroll or withdraw the same codes.
 */
package kd.ai.ids.core.query.data;

import java.util.List;

/**
 * 查询预测对象是否已加入预测的参数
 */
public class PredictObjCheckQuery {

    private String subServiceId;

    /**
     * 预测方案 id
     */
    private String fmodeltypeid;

    /**
     * 预测对象编码
     */
    private List<String> fpredimentypeCodeList;

    public PredictObjCheckQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getFmodeltypeid() {
        return fmodeltypeid;
    }

    public void setFmodeltypeid(String fmodeltypeid) {
        this.fmodeltypeid = fmodeltypeid;
    }

    public List<String> getFpredimentypeCodeList() {
        return fpredimentypeCodeList;
    }

    public void setFpredimentypeCodeList(List<String> fpredimentypeCodeList) {
        this.fpredimentypeCodeList = fpredimentypeCodeList;
    }
}
