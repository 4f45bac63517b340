/*
 * Host stand-in (SDK): the tables a statement reads or writes.
 */
package kd.bos.db.tx;

import java.util.Set;

public class RWTableInfo {

    public static RWTableInfo parseRWTableInfo(String sql) {
        throw new UnsupportedOperationException("RWTableInfo.parseRWTableInfo");
    }

    public Set<String> getAllTables() {
        throw new UnsupportedOperationException("RWTableInfo.getAllTables");
    }
}
