/*
 * Builds a point-line trend chart from a JSON payload. refreshAnaYearTrend clears the chart and
 * applies the shared base settings. It then creates a category x axis from "ftimeList" and a value
 * y axis, and turns each "valueArray" entry into a line series plus a legend entry. It sets the
 * legend last and refreshes the chart. Entries carrying an algorithmId are drawn dashed with
 * hollow points and colours from AL_COLOR. Other entries are drawn solid with filled points,
 * colours from LINE_COLOR and the SVG_LINE legend icon.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.query.data.FilterItemQuery;
import kd.ai.ids.core.utils.CommonUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.util.StringUtils;

public class ModelAnalysisChart {
    private static final String[] AL_COLOR = {"#F273B5", "#6682F5", "#45DAD1"};
    private static final String[] LINE_COLOR = {"#8F8F8F", "#C8A786", "#40A9FF"};
    private static final String[] BAR_COLOR = {"#40a9ff", "#45dad1", "#73d13d", "#9f69e2"};
    private static final String SVG_LINE = "path://M960 521.728c0 75.84-62.08 137.856-137.792 137.856L201.856 659.584C126.016 659.584 64 597.568 64 521.728L64 502.336c0-75.84 62.016-137.856 137.856-137.856l620.352 0C897.92 364.416 960 426.496 960 502.336L960 521.728z";
    private static final String SVG_SQUARE = "path://M1024 127.937531v767.625183c0 70.665495-57.272035 127.937531-127.937531 127.93753h-767.625183c-70.665495 0-127.937531-57.272035-127.93753-127.93753v-767.625183c0-70.665495 57.272035-127.937531 127.93753-127.937531h767.625183c70.665495 0 127.937531 57.272035 127.937531 127.937531z";

    /**
     * 生成年份指标预测的趋势图
     */
    public void refreshAnaYearTrend(JSONObject dataJo, FilterItemQuery filterItemQuery, PointLineChart pointLineChart) {
        // Cleared first because every call adds the axes and all series again.
        pointLineChart.clearData();
        pointLineChart.setName(new LocaleString(""));
        baseSettingChart(pointLineChart);

        // 时间
        JSONArray ftimeJa = CommonUtil.emptyIfNull(dataJo.getJSONArray("ftimeList"));
        List<String> xData = ftimeJa.toJavaList(String.class);
        // The y axis is named after the filter query's value type, so filterItemQuery and its
        // getPrevaluetypeDTO() must not be null here.
        setAxisYearTrend(pointLineChart, ResManager.loadKDString("日期", "ModelAnalysisFormPlugin_0", "ai-ids-plugin"), filterItemQuery.getPrevaluetypeDTO().getName(), xData);

        // 指标
        JSONArray valueArray = dataJo.getJSONArray("valueArray");
        // The 4 is only an initial capacity; the list grows with the number of entries.
        List<Map<String, Object>> legendData = new ArrayList<>(4);
        if (valueArray != null && !valueArray.isEmpty()) {
            // Each kind of series keeps its own counter. For entries [algorithm, plain, algorithm]
            // the colours are AL_COLOR[0], LINE_COLOR[0], AL_COLOR[1].
            int lineIndex = 0;
            int alIndex = 0;
            for (int j = 0; j < valueArray.size(); j++) {
                JSONObject valueJo = valueArray.getJSONObject(j);
                String algorithmId = valueJo.getString("algorithmId");
                JSONArray valueJa = CommonUtil.emptyIfNull(valueJo.getJSONArray("value"));
                List<Double> numbers = valueJa.toJavaList(Double.class);
                String name = valueJo.getString("label");
                Map<String, Object> map = new HashMap<>();
                map.put("name", name);
                // Stored as Number[] because setLineSeriesYearTrend casts the "data" value to that
                // type.
                map.put("data", numbers.toArray(new Number[0]));
                if (StringUtils.isNotEmpty(algorithmId)) {
                    Map<String, Object> lineStyle = new HashMap<>();
                    lineStyle.put("type", "dashed");
                    map.put("lineStyle", lineStyle);
                    map.put("symbol", "emptyCircle");
                    // The palette has three colours, so a fourth algorithm series gets a null
                    // colour from getAlColor.
                    map.put("lineColor", getAlColor(alIndex));
                    // A null icon makes createLegend leave out the "icon" key.
                    legendData.add(createLegend(name, null));
                    alIndex++;
                } else {
                    Map<String, Object> lineStyle = new HashMap<>();
                    lineStyle.put("type", "solid");
                    map.put("lineStyle", lineStyle);
                    map.put("symbol", "circle");
                    map.put("lineColor", getLineColor(lineIndex));
                    legendData.add(createLegend(name, SVG_LINE));
                    lineIndex++;
                }

                // The keys put in the map must match the ones setLineSeriesYearTrend reads;
                // "stack" is never put, so the series stack is null.
                setLineSeriesYearTrend(pointLineChart, map);
            }
        }
        // Runs even when valueArray is null or empty, which gives an empty legend.
        setLegendData(pointLineChart, legendData);
        pointLineChart.refresh();
    }

    /**
     * Returns null for any index outside the palette, negative ones included; the two getters
     * below work the same way.
     */
    private String getLineColor(int i) {
        return i >= 0 && i < LINE_COLOR.length ? LINE_COLOR[i] : null;
    }

    private String getBarColor(int i) {
        return i >= 0 && i < BAR_COLOR.length ? BAR_COLOR[i] : null;
    }

    private String getAlColor(int i) {
        return i >= 0 && i < AL_COLOR.length ? AL_COLOR[i] : null;
    }

    /**
     * 创建图例的Map
     */
    private Map<String, Object> createLegend(String name, String icon) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        if (StringUtils.isNotEmpty(icon)) {
            map.put("icon", icon);
        }
        return map;
    }

    /**
     * 基本图表设置
     */
    public void baseSettingChart(Chart chart) {
        chart.setShowTooltip(true);
        chart.setShowTitle(true);
        chart.setShowLegend(true);
        chart.setMerge(false);
        chart.setLegendVertical(false);
        chart.setLegendPropValue("width", "70%");
        chart.setMargin(Position.right, "1%");
    }

    /**
     * Nests the style under "normal". A null or empty style returns null, so the series' lineStyle
     * property is set to null.
     */
    private Map<String, Object> wrapLineStyle(Map<String, Object> lineStyle) {
        if (lineStyle == null || lineStyle.isEmpty()) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("normal", lineStyle);
        return map;
    }

    /**
     * 构建年份趋势折线系列
     */
    public void setLineSeriesYearTrend(Chart chart, Map<String, Object> settings) {
        String name = (String) settings.get("name");
        Number[] number = (Number[]) settings.get("data");
        String stack = (String) settings.get("stack");
        String lineColor = (String) settings.get("lineColor");
        Map<String, Object> lineStyle = (Map<String, Object>) settings.get("lineStyle");
        LineSeries lineSeries = chart.createLineSeries(name);
        lineSeries.setPropValue("lineStyle", wrapLineStyle(lineStyle));
        lineSeries.setData(number);
        lineSeries.setName(name);
        lineSeries.setStack(stack);
        lineSeries.setLineColor(lineColor);
        lineSeries.setItemColor(lineColor);
        String symbol=(String)settings.get("symbol");
        if(StringUtils.isEmpty(symbol)){
            symbol="emptyCircle";
        }
        lineSeries.setPropValue("symbol", symbol);
    }

    /**
     * The x axis is a category axis whose labels come from xData. Its ticks and split lines are
     * hidden, and both ends of its axis line get the "none" symbol.
     */
    public void setAxisYearTrend(Chart chart, String xAxisName, String yAxisName, List<String> xData) {
        Axis x = chart.createXAxis(xAxisName, AxisType.category);
        chart.createYAxis(yAxisName, AxisType.value);
        x.setPropValue("data", xData);
        // Below are the styles of xAxis
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.FALSE);
        x.setPropValue("axisTick", axisTick);
        Map<String, Object> axisLine = new HashMap<>();
        String[] symbolArr = new String[]{"none", "none"};
        axisLine.put("symbol", symbolArr);
        x.setPropValue("axisLine", axisLine);
        Map<String, Object> splitLine = new HashMap<>();
        splitLine.put("show", Boolean.FALSE);
        x.setPropValue("splitLine", splitLine);
    }

    /**
     * 设置图例
     */
    public void setLegendData(Chart chart, List<Map<String, Object>> data) {
        chart.setLegendPropValue("data", data);
        chart.setLegendPropValue("itemWidth", 20);
        chart.setLegendAlign(XAlign.center, YAlign.top);
    }
}
