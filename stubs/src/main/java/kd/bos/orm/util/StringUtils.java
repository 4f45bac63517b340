/*
 * Host stand-in (SDK): string checks, also on any object's text.
 */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }
}
