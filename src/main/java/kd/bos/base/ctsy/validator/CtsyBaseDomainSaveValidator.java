/*
 * Checks saves of ctsy_domain records against stored data. A new record may not pick a basedataid
 * type whose number already appears in a stored record, and a stored record may not change its
 * type. validate sorts the batch into new and existing records, loads the stored type for the
 * existing ones through getId2BaseDataTypeNum, and queries matches for the new ones. A second pass
 * then reports errors per record.
 */
package kd.bos.base.ctsy.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 主数据类型校验
 */
public class CtsyBaseDomainSaveValidator extends AbstractValidator {

    /**
     * 实体主数据域字段名
     */
    private static final String BASE_DATA_FIELD = "basedataid";

    @Override
    public void validate() {
        // 单据数据包
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 存储所有主数据类型编码
        Set<String> numberSet = new HashSet<>(dataEntities.length);
        // Ids of stored records that have a type; their saved type is reloaded to detect changes.
        List<Long> updateIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject baseData = dataEntity.getDataEntity();
            DynamicObject baseDataType = baseData.getDynamicObject(BASE_DATA_FIELD);
            // Only new records with a type contribute numbers to the duplicate query.
            if (((!baseData.getDataEntityState().getFromDatabase()) && null != baseDataType)) {
                String number = baseDataType.getString("number");
                // 主数据类型编码作为key
                numberSet.add(number);
            }

            if (baseData.getDataEntityState().getFromDatabase() && null != baseDataType) {
                updateIdList.add(baseData.getLong("id"));
            }
        }

        // With no updates an empty map avoids a query; lookups then return null, and the change
        // check is skipped.
        Map<Long, String> id2baseDataTypeNum = updateIdList.isEmpty() ? new HashMap<>(1) : getId2BaseDataTypeNum(updateIdList);

        Map<String, Long> number2id = new HashMap<>(dataEntities.length);
        // 保存时输入的主数据类型编码在数据库没有重复的
        QFilter[] qFilters = new QFilter[]{new QFilter(BASE_DATA_FIELD, "in", numberSet)};
        // The stored basedataid value is read as a string and used as the key, which is later
        // looked up with the type number of the record being saved.
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_domain", CtsyUtils.getSelectField("id", "number", BASE_DATA_FIELD), qFilters);
        for (DynamicObject data : doc) {
            if (null != data.get(BASE_DATA_FIELD)) {
                number2id.put(data.getString(BASE_DATA_FIELD), data.getLong("id"));
            }
        }
        // 遍历单据数据包
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取当前保存的单据
            DynamicObject baseData = dataEntity.getDataEntity();
            DynamicObject baseDataType = baseData.getDynamicObject(BASE_DATA_FIELD);
            if (null != baseDataType) {
                String number = baseDataType.getString("number");
                // A new record fails when any stored record already holds that number; records
                // updated in this batch are not checked here.
                if ((!baseData.getDataEntityState().getFromDatabase() && null != number2id.get(number))) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("%s：基础资料已存在，请选择其他基础资料。", "CtsyBaseDomainSaveValidator_0", "bos-base-formplugin"), number));
                }

                // 更新操作
                if (baseData.getDataEntityState().getFromDatabase() && null != id2baseDataTypeNum.get(baseData.getLong("id"))
                        && !id2baseDataTypeNum.get(baseData.getLong("id")).equals(number)) {
                    // An existing record fails when its stored type is known and differs from the
                    // number now being saved; a stored record with no type may gain one.
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("%s：基础资料类型不允许修改。", "CtsyBaseDomainSaveValidator_1", "bos-base-formplugin"), number));
                }
            }
        }
    }

    /**
     * Maps record id to the stored basedataid string for the given ids, leaving out records whose
     * stored value is null.
     */
    private Map<Long, String> getId2BaseDataTypeNum(List<Long> updateIdList) {
        Map<Long, String> id2baseDataTypeNum = new HashMap<>(updateIdList.size());
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", updateIdList)};
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_domain", CtsyUtils.getSelectField("id", "number", BASE_DATA_FIELD), qFilters);
        for (DynamicObject baseDataDomain : doc) {
            String baseDataTypeNum = baseDataDomain.getString(BASE_DATA_FIELD);
            if (null != baseDataTypeNum) {
                id2baseDataTypeNum.put(baseDataDomain.getLong("id"), baseDataTypeNum);
            }
        }

        return id2baseDataTypeNum;
    }
}
