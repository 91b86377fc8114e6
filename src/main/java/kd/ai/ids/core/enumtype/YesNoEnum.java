/*
 * Yes and no as int 1 or 0, with a string form for fields stored as text.
 */
package kd.ai.ids.core.enumtype;

/**
 * 是/否：数值 1/0，也可取字符串形式（用于按文本存储的字段）
 */
public enum YesNoEnum {

    /** 是 */
    YES(1),
    /** 否 */
    NO(0);

    private final int key;

    YesNoEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        // Gives "1" for YES and "0" for NO.
        return String.valueOf(key);
    }
}
