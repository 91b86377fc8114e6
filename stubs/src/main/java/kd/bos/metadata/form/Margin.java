/* Stand-in for the platform: a control's margins. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setRight(String right) {
        sides.put("r", right);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    Map<String, Object> toMap() {
        return sides;
    }
}
