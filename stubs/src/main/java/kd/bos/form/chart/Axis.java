/* Stand-in for the platform: an axis of a chart, with its name, kind and display properties (data, axisTick…). */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {

    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public void setPropValue(String property, Object value) {
        props.put(property, value);
    }

    public Object getPropValue(String property) {
        return props.get(property);
    }

    @Override
    public String toString() {
        return name + " (" + type + ")" + (props.containsKey("data") ? " " + props.get("data") : "");
    }
}
