/* Stand-in for the platform: loads data objects of an entity from the stand-in store (copies: edits reach the store only through a save). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Loading with selected fields ("id,name,org.number") gives objects of a type holding only the
 * selected properties (and the primary key); loading by an entity name or its full type gives
 * whole objects.
 */
public class BusinessDataServiceHelper {

    /** A new, unsaved object of an entity, with its fields' default values. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    /** The objects with these primary keys, with the properties of the given type, in the order of the keys. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject stored = Store.find(type.getName(), pk);
                if (stored != null) {
                    out.add(project(stored, type, false));
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    /** The objects meeting the filters with the selected properties, ordered ("f desc") and cut to top (-1 for all). */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = subType(entity, selectProperties);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.sorted(Store.query(entity, filters), orderBy)) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(project(o, type, true));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The whole object with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, Store.type(entity));
    }

    /** The object with this primary key, with the properties of the given type, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = load(new Object[]{pk}, type);
        return found.length == 0 ? null : found[0];
    }

    /** The first whole object meeting the filters, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first object meeting the filters, with the selected properties, or null. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    /** A type of the entity holding its primary key and the properties the selected fields start with. */
    private static DynamicObjectType subType(String entity, String selectProperties) {
        MainEntityType full = Store.type(entity);
        MainEntityType sub = full instanceof BillEntityType ? new BillEntityType(entity) : new MainEntityType(entity);
        sub.setDisplayName(full.getDisplayName());
        sub.setAlias(full.getAlias());
        sub.addProperty(full.getProperty("id"));
        for (String f : selectProperties.split(",")) {
            String top = f.trim().split("\\.")[0];
            if (!top.isEmpty() && full.getProperty(top) != null) {
                sub.addProperty(full.getProperty(top));
            }
        }
        return sub;
    }

    /**
     * An object with the values of the type's properties (all of them for the entity's own type). A
     * stored object is copied; a fresh one (a copy from Store.query that nothing else holds) is used
     * itself, or gives its entry rows.
     */
    private static DynamicObject project(DynamicObject stored, DynamicObjectType type, boolean fresh) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        boolean whole = true;
        for (IDataEntityProperty p : stored.getDynamicObjectType().getProperties()) {
            whole = whole && names.contains(p.getName());
        }
        if (whole) {
            return fresh ? stored : Store.copy(stored);
        }
        DynamicObject o = new DynamicObject(type);
        o.getValues().clear();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                Object storedRows = stored.getValues().get(name);
                if (storedRows instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) storedRows) {
                        DynamicObject r = fresh ? row : Store.copy(row);
                        r.setParent(o);
                        rows.add(r);
                    }
                }
            } else if (stored.getValues().containsKey(name) || stored.getDynamicObjectType().getProperty(name) != null) {
                o.set(name, stored.get(name));
            }
        }
        return o;
    }
}
