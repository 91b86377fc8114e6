/* Stand-in for the platform: string helpers, handed on to commons-lang3. */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
