/*
 * Host stand-in (SDK): a row of a DataSet, read by column name (case-insensitive) or index.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Values;

public class Row {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<Object> ordered = new ArrayList<>();

    public Row(Map<String, Object> values) {
        values.forEach((k, v) -> {
            this.values.put(k.toLowerCase(), v);
            ordered.add(v);
        });
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Object get(int index) {
        return ordered.get(index);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Values.toLong(value);
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : (int) Values.toLong(value);
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
