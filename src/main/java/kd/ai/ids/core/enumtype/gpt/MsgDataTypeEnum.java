/*
 * Names the two kinds of data a question-answer reply can carry; getId returns each kind's
 * lowercase string id.
 */
package kd.ai.ids.core.enumtype.gpt;

/**
 * 问答应答的数据类型
 */
public enum MsgDataTypeEnum {

    /** 查询结果（SQL） */
    SQL("sql"),
    /** 文本 */
    TEXT("text");

    private final String id;

    MsgDataTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
