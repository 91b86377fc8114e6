/* Stand-in for the platform: a chart of points joined by lines. */
package kd.bos.form.chart;

import kd.bos.dataentity.entity.LocaleString;

public class PointLineChart extends Chart {

    /** The chart's title. */
    public void setName(LocaleString name) {
        show("name", name);
    }
}
