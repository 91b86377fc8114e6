/*
 * Holds a dashboard's two identifiers in the embedding service, an id and a uuid, as the object
 * form of Dashboard.fdashboardInfo. Parse that text into this class to read them; either may be
 * null.
 */
package kd.ai.ids.core.entity.model;

/**
 * 仪表盘的嵌入信息（保存在 Dashboard.fdashboardInfo）
 */
public class DashboardInfo {

    /**
     * 嵌入服务中的仪表盘 id
     */
    private Long supersetDashboardId;

    /**
     * 嵌入服务中的仪表盘 uuid
     */
    private String supersetDashboardUuid;

    public DashboardInfo() {
    }

    public Long getSupersetDashboardId() {
        return supersetDashboardId;
    }

    public void setSupersetDashboardId(Long supersetDashboardId) {
        this.supersetDashboardId = supersetDashboardId;
    }

    public String getSupersetDashboardUuid() {
        return supersetDashboardUuid;
    }

    public void setSupersetDashboardUuid(String supersetDashboardUuid) {
        this.supersetDashboardUuid = supersetDashboardUuid;
    }
}
