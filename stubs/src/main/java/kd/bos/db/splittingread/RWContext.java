/*
 * Host stand-in (SDK): a read/write context; the stand-in has one database, so on a read-only route
 * (db.readonly=1) the queries inside the context run in read-only transactions until it is closed.
 */
package kd.bos.db.splittingread;

import standin.Db;
import standin.Settings;

public class RWContext implements AutoCloseable {
    private final String name;
    private final boolean readOnly = "1".equals(Settings.get("db.readonly"));

    public RWContext(String name) {
        this.name = name;
        set("set default_transaction_read_only = on");
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        set("reset default_transaction_read_only");
    }

    private void set(String sql) {
        if (readOnly) {
            Db.execute(sql);
        }
    }
}
