/*
 * Host stand-in (SDK): a query time limit for the statements run while it is open on this thread.
 */
package kd.bos.xdb;

import java.sql.SQLException;
import java.sql.Statement;

public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();

    public QueryTimeout(int seconds) {
        SECONDS.set(seconds);
    }

    public static void apply(Statement statement) throws SQLException {
        Integer seconds = SECONDS.get();
        if (seconds != null) {
            statement.setQueryTimeout(seconds);
        }
    }

    @Override
    public void close() {
        SECONDS.remove();
    }
}
