/*
 * Host stand-in (SDK): KSQL translation and row limits.
 */
package kd.bos.ksql;

import kd.bos.ksql.formater.FormatOptions;
import standin.Ksql;

public class TransUtil {

    public static String changeToKSqlLimit(String sql, int limit) {
        return Ksql.limit(sql, limit);
    }

    public static String translate(String sql, int dbType, FormatOptions options) {
        return Ksql.translate(sql, dbType);
    }
}
