/*
 * Host stand-in (SDK): string checks.
 */
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
