/*
 * Carries a total score and four partial scores as boxed Doubles, each null until set. No method
 * here derives the total from the parts, so all five hold whatever the caller stores.
 */
package kd.ai.ids.core.entity.model;

/**
 * 数据质量评分：总分与各项得分
 */
public class DataScore {

    /**
     * 总分
     */
    private Double score;

    /**
     * 离散度得分
     */
    private Double dispersionScore;

    /**
     * 异常得分
     */
    private Double outlierScore;

    /**
     * 缺失度得分
     */
    private Double missingScore;

    /**
     * 数据量得分
     */
    private Double sizeScore;

    public DataScore() {
    }

    public Double getScore() {
        return score;
    }

    /**
     * Stored as given; no range is checked.
     */
    public void setScore(Double score) {
        this.score = score;
    }

    public Double getDispersionScore() {
        return dispersionScore;
    }

    public void setDispersionScore(Double dispersionScore) {
        this.dispersionScore = dispersionScore;
    }

    public Double getOutlierScore() {
        return outlierScore;
    }

    public void setOutlierScore(Double outlierScore) {
        this.outlierScore = outlierScore;
    }

    public Double getMissingScore() {
        return missingScore;
    }

    public void setMissingScore(Double missingScore) {
        this.missingScore = missingScore;
    }

    public Double getSizeScore() {
        return sizeScore;
    }

    public void setSizeScore(Double sizeScore) {
        this.sizeScore = sizeScore;
    }
}
