/* Stand-in for the platform: rows read one after another; a group by makes a new data set. */
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet {

    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rows.get(next++));
    }

    /** Groups the rows not yet read by the values of these fields. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), fields);
    }
}
