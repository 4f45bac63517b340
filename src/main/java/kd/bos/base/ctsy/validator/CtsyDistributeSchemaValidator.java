/*
 * Rejects distribution schemes that turn on event_switch when
 * OrgUnitServiceHelper.isGalaxyUltimate() reports true. Otherwise it requires the events field to
 * be filled whenever event_switch is on.
 */
package kd.bos.base.ctsy.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 分发方案基本信息校验
 */
public class CtsyDistributeSchemaValidator extends AbstractValidator {

    /**
     * 分发方案是否启用动态拦截功能
     */
    private static final String EVENT_SWITCH = "event_switch";
    /**
     * 事件启动时设置的动态拦截事件
     */
    private static final String EVENTS = "events";

    @Override
    public void validate() {
        // Read once before the loop, since the answer is the same for every record.
        boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        // 遍历单据数据包
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取当前保存的单据
            DynamicObject distObject = dataEntity.getDataEntity();
            // The edition check comes first, so a record failing it gets only that error, even
            // when events is also empty.
            if (isGalaxyUltimate && distObject.getBoolean(EVENT_SWITCH)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("星空旗舰版不支持“事件启动”类型的分发方案。",
                        "CtsyDistributeSchemaValidator_1", "bos-base-formplugin"));
            } else if (distObject.getBoolean(EVENT_SWITCH) && StringUtils.isEmpty(distObject.getString(EVENTS))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("事件启动开启时，请填写要拦截的事件。",
                        "CtsyDistributeSchemaValidator_0", "bos-base-formplugin"));
            }
        }
    }
}
