/*
 * Carries three text fields describing a data application, all null until set. descripe holds HTML
 * as stored, so whoever displays it decides how it is rendered or escaped.
 */
package kd.ai.ids.core.entity.model;

/**
 * 数据应用信息
 */
public class Dataapp {

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 所属业务模块
     */
    private String bussinessName;

    /**
     * 应用描述（HTML）
     */
    private String descripe;

    public Dataapp() {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBussinessName() {
        return bussinessName;
    }

    public void setBussinessName(String bussinessName) {
        this.bussinessName = bussinessName;
    }

    public String getDescripe() {
        return descripe;
    }

    public void setDescripe(String descripe) {
        this.descripe = descripe;
    }
}
