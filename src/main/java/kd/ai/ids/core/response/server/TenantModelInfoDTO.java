/*
 * Holds a tenant's domain-model sync state as a plain bean: an int sync count that starts at 0 and
 * a nullable force-sync flag whose null means no forced sync.
 */
package kd.ai.ids.core.response.server;

/**
 * 租户领域模型的同步信息
 */
public class TenantModelInfoDTO {

    /**
     * 已同步（上传）领域模型的次数，0 表示从未同步
     */
    private int count;

    /**
     * 强制同步标记，取 ForceSyncEnum 的 key；为空表示不强制
     */
    private Integer forceSync;

    public TenantModelInfoDTO() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getForceSync() {
        return forceSync;
    }

    public void setForceSync(Integer forceSync) {
        this.forceSync = forceSync;
    }
}
