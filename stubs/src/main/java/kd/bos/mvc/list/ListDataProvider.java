/*
 * Host stand-in (SDK): reads the rows of a list; plug-ins may subclass it.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import standin.Orm;

public class ListDataProvider {
    private QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder qb = queryBuilder;
        DynamicObjectCollection rows = Orm.query(qb.getEntityName(), qb.getSelectFields(), qb.getFilters(),
                qb.getOrderBys(), start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size(); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
