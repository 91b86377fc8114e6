/* Stand-in for the platform: a horizontal alignment in a chart. */
package kd.bos.form.chart;

public enum XAlign {
    center
}
