/*
 * Host stand-in (SDK): the grid of a list: it asks its listeners (and the list plug-ins) for the
 * filters (added to the list's own and the user's) and the data provider on refresh, keeps the
 * rows read and the selected rows.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeCreateListDataProviderListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.View;

public class BillList extends Control {
    private String entityId;
    private String columns;
    private String orderBy;
    private List<QFilter> baseFilters = new ArrayList<>();
    private final List<QFilter> userFilters = new ArrayList<>();
    private List<IFormPlugin> plugins = new ArrayList<>();
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection data = new DynamicObjectCollection();
    private Object[] preselected;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<BeforeCreateListDataProviderListener> providerListeners = new ArrayList<>();

    public void setup(String entityId, String columns, String orderBy, List<QFilter> baseFilters, List<IFormPlugin> plugins) {
        this.entityId = entityId;
        this.columns = columns;
        this.orderBy = orderBy;
        this.baseFilters = baseFilters;
        this.plugins = plugins;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Reloads the rows; within a console request the rows load in a request of their own, as the client asks for them. */
    public void refresh() {
        if (!View.deferLoad(this)) {
            load();
        }
    }

    /** Selects these keys once the rows have loaded (those the list shows). */
    public void preselect(Object[] pks) {
        preselected = pks;
    }

    /** Reads the rows: the filters and the data provider come from the listeners and the list plug-ins. */
    public void load() {
        List<QFilter> filters = new ArrayList<>(baseFilters);
        filters.addAll(userFilters);
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).setFilter(filterEvent);
            }
        }
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(filterEvent);
        }
        queryFilterParameter.setQFilters(filters);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        for (BeforeCreateListDataProviderListener listener : providerListeners) {
            listener.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        QueryBuilder qb = provider.getQueryBuilder();
        qb.setEntityName(entityId);
        qb.setSelectFields(columns);
        qb.setFilters(filters.toArray(new QFilter[0]));
        qb.setOrderBys(orderBy == null ? "" : orderBy);
        data = provider.getData(0, 1000);
        StringBuilder s = new StringBuilder(data.size() + " rows, filter " + filters + (orderBy == null ? "" : ", order " + orderBy));
        for (DynamicObject row : data) {
            s.append("\n  ");
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                s.append(p.getName()).append('=').append(row.get(p.getName())).append("  ");
            }
        }
        show(s.toString());
        if (preselected != null) {
            java.util.Set<String> shown = new java.util.HashSet<>();
            data.forEach(row -> shown.add(String.valueOf(row.get("id"))));
            selectRows(java.util.Arrays.stream(preselected).filter(o -> shown.contains(String.valueOf(o))).toArray());
            preselected = null;
        }
    }

    /** The filters the user set in the list's filter panel. */
    public List<QFilter> getUserFilters() {
        return userFilters;
    }

    public DynamicObjectCollection getData() {
        return data;
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects the rows with these keys, in order; a key the list does not show is refused. */
    public void selectRows(Object[] pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject found = null;
            for (DynamicObject obj : data) {
                if (String.valueOf(obj.get("id")).equals(String.valueOf(pk))) {
                    found = obj;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("the list shows no row " + pk);
            }
            ListSelectedRow row = new ListSelectedRow(found.get("id"));
            row.setNumber(found.containsProperty("number") ? found.getString("number") : null);
            row.setName(found.containsProperty("name") ? found.getString("name") : null);
            rows.add(row);
        }
        selectedRows = rows;
        show("selected " + rows);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(BeforeCreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        hyperLinkListeners.clear();
        setFilterListeners.clear();
        providerListeners.clear();
    }
}
