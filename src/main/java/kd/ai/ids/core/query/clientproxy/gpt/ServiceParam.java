/*
 * Business parameters nested in UserMessageQuery. The field keeps its underscore name, so its
 * accessors are getDashboard_id and setDashboard_id.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 发送问答消息时的业务参数
 */
public class ServiceParam {

    /**
     * 所在仪表盘的 superset id
     */
    private String dashboard_id;

    public ServiceParam() {
    }

    public String getDashboard_id() {
        return dashboard_id;
    }

    public void setDashboard_id(String dashboard_id) {
        this.dashboard_id = dashboard_id;
    }
}
