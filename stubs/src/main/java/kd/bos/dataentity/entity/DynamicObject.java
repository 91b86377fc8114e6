/* Stand-in for the platform: a data object whose properties are given by its DynamicObjectType. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Values are kept by property name. A name with dots ("org.number") reads through referenced
 * objects; "x_id" reads the primary key of the object referenced by x.
 */
public class DynamicObject {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                    values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names of the values this object holds. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        // A name that matches no held value, property, dotted path or "_id" reference gives null
        // in this stub, whereas the platform throws when the type has no such property.
        return null;
    }

    public Object get(int index) {
        return get(type.getProperty(index).getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    /**
     * This stub always reads the value held under "id"; the platform reads the property the type
     * marks as its primary key, whatever its name.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && standin.Store.truth(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** As getBigDecimal(name), but with nullable an empty value gives null rather than zero. */
    public BigDecimal getBigDecimal(String name, boolean nullable) {
        Object v = get(name);
        return nullable && (v == null || "".equals(v)) ? null : getBigDecimal(name);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : v instanceof Number ? new Date(((Number) v).longValue()) : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null || v.toString().isEmpty()) {
            return 0L;
        }
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : new BigDecimal(v.toString()).longValue();
    }

    /** The values; a referenced object shows by its name, number or id (a material refers to itself as its master). */
    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.values.get("name") != null ? ref.values.get("name") : ref.values.get("number") != null ? ref.values.get("number") : ref.getPkValue();
            }
            shown.put(e.getKey(), v);
        }
        return shown.toString();
    }
}
