/*
 * Normalises numeric text into plain decimal notation.
 */
package kd.ai.ids.core.utils;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * 把数值文本规范为普通写法：去掉小数末尾的 0、不用科学计数法，如 "12.00" 为 "12"，"1.5E+3" 为 "1500"；
     * 空值为 "0"，不是数值时原样返回
     */
    public static String normalNum(String num) {
        if (num == null || num.trim().isEmpty()) {
            return "0";
        }
        try {
            // Trailing zeros are removed after parsing, so "0.00" becomes "0" and "100" stays
            // "100"; non-numeric text is returned untrimmed.
            return new BigDecimal(num.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return num;
        }
    }
}
