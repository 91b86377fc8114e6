/* Stand-in for the platform: a group by over a data set's rows, with sums. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** finish() gives one row per group (in the order groups first occur): the group fields and each sum. */
public class GroupbyDataSet {

    private final List<Map<String, Object>> rows;
    private final String[] groupFields;
    private final Map<String, String> sums = new LinkedHashMap<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** Adds the sum of a field, named alias; empty values are left out (no values: empty). */
    public GroupbyDataSet sum(String field, String alias) {
        sums.put(alias, field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String f : groupFields) {
                    group.put(f, row.get(f));
                }
                for (String alias : sums.keySet()) {
                    group.put(alias, null);
                }
                groups.put(key, group);
            }
            for (Map.Entry<String, String> s : sums.entrySet()) {
                Object v = row.get(s.getValue());
                if (v != null && !"".equals(v.toString())) {
                    BigDecimal sum = (BigDecimal) group.get(s.getKey());
                    BigDecimal add = new BigDecimal(v.toString());
                    group.put(s.getKey(), sum == null ? add : sum.add(add));
                }
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
