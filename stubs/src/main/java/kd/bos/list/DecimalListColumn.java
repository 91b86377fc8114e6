/* Stand-in for the platform: a number column of a bill list, which may show a total. */
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    private int summary;
    private boolean zeroShow;

    /** 1 shows the column's total under the list. */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
