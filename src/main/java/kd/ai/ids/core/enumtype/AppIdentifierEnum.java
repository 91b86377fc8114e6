/*
 * Three data apps, each pairing its short platform code with a relative path to its logo image.
 */
package kd.ai.ids.core.enumtype;

/**
 * 数据应用的平台编码（appIdentifier）及其卡片图标。
 * 图标是相对路径，使用时拼在客户端上下文路径之后。
 */
public enum AppIdentifierEnum {

    /** 智能销售预测 */
    SSF("ssf", "ai-ids/app/img/ssf_logo.png"),
    /** 客户价值分析 */
    RFM("rfm", "ai-ids/app/img/rfm_logo.png"),
    /** 主题分析 */
    PVA("pva", "ai-ids/app/img/pva_logo.png");

    /**
     * A bare lowercase code such as "ssf". The matching app ids in DataappSalesForecastEnum and
     * DataappPvaEnum carry an "app_" prefix instead.
     */
    private final String key;

    private final String logo;

    AppIdentifierEnum(String key, String logo) {
        this.key = key;
        this.logo = logo;
    }

    public String getKey() {
        return key;
    }

    public String getLogo() {
        return logo;
    }
}
