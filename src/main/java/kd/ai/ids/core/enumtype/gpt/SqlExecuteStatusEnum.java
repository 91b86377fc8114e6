/*
 * Lists a single execution status, success, for a query generated by question answering; getId
 * returns its string id.
 */
package kd.ai.ids.core.enumtype.gpt;

/**
 * 问答生成的查询语句的执行状态
 */
public enum SqlExecuteStatusEnum {

    /** 执行成功 */
    SUCCESS("success");

    private final String id;

    SqlExecuteStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
