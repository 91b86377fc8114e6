/* Stand-in for the platform: a text in the user's language; the stand-in keeps one language. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
