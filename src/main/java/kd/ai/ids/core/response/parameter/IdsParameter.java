/*
 * Carries authorisation credentials as two strings plus a message-queue display flag. mqConfig
 * starts as FALSE when the object is constructed, but the setter accepts null, so readers should
 * still check for null before unboxing.
 */
package kd.ai.ids.core.response.parameter;

/**
 * IDS 参数：授权应用（看板、问答授权）的 id 与密钥，以及是否启用消息队列配置
 */
public class IdsParameter {

    /**
     * 授权应用 id（数字字符串）
     */
    private String authorityAppId;

    private String authorityAppSecret;

    /**
     * 是否显示消息队列配置，未设置时为 false
     */
    private Boolean mqConfig = Boolean.FALSE;

    public IdsParameter() {
    }

    public String getAuthorityAppId() {
        return authorityAppId;
    }

    public void setAuthorityAppId(String authorityAppId) {
        this.authorityAppId = authorityAppId;
    }

    public String getAuthorityAppSecret() {
        return authorityAppSecret;
    }

    public void setAuthorityAppSecret(String authorityAppSecret) {
        this.authorityAppSecret = authorityAppSecret;
    }

    public Boolean getMqConfig() {
        return mqConfig;
    }

    public void setMqConfig(Boolean mqConfig) {
        this.mqConfig = mqConfig;
    }
}
