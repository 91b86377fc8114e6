/* Stand-in for the platform: a column of a field's quick lookup list. */
package kd.bos.entity.param;

public class ShowColumn {

    private final String key;
    private final String caption;
    private final float width;
    private final boolean visible;

    public ShowColumn(String key, String caption, boolean visible) {
        this(key, caption, 0F, visible);
    }

    public ShowColumn(String key, String caption, float width, boolean visible) {
        this.key = key;
        this.caption = caption;
        this.width = width;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }
}
