/*
 * Host stand-in: the PostgreSQL database behind every DBRoute. On first use it creates the database
 * if missing (or anew when jdbc.fresh is set), the tables of every entity in the metadata, the
 * metadata tables (bos_entityobject rows, t_meta_mainentityinfo) and the seed rows the metadata
 * lists. Ids come from one sequence.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * connection keeps one connection per thread and calls prepare before opening it. prepare does its
 * work once, under a lock and a volatile flag. It reaches the server's postgres database by
 * replacing the name after the last slash of jdbc.url, drops the target database if fresh is set
 * and creates it when missing, then builds the schema on its own connection. Tables and columns
 * are created only when absent, and seed rows whose id already loads are skipped, so a rerun keeps
 * existing data. Entry tables get a fid column for the parent key. bind turns plain java.util.Date
 * values into Timestamp.
 */
public final class Db {
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static volatile boolean ready;

    private Db() {
    }

    public static Connection connection() {
        try {
            Connection c = CONNECTION.get();
            if (c == null || c.isClosed()) {
                prepare();
                c = DriverManager.getConnection(Settings.get("jdbc.url"), Settings.get("jdbc.user"), Settings.get("jdbc.password"));
                CONNECTION.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void prepare() throws SQLException {
        if (ready) {
            return;
        }
        String url = Settings.get("jdbc.url");
        int slash = url.lastIndexOf('/');
        int query = url.indexOf('?', slash);
        String database = url.substring(slash + 1, query < 0 ? url.length() : query);
        try (Connection admin = DriverManager.getConnection(url.substring(0, slash + 1) + "postgres",
                Settings.get("jdbc.user"), Settings.get("jdbc.password"));
             Statement st = admin.createStatement()) {
            if (Boolean.parseBoolean(Settings.get("jdbc.fresh"))) {
                st.execute("drop database if exists \"" + database + "\" with (force)");
            }
            try (ResultSet rs = st.executeQuery("select 1 from pg_database where datname = '" + database.replace("'", "") + "'")) {
                if (!rs.next()) {
                    st.execute("create database \"" + database + "\"");
                }
            }
        }
        ready = true;
        Connection c = DriverManager.getConnection(url, Settings.get("jdbc.user"), Settings.get("jdbc.password"));
        CONNECTION.set(c);
        createSchema(c);
    }

    private static void createSchema(Connection c) throws SQLException {
        List<String> keys = Meta.entityKeys();
        try (Statement st = c.createStatement()) {
            st.execute("create sequence if not exists t_standin_id start 100000");
            st.execute("create table if not exists t_meta_mainentityinfo (fid varchar(200) primary key, ftablename text)");
            for (String key : keys) {
                MainEntityType type = Meta.entity(key).type;
                createTable(st, type, "fid", Meta.entity(key).type.getPrimaryKey());
                try (PreparedStatement ps = c.prepareStatement("insert into t_meta_mainentityinfo (fid, ftablename) values (?, ?) "
                        + "on conflict (fid) do update set ftablename = excluded.ftablename")) {
                    ps.setString(1, key);
                    ps.setString(2, type.getAlias());
                    ps.execute();
                }
            }
        }
        for (String key : keys) {
            Meta.EntityMeta meta = Meta.entity(key);
            if (meta.rows == null) {
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : meta.rows) {
                JSONObject json = (JSONObject) row;
                if (Orm.loadOne(key, json.get("id")) != null) {
                    continue;
                }
                DynamicObject obj = new DynamicObject(meta.type);
                for (String field : json.keySet()) {
                    obj.set(field, json.get(field));
                }
                rows.add(obj);
            }
            Orm.save(rows.toArray(new DynamicObject[0]));
        }
        for (String key : keys) {
            if (Orm.loadOne("bos_entityobject", key) == null && Meta.entity("bos_entityobject") != null) {
                Meta.EntityMeta meta = Meta.entity(key);
                DynamicObject obj = new DynamicObject(Meta.entity("bos_entityobject").type);
                obj.set("id", key);
                obj.set("number", key);
                obj.set("name", meta.type.getDisplayName().getLocaleValue());
                obj.set("modeltype", meta.modelType);
                Orm.save(new DynamicObject[]{obj});
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type, String pkColumn, IDataEntityProperty pk)
            throws SQLException {
        boolean stringKey = pk != null && "text".equals(((DynamicProperty) pk).getKind());
        String table = type.getAlias();
        st.execute("create table if not exists " + table + " (" + pkColumn + " "
                + (stringKey ? "varchar(200)" : "bigint") + " primary key)");
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isDbIgnore() || dp.getAlias().equalsIgnoreCase(pkColumn)) {
                continue;
            }
            if (dp.isCollection()) {
                DynamicObjectType item = ((EntryProp) dp).getItemType();
                createTable(st, item, item.getPrimaryKey() != null ? "fentryid" : "fpkid", null);
                st.execute("alter table " + item.getAlias() + " add column if not exists fid "
                        + (stringKey ? "varchar(200)" : "bigint"));
                continue;
            }
            st.execute("alter table " + table + " add column if not exists " + dp.getAlias() + " "
                    + Values.sqlType(dp.getKind(), dp.isRef() && Orm.stringKey(dp.getRefEntity())));
        }
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        try (PreparedStatement ps = connection().prepareStatement("select nextval('t_standin_id') from generate_series(1, ?)")) {
            ps.setInt(1, count);
            try (ResultSet rs = ps.executeQuery()) {
                for (int i = 0; rs.next(); i++) {
                    ids[i] = rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    public static long genLongId() {
        return genLongIds(1)[0];
    }

    /** Runs a statement with bound parameters; answers the update count. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }
}
