/* Stand-in for the platform: a chart. It keeps the axes, series and options it was given (shown on refresh); a click on a point tells the click listeners with a ChartClickEvent. */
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
    private final Map<String, Object> options = new LinkedHashMap<>();
    private final Map<String, Object> legend = new LinkedHashMap<>();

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

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public Map<String, Object> getLegend() {
        return legend;
    }

    public void setShowTooltip(boolean show) {
        options.put("showTooltip", show);
    }

    public void setShowTitle(boolean show) {
        options.put("showTitle", show);
    }

    public void setShowLegend(boolean show) {
        options.put("showLegend", show);
    }

    public void setMerge(boolean merge) {
        options.put("merge", merge);
    }

    public void setLegendVertical(boolean vertical) {
        legend.put("vertical", vertical);
    }

    public void setLegendPropValue(String property, Object value) {
        legend.put(property, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        legend.put("align", x + " " + y);
    }

    public void setMargin(Position position, String margin) {
        options.put("margin." + position, margin);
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
