/*
 * Host stand-in (SDK): raw SQL on PostgreSQL, with bound parameters; the dialect marker comment is a
 * comment there. Database errors come back as KDException.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.db.splittingread.RWSwitch;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;
import standin.Db;
import standin.Orm;

public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            QueryTimeout.apply(ps);
            Db.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try {
            return DataSet.of(Orm.select(sql, params));
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /**
     * As in query, the route is ignored in this stub, unlike the platform, which writes through
     * the database of the route.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            QueryTimeout.apply(ps);
            Db.bind(ps, params);
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public static long[] genLongIds(String tableName, int count) {
        return Db.genLongIds(count);
    }

    public static long genLongId(String tableName) {
        return Db.genLongId();
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    public static RWSwitch rw() {
        return new RWSwitch();
    }

    private static KDException failure(Exception e) {
        Throwable cause = e.getCause() instanceof SQLException ? e.getCause() : e;
        if (cause instanceof SQLException && "57014".equals(((SQLException) cause).getSQLState())) {
            return new KDException(BosErrorCode.sQLRWTimeOut, cause.getMessage());
        }
        return new KDException(BosErrorCode.sql, cause.getMessage());
    }
}
