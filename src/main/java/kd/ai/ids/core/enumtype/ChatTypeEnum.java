/*
 * Marks each chat entry as a question or an answer by a one-letter lowercase id.
 */
package kd.ai.ids.core.enumtype;

/**
 * 问答分录的消息类型
 */
public enum ChatTypeEnum {

    /** 提问 */
    Q("q"),
    /** 回答 */
    A("a");

    private final String id;

    ChatTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
