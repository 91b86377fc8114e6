/* Stand-in for the platform: a click on a point of a chart; the click listeners receive it as their event. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String seriesName;
    private final String name;
    private final Object value;

    /**
     * @param seriesName the series of the point
     * @param name the point's category (its x value)
     * @param value the point's value
     */
    public ChartClickEvent(Object source, String seriesName, String name, Object value) {
        super(source);
        this.seriesName = seriesName;
        this.name = name;
        this.value = value;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
