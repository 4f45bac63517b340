/*
 * Sets whether the bill's "number" field can be edited, using configuration stored per entity.
 * Only bills loaded from the database are affected. The ctsy_domain record whose basedataid equals
 * the entity name supplies a numbereditable flag that enables or disables the field. New bills, or
 * entities with no such record, keep the form's default. Any error is logged so the bill still
 * opens.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 设置单据编号可编辑表单插件
 */
public class CtsyNumberEditableDynamicFormPlugin extends AbstractBillPlugIn {

    private static final Log LOGGER = LogFactory.getLog(CtsyNumberEditableDynamicFormPlugin.class);

    private static final String CTSY_DOMAIN = "ctsy_domain";
    private static final String BASE_DATA_ID = "basedataid";
    private static final String NUMBER_EDITABLE = "numbereditable";

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            // New, unsaved bills return here, so their number field keeps the form default.
            boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                return;
            }
            String entityId = getModel().getDataEntity().getDataEntityType().getName();
            QFilter[] qFilters = new QFilter[]{
                new QFilter(BASE_DATA_ID, "=", entityId)
            };
            // Loaded through the business-data cache. Only the numbereditable property is
            // requested, because nothing else is read.
            DynamicObject baseDomain = BusinessDataServiceHelper.loadSingleFromCache(CTSY_DOMAIN,
                    NUMBER_EDITABLE, qFilters);
            if (null == baseDomain) {
                return;
            }
            // 按配置设置编号是否可编辑
            getView().setEnable(baseDomain.getBoolean(NUMBER_EDITABLE), "number");
        } catch (Exception e) {
            LOGGER.error("CtsyNumberEnableDynamicFormPlugin ERROR:", e);
        }
    }
}
