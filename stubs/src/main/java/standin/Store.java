/* Stand-in for the platform: the in-memory data store of bills and base data, seeded from the "store" part of a JSON file. */
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;

public final class Store {

    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> LOOSE_TYPES = new HashMap<>();

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
        LOOSE_TYPES.clear();
    }

    /** Adds the records of {"entity": [{…}, …], …}; base data fields name the referenced record's id. */
    public static synchronized void seed(JSONObject store) {
        if (store == null) {
            return;
        }
        // Two passes: every record is in the store (with its id and number) before any reference is resolved.
        Map<DynamicObject, JSONObject> pending = new LinkedHashMap<>();
        for (String entity : store.keySet()) {
            for (Object rec : store.getJSONArray(entity)) {
                JSONObject jo = (JSONObject) rec;
                if (Meta.form(entity) == null && !LOOSE_TYPES.containsKey(entity)) {
                    LOOSE_TYPES.put(entity, looseType(entity, jo));
                }
                DynamicObject o = new DynamicObject(type(entity));
                o.set("id", jo.get("id") == null ? ID.genLongId() : convert(o.getDynamicObjectType().getProperty("id"), jo.get("id")));
                if (jo.containsKey("number")) {
                    o.set("number", jo.getString("number"));
                }
                rows(entity).add(o);
                pending.put(o, jo);
            }
        }
        for (Map.Entry<DynamicObject, JSONObject> e : pending.entrySet()) {
            fill(e.getKey(), e.getValue());
        }
    }

    /** The type of an entity: from its metadata, else made from its seed records' keys. */
    public static synchronized MainEntityType type(String entity) {
        Meta.Form form = Meta.form(entity);
        if (form != null) {
            return form.entityType();
        }
        MainEntityType t = LOOSE_TYPES.get(entity);
        return t != null ? t : looseType(entity, new JSONObject());
    }

    /** The type of an entity without metadata, made from its seed records; null when none were seeded. */
    public static synchronized MainEntityType seededType(String entity) {
        return LOOSE_TYPES.get(entity);
    }

    private static MainEntityType looseType(String entity, JSONObject sample) {
        MainEntityType t = new MainEntityType(entity);
        t.setAlias("t_" + entity);
        t.addProperty(Meta.property("id", "long"));
        for (String key : sample.keySet()) {
            if (!"id".equals(key)) {
                t.addProperty(Meta.property(key, "text"));
            }
        }
        return t;
    }

    private static void fill(DynamicObject o, JSONObject jo) {
        for (String key : jo.keySet()) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(key);
            Object raw = jo.get(key);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                int seq = 1;
                for (Object r : (JSONArray) raw) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", seq++);
                    fill(row, (JSONObject) r);
                }
            } else {
                o.set(key, convert(p, raw));
            }
        }
        if (o.get("id") == null || "0".equals(String.valueOf(o.get("id")))) {
            o.set("id", ID.genLongId());
        }
    }

    /** Turns a raw value (as JSON or a plug-in gives it) into the value a property holds. */
    public static Object convert(IDataEntityProperty p, Object v) {
        if (v instanceof LocaleString) {
            v = v.toString();
        }
        if (p instanceof MulBasedataProp) {
            if (v instanceof MulBasedataDynamicObjectCollection) {
                return v;
            }
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(null);
            // a typed text "a,b" names several records
            if (v instanceof String && ((String) v).contains(",")) {
                v = ((String) v).split(",");
            }
            Collection<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                    : v instanceof Collection ? (Collection<?>) v : v == null ? new ArrayList<>() : java.util.Collections.singletonList(v);
            for (Object item : items) {
                DynamicObject ref = ref(((BasedataProp) p).getBaseEntityId(), item);
                if (ref != null) {
                    rows.addBasedata(ref);
                }
            }
            return rows;
        }
        if (p instanceof BasedataProp) {
            return ref(((BasedataProp) p).getBaseEntityId(), v);
        }
        if (v == null || !(p instanceof DynamicSimpleProperty)) {
            return v;
        }
        Class<?> t = p.getPropertyType();
        String s = v.toString();
        if (t == BigDecimal.class) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } else if (t == Integer.class) {
            return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
        } else if (t == Long.class) {
            return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
        } else if (t == Boolean.class) {
            return truth(v);
        } else if (t == Date.class) {
            return date(v);
        } else if (t == String.class) {
            return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : s;
        }
        return v;
    }

    /** Whether a value (not null) means true: Boolean.TRUE, or a text "1" or "true" in any case. */
    public static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        return s.isEmpty() ? null : KDDateUtils.parseDateTime(s);
    }

    /** The record of an entity with this id (or, for a text that is no id, this number). */
    public static synchronized DynamicObject ref(String entity, Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || "".equals(v.toString()) || "0".equals(v.toString())) {
            return null;
        }
        DynamicObject o = find(entity, v);
        if (o == null) {
            for (DynamicObject row : rows(entity)) {
                if (v.toString().equals(row.getString("number"))) {
                    return row;
                }
            }
        }
        return o;
    }

    private static List<DynamicObject> rows(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The stored record with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        for (DynamicObject o : rows(entity)) {
            if (pk != null && pk.toString().equals(String.valueOf(o.getPkValue()))) {
                return o;
            }
        }
        return null;
    }

    /** The stored record of any entity holding a row with this id in its entry of this name, or null. */
    public static synchronized DynamicObject findByEntryRow(String entryKey, Object rowPk) {
        for (List<DynamicObject> list : DATA.values()) {
            for (DynamicObject o : list) {
                Object rows = o.getValues().get(entryKey);
                if (rows instanceof DynamicObjectCollection && !(rows instanceof MulBasedataDynamicObjectCollection)) {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        if (rowPk != null && rowPk.toString().equals(String.valueOf(row.getPkValue()))) {
                            return o;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Copies of the records that meet the filters, in store order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            if (QFilter.testAll(filters, o)) {
                out.add(copy(o));
            }
        }
        return out;
    }

    /** Saves an object (new ones get ids) under its type's name and returns the stored copy's id. */
    public static synchronized Object save(DynamicObject o) {
        if (o.getPkValue() == null || "0".equals(String.valueOf(o.getPkValue()))) {
            o.set("id", ID.genLongId());
        }
        numberRows(o);
        String entity = o.getDynamicObjectType().getName();
        List<DynamicObject> list = rows(entity);
        DynamicObject stored = copy(o);
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(o.getPkValue()).equals(String.valueOf(list.get(i).getPkValue()))) {
                list.set(i, stored);
                return o.getPkValue();
            }
        }
        list.add(stored);
        return o.getPkValue();
    }

    /** Gives the entry rows (and their sub-entry rows) without an id one, and numbers them. */
    private static void numberRows(DynamicObject o) {
        if (o.getDynamicObjectType() == null) {
            return;
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (row.getPkValue() == null || "0".equals(String.valueOf(row.getPkValue()))) {
                        row.set("id", ID.genLongId());
                    }
                    row.set("seq", seq++);
                    numberRows(row);
                }
            }
        }
    }

    /** Removes the records of an entity that meet the filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> list = rows(entity);
        int before = list.size();
        list.removeIf(o -> QFilter.testAll(filters, o));
        return before - list.size();
    }

    /** Removes the records of an entity with these primary keys; returns how many. */
    public static synchronized int deleteByPks(String entity, Object... pks) {
        return delete(entity, new QFilter("id", "in", pks).toArray());
    }

    /** A copy of an object and its entry rows; referenced base data is shared. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        DynamicObject c = new DynamicObject(t);
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = copy(row);
                    r.setParent(c);
                    rows.add(r);
                }
            } else {
                c.set(e.getKey(), v);
            }
        }
        return c;
    }
}
