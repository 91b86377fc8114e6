package kd.ai.ids.plugin.control;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;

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

    /**
     * 未由插件指定数据提供者时，按页读取维度数据提供者的全部维度值（不带搜索文本）
     */
    @Override
    protected ListDataProvider defaultProvider() {
        if (filterItemProvider == null) {
            return super.defaultProvider();
        }
        return new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                QueryResult result = filterItemProvider.getData(start, limit, null);
                getQueryResult().setCollection(result.getCollection());
                getQueryResult().setDataCount(result.getDataCount());
                return result.getCollection();
            }
        };
    }
}
