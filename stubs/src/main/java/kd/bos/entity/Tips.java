/* Stand-in for the platform: a tip shown beside a control (an icon with a title and text). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private boolean showIcon;
    private String type;
    private String iconClassName;
    private LocaleString title;
    private LocaleString content;

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    @Override
    public String toString() {
        return title + ": " + content + (showIcon ? " (" + type + ", " + iconClassName + ")" : "");
    }
}
