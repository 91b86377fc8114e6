/* Stand-in for the platform: a chart. It keeps the axes and series it was given (shown on refresh) and ignores display options and legend; a click on a point tells the click listeners with a ChartClickEvent. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;

public class Chart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();

    public LineSeries createLineSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    /** The stand-in draws no options or legend: the setters below keep nothing. */
    public void setShowTooltip(boolean show) {
    }

    public void setShowTitle(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setMerge(boolean merge) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setLegendPropValue(String property, Object value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setMargin(Position position, String margin) {
    }

    /** Removes the axes and series. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    /** Draws the chart as it is now. */
    public void refresh() {
        Map<String, Object> drawn = new LinkedHashMap<>();
        drawn.put("x", new ArrayList<>(xAxes));
        drawn.put("y", new ArrayList<>(yAxes));
        drawn.put("series", new ArrayList<>(series));
        show("chart", drawn);
    }

    /** The user clicks a point: its series, its category (x value) and its value. */
    public void clickPoint(String seriesName, String name, Object value) {
        fireClick(new ChartClickEvent(this, seriesName, name, value));
    }
}
