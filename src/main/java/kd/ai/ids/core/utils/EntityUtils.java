/*
 * Collects the head entities hung on a domain-model catalog tree, either as Entity objects or as
 * EntityTable objects carrying only the entity name.
 */
package kd.ai.ids.core.utils;

import java.util.ArrayList;
import java.util.List;

import kd.ai.ids.core.entity.model.Entity;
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
        for (Entity entity : getHeadEntityList(catalog)) {
            // Only the entity name is copied into the table object.
            EntityTable table = new EntityTable();
            table.setName(entity.getName());
            tables.add(table);
        }
        return tables;
    }

    /**
     * 目录树中各节点挂接的表头实体，按目录顺序；目录为 null 时为空
     */
    public static List<Entity> getHeadEntityList(EntityCatalog catalog) {
        List<Entity> entities = new ArrayList<>();
        collect(catalog, entities);
        return entities;
    }

    /**
     * Pre-order recursion: a node's own entity comes before those of its children, and null nodes,
     * entities or child lists are skipped.
     */
    private static void collect(EntityCatalog node, List<Entity> entities) {
        if (node == null) {
            return;
        }
        if (node.getEntity() != null) {
            entities.add(node.getEntity());
        }
        if (node.getChildren() != null) {
            for (EntityCatalog child : node.getChildren()) {
                collect(child, entities);
            }
        }
    }
}
