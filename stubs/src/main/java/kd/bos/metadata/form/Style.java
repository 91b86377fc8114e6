/* Stand-in for the platform: a control's style. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("margin", margin.toMap());
        }
        return map;
    }
}
