/* Stand-in for the platform: read-only queries on the stand-in store; rows hold the selected fields by name ("org.number", "entry.qty" too). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * A field of an entry ("billentry.qty", "entry.subentry.value1") gives one row per entry row, as a
 * database join would; a record whose entry has no rows gives one row with empty entry fields.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** Rows of the selected fields ("a, b.c, d as e") of the records meeting the filters, ordered ("f desc") and cut to top (-1 for all). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        // Parses the selected fields, then filters, sorts and cuts rows in memory over the store's
        // records. The platform instead turns the same arguments into a database query.
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?i:as)\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(parts);
            }
        }
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject o : sorted(flatRecords(entity, paths, filters), orderBy)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] f : fields) {
                Object v = value(o, f[0]);
                row.set(f.length > 1 ? f[1] : f[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : sorted(Store.query(entity, filters), orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }

    /**
     * Copies of the records meeting the filters, one per combination of entry rows the paths reach:
     * in each copy such an entry holds only that row. The filters are checked on each copy.
     */
    static List<DynamicObject> flatRecords(String entity, List<String> paths, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.query(entity, filters)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String path : paths) {
                entries.addAll(entryPaths(o.getDynamicObjectType(), path));
            }
            for (DynamicObject flat : flatten(o, "", entries)) {
                if (QFilter.testAll(filters, flat)) {
                    out.add(flat);
                }
            }
        }
        return out;
    }

    /** The entries on a path: "e.sub.qty" gives "e" and "e.sub" when both are entries. */
    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> out = new ArrayList<>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = type == null ? null : type.getProperty(seg);
            if (!(p instanceof DynamicCollectionProperty)) {
                break;
            }
            out.add(prefix + seg);
            prefix = prefix + seg + ".";
            type = ((DynamicCollectionProperty) p).getItemType();
        }
        return out;
    }

    private static List<DynamicObject> flatten(DynamicObject o, String prefix, Set<String> entries) {
        List<DynamicObject> out = new ArrayList<>();
        out.add(shallowCopy(o));
        for (String entry : entries) {
            String name = entry.startsWith(prefix) ? entry.substring(prefix.length()) : "";
            if (name.isEmpty() || name.contains(".")) {
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
            List<DynamicObject> variants = new ArrayList<>();
            for (DynamicObject row : rows) {
                variants.addAll(flatten(row, entry + ".", entries));
            }
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject partial : out) {
                if (variants.isEmpty()) {
                    partial.set(name, new DynamicObjectCollection(rows.getDynamicObjectType(), partial));
                    next.add(partial);
                }
                for (DynamicObject v : variants) {
                    DynamicObject c = shallowCopy(partial);
                    DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                    one.add(v);
                    c.set(name, one);
                    next.add(c);
                }
            }
            out = next;
        }
        return out;
    }

    private static DynamicObject shallowCopy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        c.getValues().clear();
        c.getValues().putAll(o.getValues());
        c.setParent(o.getParent());
        return c;
    }

    /** The value a path reaches through references and (flattened) entries; null past an empty entry. */
    static Object value(DynamicObject o, String path) {
        Object cur = o;
        for (String seg : path.split("\\.")) {
            if (cur instanceof DynamicObjectCollection && !(cur instanceof MulBasedataDynamicObjectCollection)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) cur;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(seg);
        }
        return cur;
    }

    /** Sorts by "field [asc|desc], …". */
    static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(o -> key(value(o, w[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        return v instanceof Comparable ? (Comparable) v : v == null ? null : v.toString();
    }
}
