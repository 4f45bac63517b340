/*
 * Host stand-in (SDK): collection checks.
 */
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
