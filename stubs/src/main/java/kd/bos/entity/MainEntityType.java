/* Stand-in for the platform: the main entity of a form, bill or base data. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity and each entry entity (sub-entries too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType row = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                all.put(p.getName(), row);
                addEntries(row, all);
            }
        }
    }

    public void registerComplexProperty(IDataEntityProperty property) {
        addProperty(property);
    }

    public void registerSimpleProperty(IDataEntityProperty property) {
        addProperty(property);
    }
}
