/*
 * Lists the ids of the sales-forecast apps and can gather them into a set.
 */
package kd.ai.ids.core.enumtype;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 销售预测类数据应用的应用 id
 */
public enum DataappSalesForecastEnum {

    /** 智能销售预测 */
    SSF("app_ssf");

    private final String id;

    DataappSalesForecastEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * 全部销售预测应用的 id
     */
    public static Set<String> getAllAppIdSet() {
        // Builds a new LinkedHashSet on each call, which keeps declaration order and lets callers
        // change their copy freely. With one constant it holds just "app_ssf".
        Set<String> idSet = new LinkedHashSet<>();
        for (DataappSalesForecastEnum value : values()) {
            idSet.add(value.id);
        }
        return idSet;
    }
}
