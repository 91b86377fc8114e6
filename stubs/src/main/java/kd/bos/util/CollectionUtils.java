/* Stand-in for the platform: collection helpers, handed on to commons-collections. */
package kd.bos.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
