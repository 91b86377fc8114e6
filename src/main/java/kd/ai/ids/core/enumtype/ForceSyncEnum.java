/*
 * Two positive force-sync flags for tenant domain models. The not-forced value 0 has no constant.
 */
package kd.ai.ids.core.enumtype;

/**
 * 租户领域模型的强制同步标志（0 不强制）
 */
public enum ForceSyncEnum {

    /** 强制更新 */
    FORCE_UPDATE(1),
    /** 产品升级后强制更新 */
    UPGRADE_FORCE_UPDATE(2);

    private final int key;

    ForceSyncEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
