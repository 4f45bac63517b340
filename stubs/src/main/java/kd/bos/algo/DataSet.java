/*
 * Host stand-in (SDK): the rows of a query, read once.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    private DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public DataSet(DynamicObjectCollection queryRows) {
        List<Row> list = new ArrayList<>();
        for (DynamicObject obj : queryRows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                values.put(p.getName(), obj.get(p.getName()));
            }
            list.add(new Row(values));
        }
        this.rows = list.iterator();
    }

    public static DataSet of(List<Map<String, Object>> maps) {
        List<Row> list = new ArrayList<>();
        maps.forEach(m -> list.add(new Row(m)));
        return new DataSet(list);
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing does nothing in this stub, unlike the SDK's DataSet, whose close releases the
     * query's resources.
     */
    @Override
    public void close() {
    }
}
