/*
 * Two no-access permission codes, 0 and 2. The permitted code 1 has no constant.
 */
package kd.ai.ids.core.enumtype;

/**
 * 租户的 IDS 使用权限（TenantDTO.idsPermission）。
 * 1 表示有权限，插件只判断下列两种无权限的情况。
 */
public enum IdsPermissionEnum {

    /** 无权限 */
    NO(0),
    /** 权限不可用（如已停用） */
    UNAVAILABLE(2);

    private final int key;

    IdsPermissionEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
