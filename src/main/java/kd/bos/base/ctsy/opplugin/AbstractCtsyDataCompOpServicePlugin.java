/*
 * Mirrors an operation on a record onto its linked isc_data_comp record and drops the records
 * whose linked operation did not succeed. onPreparePropertys loads the link fields.
 * beforeExecuteOperationTransaction then gathers linked ids through getIscCompPk, runs the same
 * operation key on isc_data_comp, hands the success ids to collectionIscCompPk and filters the
 * valid entities. Subclasses override the error message, the option, the id selection and the
 * success hook.
 */
package kd.bos.base.ctsy.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 集成云数据比对基类插件
 */
public abstract class AbstractCtsyDataCompOpServicePlugin extends AbstractOperationServicePlugIn {

    private static final String ENTITY_ISC_DATA_COMP = "isc_data_comp";

    private static final String PROP_DATA_COMP_ID = "data_comp.id";

    static final String PROP_DATA_COMP_ENABLE = "data_comp.enable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both link fields must be loaded here because getIscCompPk and its overrides read them
        // from the entities handed to beforeExecuteOperationTransaction.
        e.getFieldKeys().add(PROP_DATA_COMP_ID);
        e.getFieldKeys().add(PROP_DATA_COMP_ENABLE);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> entities = e.getValidExtDataEntities();
        List<Object> pks = new ArrayList<>(entities.size());
        entities.forEach(r -> {
            Long iscCompPk = getIscCompPk(r.getDataEntity());
            // Null means an override chose to skip this record and 0 means it has no link, so
            // neither is sent.
            if (null != iscCompPk && 0L != iscCompPk) {
                pks.add(iscCompPk);
            }
        });
        if (pks.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(e.getOperationKey(),
            ENTITY_ISC_DATA_COMP, pks.toArray(), createOption());
        Set<Object> successPkIds = new HashSet<>(result.getSuccessPkIds());
        collectionIscCompPk(successPkIds);
        Iterator<ExtendedDataEntity> iterator = entities.iterator();
        while (iterator.hasNext()) {
            DynamicObject dataEntity = iterator.next().getDataEntity();
            Long iscCompPk = getIscCompPk(dataEntity);
            // Every record whose link was sent and is missing from the success set gets an error
            // and is removed from the valid list. For example, with links 5 and 7 where only 5
            // succeeds, the record linked to 7 is dropped.
            if (null != iscCompPk && 0L != iscCompPk && !successPkIds.contains(iscCompPk)) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setLevel(ErrorLevel.Error);
                info.setMessage(getErrorMessage());
                operationResult.addErrorInfo(info);
                iterator.remove();
            }
        }
    }

    String getErrorMessage() {
        return ResManager.loadKDString("集成云数据对比方案操作失败。",
            "AbstractCtsyDataCompOpServicePlugin_0", "bos-base-formplugin");
    }

    OperateOption createOption() {
        return OperateOption.create();
    }

    Long getIscCompPk(DynamicObject dataEntity) {
        return dataEntity.getLong(PROP_DATA_COMP_ID);
    }

    void collectionIscCompPk(Set<Object> successPkIds) {

    }
}
