/* Stand-in for the platform: a source of rows for a data set. */
package kd.bos.algo;

import java.util.List;
import java.util.Map;

public interface Input {

    /** The rows of this source, each its values by field name (stand-in). */
    List<Map<String, Object>> rows();
}
