/* Stand-in for the platform: the values chosen in a list's filter container, by field ("periodid.id" → [pk]). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for a field, or null when none. */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    /** Chooses the values of a field; no values removes its filter. */
    public void setFilter(String fieldName, List<Object> values) {
        if (values == null || values.isEmpty()) {
            filters.remove(fieldName);
        } else {
            filters.put(fieldName, new ArrayList<>(values));
        }
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
