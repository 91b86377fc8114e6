/*
 * Two home-page display codes, 0 and 2. The show-without-opening code 1 has no constant.
 */
package kd.ai.ids.core.enumtype;

/**
 * 销售预测首页显示方式（订阅服务的 showHomePage）。
 * 1 表示显示但不自动打开，插件只判断下列两种。
 */
public enum ShowHomePageEnum {

    /** 隐藏首页菜单 */
    HIDE(0),
    /** 显示首页菜单，并在进入应用时打开首页 */
    SHOW_AND_OPEN(2);

    private final int id;

    ShowHomePageEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
