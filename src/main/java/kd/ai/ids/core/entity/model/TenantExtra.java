/*
 * Holds one extra per-tenant setting: a boxed flag for rebuilding the common task, which is null
 * when unset.
 */
package kd.ai.ids.core.entity.model;

/**
 * 租户扩展信息
 */
public class TenantExtra {

    /**
     * 是否需要重建通用任务，取 YesNoEnum 的 key
     */
    private Integer commonTaskRebuild;

    public TenantExtra() {
    }

    public Integer getCommonTaskRebuild() {
        return commonTaskRebuild;
    }

    public void setCommonTaskRebuild(Integer commonTaskRebuild) {
        this.commonTaskRebuild = commonTaskRebuild;
    }
}
