package kd.ai.ids.core.enumtype;

/**
 * 应用订阅状态（IDS 服务端返回的 status）
 */
public enum AppStatusEnum {

    /** 初始：未订阅 */
    INIT(0),
    /** 已申请订阅，待激活 */
    WAIT_ACTIVE(1),
    /** 已上线 */
    ONLINE(2),
    /** 申请下线中 */
    APPLY_OFFLINE(3),
    /** 已下线 */
    OFFLINE(4),
    /** 下线后重新申请上线 */
    APPLY_ONLINE(5);

    /**
     * Keys 0 to 5 are the server's status numbers, so keep the numbers as they are.
     */
    private final int key;

    AppStatusEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
