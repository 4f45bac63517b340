/*
 * Host stand-in (SDK): plain deletes by primary keys or by filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(type.getName(), pks);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, Orm.ids(entityName, filters, null, -1).toArray());
    }
}
