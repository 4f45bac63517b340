/*
 * Host stand-in: the data model of an open form: one object of the form's entity (or of the form's
 * own fields), its entries with a current row each, and the changed flag. setValue fires
 * propertyChanged when the value changes.
 */
package standin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public class Model implements IDataModel {
    private final View view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    Model(View view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void createNew() {
        data = new DynamicObject(type);
    }

    void load(Object pk) {
        DynamicObject loaded = Orm.loadOne(type.getName(), pk);
        if (loaded == null) {
            throw new KDBizException("数据不存在: " + type.getName() + " " + pk);
        }
        data = loaded;
    }

    /** Loads the record as new data: it and its rows get new ids when saved. */
    void copy(Object pk) {
        load(pk);
        data.set(type.getPrimaryKey().getName(), null);
        data.getDataEntityState().setFromDatabase(false);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    row.set(row.getDataEntityType().getPrimaryKey() != null ? "id" : "pkid", 0L);
                    row.getDataEntityState().setFromDatabase(false);
                }
            }
        }
    }

    /** The entry holding this field, or null for a header field. */
    EntryProp entryOf(String key) {
        if (type.findProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && "entry".equals(((EntryProp) p).getKind())
                    && ((EntryProp) p).getItemType().findProperty(key) != null) {
                return (EntryProp) p;
            }
        }
        throw new IllegalArgumentException("field " + key + " is not in " + type.getName());
    }

    IDataEntityProperty property(String key) {
        EntryProp entry = entryOf(key);
        return entry == null ? type.findProperty(key) : entry.getItemType().findProperty(key);
    }

    private DynamicObject holder(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
        int index = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + row + " for " + key);
        }
        Object old = holder.get(key);
        holder.set(key, value);
        Object now = holder.get(key);
        if (!same(old, now)) {
            changed = true;
            int index = entryOf(key) == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entryOf(key).getName()) : row;
            view.propertyChanged(property(key), new ChangeData(index, holder, old, now));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /**
     * No row event reaches the view and the new row gets no default values here; on the platform,
     * a form's data-model listeners receive afterAddRow for each created row.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /**
     * No row event reaches the view here; on the platform, a form's data-model listeners receive
     * afterDeleteRow when entry rows are deleted.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        String entryKey = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getName();
        if (entryKey != null && type.findProperty(entryKey) != null && getEntryEntity(entryKey) != rows) {
            data.set(entryKey, rows);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
