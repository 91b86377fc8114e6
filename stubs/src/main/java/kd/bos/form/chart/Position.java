/* Stand-in for the platform: a side of a chart. */
package kd.bos.form.chart;

public enum Position {
    right
}
