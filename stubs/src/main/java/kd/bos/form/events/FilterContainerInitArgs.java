/* Stand-in for the platform: fired when a list's filter container is built; plug-ins set its columns' defaults. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> filterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> filterColumns, List<FilterColumn> fastFilterColumns) {
        super(source);
        this.filterColumns = filterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    /** The common filter column of a field ("status", "orgid.number"…), or null when there is none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : filterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }

    /** The fast (search) filter columns; plug-ins may remove some. */
    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
