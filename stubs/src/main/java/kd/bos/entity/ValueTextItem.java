/* Stand-in for the platform: an item with a value and the text shown for it. */
package kd.bos.entity;

public class ValueTextItem {

    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return value + "=" + text;
    }
}
