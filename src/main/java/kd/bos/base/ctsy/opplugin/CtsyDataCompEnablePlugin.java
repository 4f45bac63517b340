/*
 * Enables the linked isc_data_comp record only when the loaded data_comp.enable flag is false.
 * Records whose flag is already true send nothing to the linked operation.
 */
package kd.bos.base.ctsy.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 集成云数据比对方案启用插件
 */
public class CtsyDataCompEnablePlugin extends AbstractCtsyDataCompOpServicePlugin{

    @Override
    String getErrorMessage() {
        return ResManager.loadKDString("集成云数据对比方案启用失败。",
                "CtsyDataCompEnablePlugin_0", "bos-base-formplugin");
    }

    @Override
    Long getIscCompPk(DynamicObject dataEntity) {
        return dataEntity.getBoolean(PROP_DATA_COMP_ENABLE) ? null : super.getIscCompPk(dataEntity);
    }
}
