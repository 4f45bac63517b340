/*
 * Host stand-in (SDK): plain saves (ids set beforehand are kept, new objects get ids) and the save
 * operation with its plug-ins.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Orm;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        Orm.save(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
