/*
 * Six chat error codes keyed by int. Each constant name follows its number, and the double
 * underscore in CODE__1 stands for the minus sign of -1.
 */
package kd.ai.ids.core.enumtype;

/**
 * 智能问答消息的错误码（服务端 errcode）
 */
public enum MsgErrorcodeEnum {

    /** 成功 */
    CODE_0(0),
    /** 处理中（发送消息时表示重复消息） */
    CODE_201(201),
    /** 请求超时 */
    CODE_408(408),
    /** 请求错误 */
    CODE_500(500),
    /** 流控中 */
    CODE_501(501),
    /** 未开始（洞察状态初值） */
    CODE__1(-1);

    private final int id;

    MsgErrorcodeEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
