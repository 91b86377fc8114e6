/*
 * Two analysis time ranges, each with a short id such as "m6" and a Chinese display name. The
 * digit in the id is the number of months.
 */
package kd.ai.ids.core.enumtype;

/**
 * 分析的时间范围
 */
public enum TimeTypeEnum {

    /** 近 1 个月 */
    M1("m1", "近1个月"),
    /** 近 6 个月 */
    M6("m6", "近6个月");

    private final String id;

    private final String name;

    TimeTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
