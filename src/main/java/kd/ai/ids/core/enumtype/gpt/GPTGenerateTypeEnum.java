/*
 * Two object types that can be generated from chat content, each with a lowercase id and a display
 * name.
 */
package kd.ai.ids.core.enumtype.gpt;

/**
 * 由问答内容快速生成的对象类型
 */
public enum GPTGenerateTypeEnum {

    /** 演示文稿 */
    PPT("ppt", "PPT"),
    /** 仪表盘 */
    DASHBOARD("dashboard", "仪表盘");

    private final String id;

    private final String name;

    GPTGenerateTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 按 id 查找（忽略大小写），未知时返回 null
     */
    public static GPTGenerateTypeEnum fromId(String id) {
        // Matches ignoring case, so "PPT" and "Dashboard" both resolve. A null id makes
        // equalsIgnoreCase return false for every constant, so the method returns null.
        for (GPTGenerateTypeEnum value : values()) {
            if (value.id.equalsIgnoreCase(id)) {
                return value;
            }
        }
        return null;
    }
}
