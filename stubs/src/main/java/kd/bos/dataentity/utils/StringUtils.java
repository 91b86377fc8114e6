/* Stand-in for the platform: string helpers, handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** True for an object whose text is not blank. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }
}
