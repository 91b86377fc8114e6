/*
 * A bill list control that adds only a field holding a filter item provider, which is set through
 * its setter.
 */
package kd.ai.ids.plugin.control;

import kd.bos.list.BillList;

/**
 * 维度筛选列表控件：列出虚拟实体的维度值，数据来自维度数据提供者
 */
public class IdsF7BillList extends BillList {

    /**
     * 维度数据提供者
     */
    private FilterItemProvider filterItemProvider;

    public void setFilterItemProvider(FilterItemProvider filterItemProvider) {
        this.filterItemProvider = filterItemProvider;
    }
}
