/*
 * Checks a select before the read-only analyzer runs it: functions that sleep, read or write the
 * server's files, or reach other servers are refused.
 */
package kd.bos.base.sql.formplugin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class SQLParseUtil {

    private static final Pattern FORBIDDEN_FUNCTION = Pattern.compile(
            "\\b(pg_sleep|pg_sleep_for|pg_sleep_until|sleep|benchmark|dbms_lock\\.sleep|pg_read_file"
                    + "|pg_read_binary_file|pg_ls_dir|pg_stat_file|lo_import|lo_export|load_file|utl_file\\.\\w+"
                    + "|dblink|dblink_exec|pg_terminate_backend|pg_cancel_backend)\\s*\\(");

    private SQLParseUtil() {
    }

    public static void checkSQLFunction(String sql) {
        if (sql == null) {
            return;
        }
        Matcher matcher = FORBIDDEN_FUNCTION.matcher(sql.toLowerCase(Locale.ENGLISH));
        if (matcher.find()) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询语句中包含不允许执行的函数：%s。",
                    "SQLParseUtil_0", "bos-base-formplugin"), matcher.group(1)));
        }
    }
}
