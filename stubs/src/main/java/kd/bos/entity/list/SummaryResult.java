/* Stand-in for the platform: the total of a list column, shown under the list. */
package kd.bos.entity.list;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    private final String fieldKey;
    private final BigDecimal result;
    private final int summaryType;
    private NumberPrecision numberPrecision;

    /** @param summaryType the kind of total (1: sum) */
    public SummaryResult(String fieldKey, BigDecimal result, int summaryType) {
        this.fieldKey = fieldKey;
        this.result = result;
        this.summaryType = summaryType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public BigDecimal getResult() {
        return result;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }

    /** The total as the list shows it: rounded to its precision when one is set. */
    public String getDisplayValue() {
        if (result == null) {
            return "";
        }
        BigDecimal v = numberPrecision == null ? result
                : result.setScale(numberPrecision.getPrecision(), java.math.RoundingMode.HALF_UP);
        return v.toPlainString();
    }
}
