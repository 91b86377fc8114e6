/* Stand-in for the platform: a query condition, evaluated in memory against the stand-in store's objects. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Tests a condition, a property path compared with a value, against objects in memory. test checks
 * the condition itself, then each and-condition, then each or-condition, in the order they were
 * added, so a.and(b).or(c) means (a and b) or c. testAll needs every non-null filter to hold. A
 * path through an entry collection gives one value per row and matches if any row does. A
 * referenced object counts as its primary key, numbers and dates compare numerically, and null
 * equals an empty string. like and ftlike drop each % and test containment. An unknown comparison
 * throws only when tested.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the object meets this condition. */
    public boolean test(DynamicObject o) {
        boolean ok = self(o);
        for (QFilter f : ands) {
            ok = ok && f.test(o);
        }
        for (QFilter f : ors) {
            ok = ok || f.test(o);
        }
        return ok;
    }

    /** True when the object meets every condition. */
    public static boolean testAll(QFilter[] filters, DynamicObject o) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean self(DynamicObject o) {
        List<Object> actuals = values(o, property);
        boolean any = false;
        for (Object actual : actuals) {
            any = any || match(actual);
        }
        return actuals.isEmpty() ? match(null) : any;
    }

    /** The values a path reaches; entry fields ("entry.field") give one value per row. */
    private static List<Object> values(DynamicObject o, String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = o.get(path.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                List<Object> out = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) head) {
                    out.addAll(values(row, path.substring(dot + 1)));
                }
                return out;
            }
        }
        Object v = o.get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return new ArrayList<>(Arrays.asList(v));
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
            case "not in":
                boolean in = false;
                for (Object v : list(value)) {
                    in = in || same(actual, v);
                }
                return "in".equals(cp) == in;
            case "like":
            case "ftlike":
                String pattern = String.valueOf(value).replace("%", "");
                return actual != null && actual.toString().contains(pattern);
            case "is null":
                return actual == null || "".equals(actual.toString());
            case "is not null":
                return actual != null && !"".equals(actual.toString());
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static Collection<?> list(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) v) {
                out.add(l);
            }
            return out;
        }
        return Arrays.asList(v);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || (a == null && "".equals(String.valueOf(b))) || (b == null && "".equals(String.valueOf(a)));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return standin.Store.truth(a) == standin.Store.truth(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter f : ands) {
            sb.append(" and (").append(f).append(')');
        }
        for (QFilter f : ors) {
            sb.append(" or (").append(f).append(')');
        }
        return sb.toString();
    }
}
