/*
 * Host stand-in (SDK): runs an entity operation with the plug-ins its metadata lists.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Orm;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        return Operations.execute(operationKey, entityName, Orm.load(entityName, pks), option);
    }
}
