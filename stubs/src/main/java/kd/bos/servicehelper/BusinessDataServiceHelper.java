/*
 * Host stand-in (SDK): loads whole entity objects from PostgreSQL. The select lists are accepted
 * and every field is read; the "FromCache" loads read the database too.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getName(), pks);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Orm.loadOne(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Orm.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = Orm.load(entityName, filters, null);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(Orm.load(type.getName(), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(Orm.load(entityName, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(Orm.load(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(Orm.load(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return toMap(Orm.load(type.getName(), filters, null));
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Orm.loadOne(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Orm.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
