/* Stand-in for the platform: a line of a chart, with its name, values and display properties. */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LineSeries {

    private String name;
    private Number[] data = new Number[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data == null ? new Number[0] : data;
    }

    public void setStack(String stack) {
        props.put("stack", stack);
    }

    public void setLineColor(String color) {
        props.put("lineColor", color);
    }

    public void setItemColor(String color) {
        props.put("itemColor", color);
    }

    public void setPropValue(String property, Object value) {
        props.put(property, value);
    }

    public Object getPropValue(String property) {
        return props.get(property);
    }

    @Override
    public String toString() {
        return name + Arrays.toString(data);
    }
}
