/*
 * Host stand-in (SDK): string checks.
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
