/*
 * Which tables belong to the database itself, so that the analyzer refuses to query them, and
 * which columns hold secrets, so that the result grid masks their values. For PostgreSQL the
 * catalog is every pg_ table and the information_schema; for the other database types it is the
 * catalog tables the analyzer itself reads.
 */
package kd.bos.base.sql.formplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataBaseSystemTableInfo {

    private static final String POSTGRESQL = "1";

    /** Catalog tables and views named by the analyzer's own statements. */
    private static final Set<String> CATALOG_TABLES = new HashSet<>(Arrays.asList(
            "user_tab_columns", "user_col_comments", "user_indexes", "user_ind_columns", "ksql_usertables",
            "all_tables", "information_schema.columns", "information_schema.tables", "pg_class", "pg_attribute",
            "pg_description", "pg_type", "pg_indexes", "pg_tables"));

    /** Lower-case columns that hold encoded secrets, with the table that has them. */
    private static final Map<String, String> TABLE_COLUMN_MAP;

    static {
        Map<String, String> map = new HashMap<>(8);
        map.put("fappsecret", "t_ctsy_tenant");
        map.put("fpwd", "t_ctsy_tenant");
        map.put("fappsecret_new", "t_isc_database_link");
        map.put("fnewpwd", "t_isc_database_link");
        TABLE_COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    private DataBaseSystemTableInfo() {
    }

    public static boolean isSystemTable(String table, String dbType) {
        if (table == null) {
            return false;
        }
        String name = table.trim().replace("\"", "").toLowerCase(Locale.ENGLISH);
        if (POSTGRESQL.equals(dbType)) {
            return name.startsWith("pg_") || name.startsWith("pg_catalog.") || name.startsWith("information_schema");
        }
        return CATALOG_TABLES.contains(name);
    }

    public static Map<String, String> getTableColumnMap() {
        return TABLE_COLUMN_MAP;
    }
}
