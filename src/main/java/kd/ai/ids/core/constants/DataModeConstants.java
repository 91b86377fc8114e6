/*
 * Defines the data warehouse layers as an enum whose constant names equal their codes. Each layer
 * has a display name and a sort index from 1 to 5.
 */
package kd.ai.ids.core.constants;

/**
 * 数据模型（数仓分层）常量
 */
public final class DataModeConstants {

    /**
     * 数仓分层：常量名即层编码，index 为目录的排列顺序
     */
    public enum DwLevel {
        /** 贴源层 */
        ods("ods", "贴源层", 1),
        /** 明细层 */
        dwd("dwd", "明细层", 2),
        /** 汇总层 */
        dws("dws", "汇总层", 3),
        /** 应用层 */
        ads("ads", "应用层", 4),
        /** 其他 */
        other("other", "其他", 5);

        private final String level;

        private final String name;

        private final int index;

        DwLevel(String level, String name, int index) {
            this.level = level;
            this.name = name;
            this.index = index;
        }

        public String getLevel() {
            return level;
        }

        public int getIndex() {
            return index;
        }

        /**
         * 是否为某一层的常量名（区分大小写，与 valueOf 一致）
         */
        public static boolean contains(String level) {
            // Compares against the constant name exactly, so "ODS" returns false, just as valueOf
            // would reject it; null also returns false.
            for (DwLevel value : values()) {
                if (value.name().equals(level)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 层编码的显示名；未知编码原样返回
         */
        public static String parseName(String level) {
            // Matches the code ignoring case, so "DWD" gives the detail-layer name. Null or
            // unknown codes come back unchanged; for example, "tmp" returns "tmp".
            for (DwLevel value : values()) {
                if (value.level.equalsIgnoreCase(level)) {
                    return value.name;
                }
            }
            return level;
        }
    }

    private DataModeConstants() {
    }
}
