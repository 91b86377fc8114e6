/* Stand-in for the platform: saves data objects into the stand-in store; new objects and entry rows get ids. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;

/**
 * A save writes the values the object holds over the stored record with its id (an object loaded
 * with some fields changes only those), or adds a new record. Values are first turned into what
 * their properties hold: a base data id becomes the referenced record, a text a number or date.
 */
public class SaveServiceHelper {

    /** Saves each object under its entity; returns the saved objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        List<Object> saved = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            store(o.getDynamicObjectType().getName(), o, true);
            saved.add(o);
        }
        return saved.toArray();
    }

    /** The save operation of an entity on the objects; the result lists the saved ids. */
    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataEntities) {
            result.getSuccessPkIds().add(store(entity, o, true));
        }
        return result;
    }

    /** Writes the objects' values over their stored records (entry rows over the stored rows with their ids); objects not in the store are left out. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            if (o.getDynamicObjectType() instanceof MainEntityType) {
                store(o.getDynamicObjectType().getName(), o, false);
            } else {
                updateEntryRow(o);
            }
        }
    }

    /** Writes an entry row's values over the stored row with its id, in the record holding it. */
    private static void updateEntryRow(DynamicObject row) {
        String entryKey = row.getDynamicObjectType().getName();
        DynamicObject stored = Store.findByEntryRow(entryKey, row.getPkValue());
        if (stored == null) {
            return;
        }
        normalise(row);
        DynamicObject merged = Store.copy(stored);
        for (DynamicObject r : merged.getDynamicObjectCollection(entryKey)) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(r.getPkValue()))) {
                for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                    if (!"seq".equals(e.getKey()) && r.getDynamicObjectType().getProperty(e.getKey()) != null) {
                        r.set(e.getKey(), e.getValue());
                    }
                }
            }
        }
        Store.save(merged);
    }

    private static Object store(String entity, DynamicObject o, boolean insert) {
        Object pk = o.getPkValue();
        DynamicObject stored = pk == null ? null : Store.find(entity, pk);
        if (stored == null && !insert) {
            return null;
        }
        normalise(o);
        DynamicObject merged = stored != null ? Store.copy(stored) : new DynamicObject(Store.type(entity));
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            merged.set(e.getKey(), e.getValue());
        }
        Object id = Store.save(merged);
        o.set("id", id);
        return id;
    }

    /** Turns the object's raw values (and its entry rows') into the values of their properties. */
    private static void normalise(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : new ArrayList<>(o.getValues().entrySet())) {
            IDataEntityProperty p = type == null ? null : type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty && v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    normalise(row);
                }
            } else if (p instanceof MulBasedataProp) {
                if (!(v instanceof MulBasedataDynamicObjectCollection)) {
                    o.set(e.getKey(), Store.convert(p, v));
                }
            } else if (p instanceof BasedataProp) {
                String base = ((BasedataProp) p).getBaseEntityId();
                if (v != null && !(v instanceof DynamicObject) && base != null) {
                    DynamicObject ref = Store.ref(base, v);
                    if (ref != null || "".equals(v.toString()) || "0".equals(v.toString())) {
                        o.set(e.getKey(), ref);
                    }
                }
            } else if (p instanceof FieldProp && v != null && !p.getPropertyType().isInstance(v)) {
                try {
                    o.set(e.getKey(), Store.convert(p, v));
                } catch (RuntimeException notConvertible) {
                    // the raw value is kept
                }
            }
        }
    }
}
