/*
 * Builds in code an entity type with a text primary key id and two text fields, number and name,
 * each with a display name. It serves a list whose entity has no stored metadata.
 */
package kd.ai.ids.plugin.tool;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * 虚拟实体工具：维度筛选列表使用的实体不在元数据中，运行时构建
 */
public class VirtualEntityTools {

    /**
     * 虚拟实体标识，也是维度筛选列表的实体标识
     */
    public static final String VIRTUAL_ENTITY_ID = "ids_virtual_entity";

    private VirtualEntityTools() {
    }

    /**
     * 构建虚拟实体类型：主键 id（文本，来自维度值或生成）、编码 number、名称 name
     *
     * @return 虚拟实体类型，每次调用返回新的实例
     */
    public static MainEntityType createEntityType() {
        MainEntityType entityType = new MainEntityType(VIRTUAL_ENTITY_ID);
        entityType.setDisplayName(new LocaleString("虚拟实体"));
        // id is a plain property marked as primary key, not a field property, so only number and
        // name carry display names.
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", String.class, null);
        id.setPrimaryKey(true);
        entityType.addProperty(id);
        FieldProp number = new FieldProp("number", String.class, null);
        number.setDisplayName(new LocaleString("编码"));
        entityType.addProperty(number);
        FieldProp name = new FieldProp("name", String.class, null);
        name.setDisplayName(new LocaleString("名称"));
        entityType.addProperty(name);
        return entityType;
    }
}
