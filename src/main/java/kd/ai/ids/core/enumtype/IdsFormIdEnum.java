/*
 * Ten form and entity ids used by the plugins, each a lowercase string with an "ids_" prefix.
 * Several belong together: the dashboard with its analysis page and edit dialog, the predict
 * detail list with its permission form, and the sales plan with its push-down record.
 */
package kd.ai.ids.core.enumtype;

/**
 * 插件用到的表单/实体标识
 */
public enum IdsFormIdEnum {

    /** 销售预测标准版应用配置 */
    IDS_SF_STD_APP_CONFIG("ids_sf_std_app_config"),
    /** 主题分析 */
    IDS_DASHBOARD_ANA("ids_dashboard_ana"),
    /** 仪表盘 */
    IDS_DASHBOARD("ids_dashboard"),
    /** 仪表盘编辑对话框 */
    IDS_DASHBOARD_EDIT_DLG("ids_dashboard_edit_dlg"),
    /** 嵌入的图表编辑页 */
    IDS_EMBED_SUPERSET("ids_embed_superset"),
    /** 智能问答 */
    IDS_GPT("ids_gpt"),
    /** 预测明细列表 */
    IDS_PREDICT_DETAIL_LIST("ids_predict_detail_list"),
    /** 预测明细的数据权限表单 */
    IDS_PREDICT_DETAIL_L_PERM("ids_predict_detail_l_perm"),
    /** 销售计划 */
    IDS_SALESPLAN("ids_salesplan"),
    /** 销售计划下推需求计划的记录 */
    IDS_SALESPLAN_PUSH_HIS("ids_salesplan_push_his");

    private final String id;

    IdsFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
