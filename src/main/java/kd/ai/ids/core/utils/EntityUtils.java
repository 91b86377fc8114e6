package kd.ai.ids.core.utils;

import java.util.ArrayList;
import java.util.List;

import kd.ai.ids.core.entity.model.EntityCatalog;
import kd.ai.ids.core.entity.model.EntityTable;

/**
 * 领域模型工具
 */
public final class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 目录树中各节点挂接的表头实体（不含其分录），按目录顺序
     */
    public static List<EntityTable> getHeadEntityTableList(EntityCatalog catalog) {
        List<EntityTable> tables = new ArrayList<>();
        collect(catalog, tables);
        return tables;
    }

    private static void collect(EntityCatalog node, List<EntityTable> tables) {
        if (node == null) {
            return;
        }
        if (node.getEntity() != null) {
            EntityTable table = new EntityTable();
            table.setName(node.getEntity().getName());
            tables.add(table);
        }
        if (node.getChildren() != null) {
            for (EntityCatalog child : node.getChildren()) {
                collect(child, tables);
            }
        }
    }
}
