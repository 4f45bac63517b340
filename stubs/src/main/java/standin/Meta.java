/*
 * Host stand-in: reads the metadata of entities (meta/entity/<key>.json) and forms
 * (meta/form/<id>.json) from the class path. A field is written
 * "kind [entity] [@column] [=default] [|name]": kind is text, combo, int, long, decimal, bool, date,
 * ref or mulref; "@-" marks a field that is never stored. Entries have tables of their own, as multi-references do.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class Meta {
    /** An operation of an entity: its type, its plug-ins and, for enable-like types, the fields it sets. */
    public static final class OpMeta {
        public String key;
        public String type;
        public List<String> plugins = new ArrayList<>();
        public Map<String, Object> set = new LinkedHashMap<>();
    }

    public static final class EntityMeta {
        public MainEntityType type;
        public boolean stored;
        public String modelType;
        public Map<String, OpMeta> operations = new LinkedHashMap<>();
        public JSONArray rows;
    }

    /** A form, or the list section of one. */
    public static final class FormMeta {
        public String id;
        public String entity;
        public String caption;
        public MainEntityType ownType;
        public List<String> plugins = new ArrayList<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        public Map<String, String> items = new LinkedHashMap<>();
        public Map<String, String> operations = new LinkedHashMap<>();
        public String columns;
        public String orderBy;
        public String template;
        public FormMeta list;
    }

    private static final Map<String, EntityMeta> ENTITIES = new ConcurrentHashMap<>();
    private static final Map<String, FormMeta> FORMS = new ConcurrentHashMap<>();
    private static final EntityMeta NONE = new EntityMeta();

    private Meta() {
    }

    public static EntityMeta entity(String key) {
        if (key == null) {
            return null;
        }
        EntityMeta meta = ENTITIES.computeIfAbsent(key.toLowerCase(), k -> {
            JSONObject json = read("meta/entity/" + k + ".json");
            return json == null ? NONE : parseEntity(k, json);
        });
        return meta == NONE ? null : meta;
    }

    /** The entity type, or the own type of a form that has no entity; null when unknown. */
    public static MainEntityType type(String key) {
        EntityMeta meta = entity(key);
        if (meta != null) {
            return meta.type;
        }
        FormMeta form = form(key);
        if (form == null) {
            return null;
        }
        return form.ownType != null ? form.ownType : type(form.entity);
    }

    public static MainEntityType requireType(String key) {
        MainEntityType type = type(key);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + key);
        }
        return type;
    }

    public static FormMeta form(String id) {
        if (id == null) {
            return null;
        }
        FormMeta meta = FORMS.computeIfAbsent(id.toLowerCase(), k -> {
            JSONObject json = read("meta/form/" + k + ".json");
            if (json == null) {
                FormMeta none = new FormMeta();
                none.id = null;
                return none;
            }
            return parseForm(k, json);
        });
        return meta.id == null ? null : meta;
    }

    public static OpMeta operation(String entity, String opKey) {
        EntityMeta meta = entity(entity);
        OpMeta op = meta == null ? null : meta.operations.get(opKey);
        if (op == null) {
            op = new OpMeta();
            op.key = opKey;
            op.type = opKey;
        }
        return op;
    }

    /** Every entity key in the metadata, sorted. */
    public static List<String> entityKeys() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("meta/entity");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    keys.add(f.getName().substring(0, f.getName().length() - 5));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return Collections.unmodifiableList(new ArrayList<>(keys));
    }

    private static JSONObject read(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            byte[] bytes = readAll(in);
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static EntityMeta parseEntity(String key, JSONObject json) {
        EntityMeta meta = new EntityMeta();
        meta.stored = true;
        meta.type = buildType(key, json, json.getString("table") != null ? json.getString("table") : "t_" + key);
        meta.modelType = json.getString("model") != null ? json.getString("model") : "BaseFormModel";
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String opKey : ops.keySet()) {
                Object value = ops.get(opKey);
                OpMeta op = new OpMeta();
                op.key = opKey;
                if (value instanceof String) {
                    op.type = (String) value;
                } else {
                    JSONObject o = (JSONObject) value;
                    op.type = o.getString("type");
                    JSONArray plugins = o.getJSONArray("plugins");
                    if (plugins != null) {
                        op.plugins.addAll(plugins.toJavaList(String.class));
                    }
                    if (o.getJSONObject("set") != null) {
                        op.set.putAll(o.getJSONObject("set"));
                    }
                }
                meta.operations.put(opKey, op);
            }
        }
        meta.rows = json.getJSONArray("rows");
        return meta;
    }

    /** Builds the type of an entity, or of a form's own fields when table is null. */
    static MainEntityType buildType(String key, JSONObject json, String table) {
        MainEntityType type = new MainEntityType(key);
        type.setAlias(table);
        type.setBizAppNumber(json.getString("app") != null ? json.getString("app") : "bos");
        type.setDisplayName(new LocaleString(json.getString("name") != null ? json.getString("name") : key));
        String pk = json.getString("pk") != null ? json.getString("pk") : "long";
        type.registerProperty(new DynamicProperty("id", table == null ? null : "fid", pk, null, "ID"));
        addFields(type, json.getJSONObject("fields"), table);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(entryKey);
                String entryTable = table == null ? null
                        : entry.getString("table") != null ? entry.getString("table") : table + "_" + entryKey;
                EntryType entryType = new EntryType(entryKey);
                entryType.setAlias(entryTable);
                entryType.registerProperty(new DynamicProperty("id", entryTable == null ? null : "fentryid", "long", null, "ID"));
                entryType.registerProperty(new DynamicProperty("seq", entryTable == null ? null : "fseq", "int", null, "seq"));
                addFields(entryType, entry.getJSONObject("fields"), entryTable);
                type.registerProperty(new EntryProp(entryKey, entryTable, "entry", null, entry.getString("name"), entryType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String table) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.registerProperty(parseField(field.getKey(), String.valueOf(field.getValue()), table));
        }
    }

    private static IDataEntityProperty parseField(String name, String spec, String table) {
        String[] parts = spec.split("\\|", 2);
        String display = parts.length > 1 ? parts[1].trim() : null;
        String[] tokens = parts[0].trim().split("\\s+");
        String kind = "combo".equals(tokens[0]) ? "text" : tokens[0];
        String ref = null;
        String column = null;
        String defaultValue = null;
        boolean ignore = table == null;
        for (int i = 1; i < tokens.length; i++) {
            if (tokens[i].startsWith("=")) {
                defaultValue = tokens[i].substring(1);
            } else if (tokens[i].startsWith("@")) {
                column = tokens[i].substring(1);
                ignore |= "-".equals(column);
            } else {
                ref = tokens[i];
            }
        }
        if ("mulref".equals(kind)) {
            String mulTable = ignore ? null : column != null ? column : table + "_" + name;
            EntryType rowType = new EntryType(name);
            rowType.setAlias(mulTable);
            rowType.registerProperty(new DynamicProperty("pkid", ignore ? null : "fpkid", "long", null, "pkid"));
            rowType.registerProperty(new DynamicProperty("fbasedataid", ignore ? null : "fbasedataid", "ref", ref, display));
            return new EntryProp(name, mulTable, "mulref", ref, display, rowType);
        }
        if (ignore) {
            column = null;
        } else if (column == null) {
            column = "ref".equals(kind) ? "f" + name + "id" : "f" + name;
        }
        DynamicProperty property = new DynamicProperty(name, column, kind, ref, display);
        property.setDefaultValue(defaultValue);
        return property;
    }

    private static FormMeta parseForm(String id, JSONObject json) {
        FormMeta form = parseFormPart(id, json);
        form.entity = json.getString("entity");
        form.caption = json.getString("caption");
        form.template = json.getString("template");
        if (form.entity == null) {
            form.ownType = buildType(id, json, null);
        }
        JSONObject list = json.getJSONObject("list");
        if (list != null) {
            form.list = parseFormPart(id, list);
            form.list.entity = form.entity != null ? form.entity : id;
            form.list.columns = list.getString("columns");
            form.list.orderBy = list.getString("orderby");
        }
        return form;
    }

    private static FormMeta parseFormPart(String id, JSONObject json) {
        FormMeta form = new FormMeta();
        form.id = id;
        JSONArray plugins = json.getJSONArray("plugins");
        if (plugins != null) {
            form.plugins.addAll(plugins.toJavaList(String.class));
        }
        putStrings(form.controls, json.getJSONObject("controls"));
        putStrings(form.items, json.getJSONObject("items"));
        putStrings(form.operations, json.getJSONObject("operations"));
        return form;
    }

    private static void putStrings(Map<String, String> target, JSONObject source) {
        if (source != null) {
            for (Map.Entry<String, Object> e : source.entrySet()) {
                target.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }
}
