/*
 * Holds the single non-standard version key "bic". There is no constant for the standard edition.
 */
package kd.ai.ids.core.enumtype;

/**
 * IDS 版本（TenantDTO.idsVersion，比较时忽略大小写）；其他值按标准版处理
 */
public enum IdsVersionEnum {

    /** BIC 版 */
    BIC("bic");

    private final String key;

    IdsVersionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
