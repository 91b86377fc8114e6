/*
 * Id and title of a table produced from a chat answer. TaskResponseSql holds it next to an
 * SqlChart.
 */
package kd.ai.ids.core.entity.model.gpt;

/**
 * 问答结果生成的表
 */
public class SqlTable {

    private String id;

    private String title;

    public SqlTable() {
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
