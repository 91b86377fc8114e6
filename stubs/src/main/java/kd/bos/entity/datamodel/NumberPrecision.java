/* Stand-in for the platform: how many decimals a number is shown with. */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {

    private int precision;
    private BigDecimal result;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }
}
