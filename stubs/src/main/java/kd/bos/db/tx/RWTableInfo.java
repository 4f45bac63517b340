/*
 * Host stand-in (SDK): the tables a statement reads or writes.
 */
package kd.bos.db.tx;

import java.util.Set;

import standin.Ksql;

public class RWTableInfo {
    private final Set<String> tables;

    private RWTableInfo(Set<String> tables) {
        this.tables = tables;
    }

    public static RWTableInfo parseRWTableInfo(String sql) {
        return new RWTableInfo(Ksql.tables(sql));
    }

    public Set<String> getAllTables() {
        return tables;
    }
}
