/*
 * Parameters for enrolling forecast objects into, or withdrawing them from, one forecast scheme of
 * a sub-service. Because there is a single faction field, one request applies the same action to
 * every code in the list. The operator id and name record who changed the configuration. faction
 * holds an ActionEnum id string rather than the enum, so an unknown value is not caught here.
 */
package kd.ai.ids.core.query.data;

import java.util.List;

/**
 * 预测对象加入或取消预测的参数
 */
public class PredictObjConfigQuery {

    /**
     * Sub-service that owns the forecast scheme.
     */
    private String subServiceId;

    /**
     * 预测方案 id
     */
    private String fmodeltypeid;

    /**
     * 预测对象编码
     */
    private List<String> fpredimentypeCodeList;

    /**
     * 动作，取 ActionEnum 的 id（加入/取消）
     */
    private String faction;

    /**
     * 操作人 id
     */
    private String fuserid;

    /**
     * 操作人名称
     */
    private String fusername;

    public PredictObjConfigQuery() {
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

    public String getFaction() {
        return faction;
    }

    public void setFaction(String faction) {
        this.faction = faction;
    }

    public String getFuserid() {
        return fuserid;
    }

    public void setFuserid(String fuserid) {
        this.fuserid = fuserid;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }
}
