/* Stand-in for the platform: object helpers, handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
