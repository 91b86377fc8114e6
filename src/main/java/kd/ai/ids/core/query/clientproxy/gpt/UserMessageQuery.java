/*
 * Message-sending parameters. It inherits tenant, user, session and request id from
 * GptRequestQuery, and adds the business identifier, the message text and a nested ServiceParam.
 * All three added fields start null until set.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 向问答服务发送用户消息的参数
 */
public class UserMessageQuery extends GptRequestQuery {

    /**
     * 业务标识（应用标识）
     */
    private String service;

    /**
     * 消息内容
     */
    private String payload;

    /**
     * 业务参数
     */
    private ServiceParam serviceParam;

    public UserMessageQuery() {
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public ServiceParam getServiceParam() {
        return serviceParam;
    }

    public void setServiceParam(ServiceParam serviceParam) {
        this.serviceParam = serviceParam;
    }
}
