/*
 * Carries two nullable Integer flags, one per feature, as plain bean properties. Each holds an
 * EnableEnum key, and null means the flag was never set.
 */
package kd.ai.ids.core.entity.model;

/**
 * 授权客户端：看板与问答功能是否启用
 */
public class AuthorityClient {

    /**
     * 问答是否启用，取 EnableEnum 的 key
     */
    private Integer enableGpt;

    /**
     * 仪表盘是否启用，取 EnableEnum 的 key
     */
    private Integer enableSuperset;

    public AuthorityClient() {
    }

    public Integer getEnableGpt() {
        return enableGpt;
    }

    public void setEnableGpt(Integer enableGpt) {
        this.enableGpt = enableGpt;
    }

    public Integer getEnableSuperset() {
        return enableSuperset;
    }

    public void setEnableSuperset(Integer enableSuperset) {
        this.enableSuperset = enableSuperset;
    }
}
