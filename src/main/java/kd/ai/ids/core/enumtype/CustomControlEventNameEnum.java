/*
 * Holds the one event name, the camel-case "createNewData", sent to a custom control to refresh
 * its data.
 */
package kd.ai.ids.core.enumtype;

/**
 * 自定义控件事件名：插件推给前端自定义控件的数据中的 eventName
 */
public enum CustomControlEventNameEnum {

    /** 创建新数据（刷新控件数据） */
    CREATE_NEW_DATA("createNewData");

    private final String key;

    CustomControlEventNameEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
