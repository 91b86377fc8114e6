/*
 * Describes one quality check as an id, a name, a score and a percentage of full marks.
 */
package kd.ai.ids.core.entity.model;

/**
 * 数据质量检测项：标识、名称、得分和满分百分比
 */
public class DataScoreCheckItem {

    private String id;

    private String name;

    /**
     * 得分
     */
    private Double score;

    /**
     * 满分百分比
     */
    private Double percent;

    public DataScoreCheckItem() {
    }

    /**
     * Stores the four values as given. No check ties percent to score, so, for example, a score of
     * 40 with percent 80 is kept as is.
     */
    public DataScoreCheckItem(String id, String name, Double score, Double percent) {
        this.id = id;
        this.name = name;
        this.score = score;
        this.percent = percent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }
}
