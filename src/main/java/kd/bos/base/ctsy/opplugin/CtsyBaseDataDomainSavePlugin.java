/*
 * Registers the save validator and, before the save transaction, copies number and name from the
 * referenced basedataid record onto each record being saved.
 */
package kd.bos.base.ctsy.opplugin;

import kd.bos.base.ctsy.validator.CtsyBaseDomainSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 基础资料领域数据保存操作插件
 */
public class CtsyBaseDataDomainSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CtsyBaseDomainSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject baseData : e.getDataEntities()) {
            DynamicObject baseDataType = baseData.getDynamicObject("basedataid");
            // Records without a basedataid reference keep the number and name they already hold.
            // Otherwise the referenced record's values overwrite them.
            if (null != baseDataType) {
                String number = baseDataType.getString("number");
                String name = baseDataType.getString("name");
                baseData.set("number", number);
                baseData.set("name", name);
            }
        }
    }
}
