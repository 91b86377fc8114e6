/* Stand-in for the platform: collection helpers, handed on to commons-collections. */
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
