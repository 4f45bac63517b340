/*
 * Host stand-in: reads and writes entity objects on PostgreSQL from the metadata. Dotted property
 * paths (ref.field, entry.field, mulref.field) become left joins; filters become SQL with bound
 * parameters; query rows are flat, one per entry row.
 */
package standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    public static boolean stringKey(String entity) {
        MainEntityType type = Meta.type(entity);
        return type != null && type.getPrimaryKey() != null
                && "text".equals(((DynamicProperty) type.getPrimaryKey()).getKind());
    }

    public static Object refId(DynamicProperty p, Object value) {
        return Values.refId(value, stringKey(p.getRefEntity()));
    }

    public static DynamicObject loadRef(DynamicProperty p, Object raw) {
        Object id = refId(p, raw);
        return id == null ? null : loadOne(p.getRefEntity(), id);
    }

    private static boolean stored(MainEntityType type) {
        return type.getAlias() != null;
    }

    public static DynamicObject loadOne(String entity, Object pk) {
        MainEntityType type = Meta.requireType(entity);
        Object id = Values.refId(pk, stringKey(entity));
        if (id == null || !stored(type)) {
            return null;
        }
        List<Map<String, Object>> rows = select("select * from " + type.getAlias() + " where fid = ?", id);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        fill(obj, rows.get(0));
        return obj;
    }

    private static void fill(DynamicObject obj, Map<String, Object> row) {
        DynamicObjectType type = obj.getDataEntityType();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isDbIgnore()) {
                continue;
            }
            if (p.isCollection()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.clear();
                EntryType itemType = (EntryType) ((EntryProp) p).getItemType();
                String order = itemType.getPrimaryKey() != null ? "fseq, fentryid" : "fpkid";
                Object id = obj.getPkValue() != null ? obj.getPkValue() : row.get("fentryid");
                for (Map<String, Object> r : select("select * from " + p.getAlias() + " where fid = ? order by " + order, id)) {
                    DynamicObject item = new DynamicObject(itemType);
                    fill(item, r);
                    rows.add(item);
                }
                continue;
            }
            Object value = row.get(p.getAlias().toLowerCase());
            if (p.isRef()) {
                obj.set(p.getName(), value);
            } else {
                Object v = Values.fromDb(p.getKind(), value);
                obj.set(p.getName(), v == null && "text".equals(p.getKind()) ? "" : v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    public static DynamicObject[] load(String entity, Object[] pks) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : new LinkedHashSet<>(Arrays.asList(pks))) {
            DynamicObject obj = loadOne(entity, pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The ids of the objects matching the filters, in the given order (else by id). */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Meta.requireType(entity);
        From from = new From(type);
        String where = from.where(filters);
        String order = orderBy == null ? "" : from.orderBy(orderBy);
        String sql = "select t0.fid from " + type.getAlias() + " t0" + from.joins + where + " order by "
                + (order.isEmpty() ? "t0.fid" : order);
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : select(sql, from.params.toArray())) {
            ids.add(row.get("fid"));
            if (top > 0 && ids.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        return load(entity, ids(entity, filters, orderBy, -1).toArray());
    }

    public static int count(String entity, QFilter[] filters) {
        return ids(entity, filters, null, -1).size();
    }

    /** Query rows: one per entry row, with plain values under the selected names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Meta.requireType(entity);
        From from = new From(type);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        StringBuilder select = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (String token : selectFields.split(",")) {
            token = token.trim();
            if (token.isEmpty()) {
                continue;
            }
            String[] parts = token.split("(?i)\\s+as\\s+");
            String name = parts.length > 1 ? parts[1].trim() : parts[0];
            Col col = from.resolve(parts[0]);
            rowType.registerProperty(new DynamicProperty(name, null, col.kind, null, name));
            select.append(select.length() == 0 ? "" : ", ").append(col.expr).append(" as c").append(names.size());
            names.add(name);
        }
        String where = from.where(filters);
        String order = orderBy == null ? "" : from.orderBy(orderBy);
        order = order.isEmpty() ? "" : " order by " + order;
        String sql = "select " + select + " from " + type.getAlias() + " t0" + from.joins + where + order
                + (top > 0 ? " limit " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : select(sql, from.params.toArray())) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < names.size(); i++) {
                DynamicProperty p = (DynamicProperty) rowType.getProperties().get(i);
                obj.set(p.getName(), Values.fromDb(p.getKind(), row.get("c" + i)));
            }
            result.add(obj);
        }
        return result;
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            saveOne(obj);
        }
    }

    private static void saveOne(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        if (!stored(type)) {
            throw new IllegalStateException(type.getName() + " is not stored");
        }
        Object pk = Values.refId(obj.getPkValue(), stringKey(type.getName()));
        if (pk == null) {
            pk = stringKey(type.getName()) ? String.valueOf(Db.genLongId()) : (Object) Db.genLongId();
            obj.set("id", pk);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add("fid");
        values.add(pk);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isDbIgnore() || p == type.getPrimaryKey() || p.isCollection()) {
                continue;
            }
            columns.add(p.getAlias());
            values.add(dbValue(obj, p));
        }
        StringBuilder sql = new StringBuilder("insert into ").append(type.getAlias()).append(" (")
                .append(String.join(", ", columns)).append(") values (").append(marks(columns.size()))
                .append(") on conflict (fid) do ").append(columns.size() == 1 ? "nothing" : "update set ");
        for (int i = 1; i < columns.size(); i++) {
            sql.append(i > 1 ? ", " : "").append(columns.get(i)).append(" = excluded.").append(columns.get(i));
        }
        Db.execute(sql.toString(), values.toArray());
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection() && !p.isDbIgnore()) {
                saveRows(obj, (EntryProp) p, pk);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void saveRows(DynamicObject obj, EntryProp p, Object parentId) {
        Db.execute("delete from " + p.getAlias() + " where fid = ?", parentId);
        DynamicObjectType itemType = p.getItemType();
        boolean entry = itemType.getPrimaryKey() != null;
        int seq = 0;
        for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            String pkName = entry ? "id" : "pkid";
            if (Values.toLong(row.getRaw(pkName)) == 0L) {
                row.set(pkName, Db.genLongId());
            }
            if (entry) {
                row.set("seq", ++seq);
            }
            columns.add("fid");
            values.add(parentId);
            for (IDataEntityProperty ip : itemType.getProperties()) {
                DynamicProperty ep = (DynamicProperty) ip;
                if (ep.isDbIgnore() || ep.isCollection()) {
                    continue;
                }
                columns.add(ep.getAlias());
                values.add(dbValue(row, ep));
            }
            Db.execute("insert into " + p.getAlias() + " (" + String.join(", ", columns) + ") values ("
                    + marks(columns.size()) + ")", values.toArray());
            row.getDataEntityState().setFromDatabase(true);
        }
    }

    private static Object dbValue(DynamicObject obj, DynamicProperty p) {
        Object raw = obj.getRaw(p.getName());
        return p.isRef() ? refId(p, raw) : Values.toDb(p.getKind(), raw);
    }

    private static String marks(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i > 0 ? ", ?" : "?");
        }
        return s.toString();
    }

    public static int delete(String entity, Object[] pks) {
        MainEntityType type = Meta.requireType(entity);
        int count = 0;
        for (Object pk : pks) {
            Object id = Values.refId(pk, stringKey(entity));
            if (id == null) {
                continue;
            }
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p.isCollection() && !p.isDbIgnore()) {
                    Db.execute("delete from " + p.getAlias() + " where fid = ?", id);
                }
            }
            count += Db.execute("delete from " + type.getAlias() + " where fid = ?", id);
        }
        return count;
    }

    public static List<Map<String, Object>> select(String sql, Object... params) {
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            Db.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new java.util.LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** A resolved property path: its SQL expression and the kind of its values. */
    static final class Col {
        final String expr;
        final String kind;

        Col(String expr, String kind) {
            this.expr = expr;
            this.kind = kind;
        }
    }

    /** The joins and parameters of one statement over an entity. */
    static final class From {
        private final MainEntityType main;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        From(MainEntityType main) {
            this.main = main;
        }

        private String join(String path, String table, String on) {
            return aliases.computeIfAbsent(path, k -> {
                String alias = "t" + (aliases.size() + 1);
                joins.append(" left join ").append(table).append(' ').append(alias).append(" on ")
                        .append(alias).append(".fid = ").append(on);
                return alias;
            });
        }

        Col resolve(String path) {
            List<String> segments = new ArrayList<>(Arrays.asList(path.trim().split("\\.")));
            DynamicObjectType current = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segments.size(); i++) {
                String segment = segments.get(i);
                boolean last = i == segments.size() - 1;
                IDataEntityProperty ip = current.findProperty(segment);
                if (ip == null && current.findProperty("fbasedataid") != null && current.getPrimaryKey() == null) {
                    segments.add(i, "fbasedataid");
                    segment = "fbasedataid";
                    last = false;
                    ip = current.findProperty(segment);
                }
                if (ip == null && segment.endsWith("_id") && last) {
                    ip = current.findProperty(segment.substring(0, segment.length() - 3));
                }
                if (!(ip instanceof DynamicProperty)) {
                    throw new IllegalArgumentException("property " + path + " is not in " + main.getName());
                }
                DynamicProperty p = (DynamicProperty) ip;
                if (p.isCollection()) {
                    DynamicObjectType item = ((EntryProp) p).getItemType();
                    String ownerKey = current instanceof EntryType ? "fentryid" : "fid";
                    alias = join(prefix + segment, p.getAlias(), alias + "." + ownerKey);
                    current = item;
                    prefix = prefix + segment + ".";
                    if (last && item.getPrimaryKey() != null) {
                        return new Col(alias + ".fentryid", "long");
                    }
                    if (last) {
                        DynamicProperty ref = (DynamicProperty) item.findProperty("fbasedataid");
                        if (ref == null) {
                            throw new IllegalArgumentException("entry " + path + " is no field");
                        }
                        return new Col(alias + ".fbasedataid", stringKey(ref.getRefEntity()) ? "text" : "long");
                    }
                    continue;
                }
                if (p.isRef() && !last) {
                    MainEntityType target = Meta.requireType(p.getRefEntity());
                    alias = join(prefix + segment, target.getAlias(), alias + "." + p.getAlias());
                    current = target;
                    prefix = prefix + segment + ".";
                    continue;
                }
                if (!last) {
                    throw new IllegalArgumentException("property " + path + " is not in " + main.getName());
                }
                if (p.isDbIgnore()) {
                    return new Col("null", p.getKind());
                }
                String kind = p.isRef() ? (stringKey(p.getRefEntity()) ? "text" : "long") : p.getKind();
                return new Col(alias + "." + p.getAlias(), kind);
            }
            throw new IllegalArgumentException("empty property path");
        }

        String where(QFilter[] filters) {
            StringBuilder sql = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    sql.append(sql.length() == 0 ? " where " : " and ").append(compile(filter));
                }
            }
            return sql.toString();
        }

        String compile(QFilter filter) {
            String sql = single(filter);
            for (QFilter.QFilterNest nest : filter.getNests()) {
                sql = "(" + sql + " " + nest.getOp() + " " + compile(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String single(QFilter filter) {
            String property = filter.getProperty().trim();
            String cp = filter.getCP().trim().toLowerCase();
            Object value = filter.getValue();
            if (property.matches("-?\\d+")) {
                params.add(value);
                return property + " " + cp + " ?";
            }
            Col col = resolve(property);
            boolean many = value instanceof Collection || value instanceof Object[];
            if ("in".equals(cp) || "not in".equals(cp) || (many && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp)))) {
                boolean not = !"in".equals(cp) && !"=".equals(cp);
                List<Object> values = flatten(value);
                if (values.isEmpty()) {
                    return not ? "1 = 1" : "1 = 0";
                }
                StringBuilder sql = new StringBuilder(col.expr).append(not ? " not in (" : " in (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i > 0 ? ", ?" : "?");
                    params.add(param(col.kind, values.get(i)));
                }
                return sql.append(')').toString();
            }
            if ("is null".equals(cp) || "is not null".equals(cp)) {
                return col.expr + " " + cp;
            }
            if (value == null) {
                return col.expr + ("=".equals(cp) ? " is null" : " is not null");
            }
            if ("like".equals(cp) || "not like".equals(cp)) {
                params.add(String.valueOf(value));
                return col.expr + " " + cp + " ?";
            }
            if (!Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=").contains(cp)) {
                throw new IllegalArgumentException("unsupported compare " + cp);
            }
            params.add(param(col.kind, value));
            return col.expr + " " + cp + " ?";
        }

        private List<Object> flatten(Object value) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                values.addAll(Arrays.asList((Object[]) value));
            } else if (value != null) {
                values.add(value);
            }
            values.removeIf(v -> v == null);
            return values;
        }

        private Object param(String kind, Object value) {
            return "bool".equals(kind) ? (Values.toBoolean(value) ? "1" : "0") : Values.toDb(kind, value);
        }

        String orderBy(String orderBy) {
            StringBuilder sql = new StringBuilder();
            for (String part : orderBy.split(",")) {
                String[] tokens = part.trim().split("\\s+");
                String expr = tokens[0].isEmpty() ? "null" : resolve(tokens[0]).expr;
                if ("null".equals(expr)) {
                    continue;
                }
                sql.append(sql.length() == 0 ? "" : ", ").append(expr);
                if (tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1])) {
                    sql.append(" desc");
                }
            }
            return sql.toString();
        }
    }
}
