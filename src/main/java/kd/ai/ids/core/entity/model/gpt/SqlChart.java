/*
 * Id and title of a chart produced from a chat answer. TaskResponseSql holds it next to an
 * SqlTable.
 */
package kd.ai.ids.core.entity.model.gpt;

/**
 * 问答结果生成的图
 */
public class SqlChart {

    private String id;

    private String title;

    public SqlChart() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
