/*
 * Host stand-in (SDK): KSQL translation and row limits.
 */
package kd.bos.ksql;

import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {

    public static String changeToKSqlLimit(String sql, int limit) {
        throw new UnsupportedOperationException("TransUtil.changeToKSqlLimit");
    }

    public static String translate(String sql, int dbType, FormatOptions options) {
        throw new UnsupportedOperationException("TransUtil.translate");
    }
}
