/* Stand-in for the platform: the data set engine, working in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /** A data set of the rows of the inputs, one after the other. */
    public DataSet createDataSet(Input[] inputs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.rows());
        }
        return new DataSet(rows);
    }

    @Override
    public String toString() {
        return "Algo " + key;
    }
}
