/*
 * Hands out the product version, which is kept as one constant; the class has no instances.
 */
package kd.ai.ids.plugin.tool;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 产品版本，与构建版本一致
     */
    private static final String PRODUCT_VERSION = "1.0.0";

    private CommonTools() {
    }

    /**
     * 当前产品版本
     */
    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }
}
