/* Stand-in for the platform: multilingual resources; the stand-in has only the default language. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
