/* Stand-in for the platform: a text in the user's language; the stand-in keeps one language. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null ? null : map.get("zh_CN"));
    }

    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
