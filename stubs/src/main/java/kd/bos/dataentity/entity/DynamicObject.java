/*
 * Host stand-in (SDK): an entity object keeping its values by property. References accept a raw id
 * or an object and give back the referenced object, read from the database when first asked for.
 * "<ref>_id" gives a reference's id, "<ref>.<field>" a field of the referenced object. Entries and
 * multi-references are live collections.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import standin.Orm;
import standin.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                values.put(p.getName(), defaultValue((DynamicProperty) p));
            }
        }
    }

    private static Object defaultValue(DynamicProperty p) {
        if (p.getDefaultValue() != null) {
            return Values.convert(p.getKind(), p.getDefaultValue());
        }
        switch (p.getKind()) {
            case "text":
                return "";
            case "bool":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
    }

    public boolean containsProperty(String name) {
        return type.findProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        IDataEntityProperty p = type.findProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " is not in " + type.getName());
        }
        return (DynamicProperty) p;
    }

    public Object get(String name) {
        IDataEntityProperty found = type.findProperty(name);
        int dot = name.indexOf('.');
        if (found == null && dot > 0 && type.findProperty(name.substring(0, dot)) != null) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (found == null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.findProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicProperty && ((DynamicProperty) ref).isRef()) {
                return Orm.refId((DynamicProperty) ref, values.get(ref.getName()));
            }
        }
        DynamicProperty p = found != null ? (DynamicProperty) found : property(name);
        Object value = values.get(p.getName());
        if (p.isRef() && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = Orm.loadRef(p, value);
            if (ref != null) {
                values.put(p.getName(), ref);
            }
            return ref;
        }
        if (p.isCollection() && value == null) {
            value = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            values.put(p.getName(), value);
        }
        return value;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (p.isCollection()) {
            values.put(p.getName(), toCollection((EntryProp) p, value));
        } else if (p.isRef()) {
            values.put(p.getName(), value instanceof DynamicObject ? value : Orm.refId(p, value));
        } else {
            values.put(p.getName(), Values.convert(p.getKind(), value));
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    private DynamicObjectCollection toCollection(EntryProp p, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
        Object[] ids = value instanceof Object[] ? (Object[]) value
                : value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[0];
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : (BigDecimal) Values.convert("decimal", value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The value as kept, without reading a reference. */
    public Object getRaw(String name) {
        return values.get(property(name).getName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
