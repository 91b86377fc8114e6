/* Stand-in for the platform: gives a bill list its rows. This one reads the listed entity's stored records with the list's filters and order; plug-ins supply their own. */
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class ListDataProvider {

    private String entityId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final List<IListColumn> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();
    private List<DynamicObject> matched = new ArrayList<>();

    /** The list tells its provider what it lists, with which conditions, order and columns before it asks for rows. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        if (filters != null) {
            qFilters.addAll(filters);
        }
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public void setListFields(List<IListColumn> columns) {
        listFields.clear();
        listFields.addAll(columns);
    }

    /** The list's conditions; the list's text form joins them with " AND ". */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The order the user sorted by ("field asc|desc, …"), or null. */
    public String getOrderByExpr() {
        return orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** A page of rows: limit rows from row start on; the query result keeps the page and the count of all matches. */
    public DynamicObjectCollection getData(int start, int limit) {
        matched = entryLines(Store.query(entityId, qFilters.toArray(new QFilter[0])));
        if (orderByExpr != null && !orderByExpr.trim().isEmpty()) {
            matched.sort(order(orderByExpr));
        }
        DynamicObjectCollection page = new DynamicObjectCollection(Store.type(entityId), null);
        for (int i = Math.max(start, 0); i < matched.size() && i < start + limit; i++) {
            page.add(matched.get(i));
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(matched.size());
        return page;
    }

    /**
     * A list with columns of entry fields shows a line per entry row (per sub-entry row when it shows
     * those): the record's values with the row's; the line keeps the record's primary key.
     */
    private List<DynamicObject> entryLines(List<DynamicObject> records) {
        Meta.Form meta = Meta.form(entityId);
        List<String> shown = new ArrayList<>();
        for (IListColumn c : listFields) {
            shown.add(meta == null ? null : meta.entryOf(c.getListFieldKey().split("\\.")[0]));
        }
        List<String> path = new ArrayList<>();
        for (String entry : meta == null ? new ArrayList<String>() : meta.entries.keySet()) {
            Map<String, ?> subs = meta.subEntries.get(entry);
            for (String sub : subs == null ? new ArrayList<String>() : subs.keySet()) {
                if (path.isEmpty() && shown.contains(sub)) {
                    path.add(entry);
                    path.add(sub);
                }
            }
            if (path.isEmpty() && shown.contains(entry)) {
                path.add(entry);
            }
        }
        if (path.isEmpty()) {
            return records;
        }
        List<DynamicObject> lines = new ArrayList<>();
        for (DynamicObject record : records) {
            addLines(record, record, path, 0, lines);
        }
        return lines;
    }

    private static void addLines(DynamicObject record, DynamicObject line, List<String> path, int level, List<DynamicObject> lines) {
        Object rows = level < path.size() ? line.get(path.get(level)) : null;
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
            lines.add(line);
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            DynamicObject merged = new DynamicObject(record.getDynamicObjectType());
            merged.getValues().putAll(line.getValues());
            for (Map.Entry<String, Object> v : row.getValues().entrySet()) {
                if (!"id".equals(v.getKey()) && !"seq".equals(v.getKey())) {
                    merged.set(v.getKey(), v.getValue());
                }
            }
            addLines(record, merged, path, level + 1, lines);
        }
    }

    /** The totals of the list's summed number columns over all matching rows (a provider that reads its own rows: over its page). */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> out = new ArrayList<>();
        List<DynamicObject> rows = matched.isEmpty() && queryResult.getCollection() != null ? queryResult.getCollection() : matched;
        for (IListColumn c : listFields) {
            if (c instanceof DecimalListColumn && ((DecimalListColumn) c).getSummary() == 1) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject o : rows) {
                    Object v = o.get(c.getListFieldKey());
                    if (v != null && !"".equals(v.toString())) {
                        sum = sum.add(new BigDecimal(v.toString()));
                    }
                }
                out.add(new SummaryResult(c.getListFieldKey(), sum, 1));
            }
        }
        return out;
    }

    private static Comparator<DynamicObject> order(String expr) {
        Comparator<DynamicObject> cmp = null;
        for (String term : expr.split(",")) {
            String[] parts = term.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String field = parts[0];
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(field), b.get(field));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp == null ? (a, b) -> 0 : cmp;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
