/* Stand-in for the platform: read-only queries on the stand-in store; rows hold the selected fields by name ("org.number" too). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** Rows of the selected fields ("a, b.c, d as e") of the records meeting the filters, ordered ("f desc") and cut to top (-1 for all). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = sorted(Store.query(entity, filters), orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject o : found) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String f : selectFields.split(",")) {
                String[] parts = f.trim().split("\\s+(?i:as)\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Object v = o.get(parts[0]);
                row.set(parts.length > 1 ? parts[1] : parts[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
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

    /** Sorts by "field [asc|desc], …". */
    static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(o -> key(o.get(w[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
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
