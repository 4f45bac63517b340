/*
 * Validates ctsy_tenant saves so that each pairing of tenant ID and account ID belongs to one
 * record, neither ID changes once stored, and only one tenant has the group type. validate
 * collects the batch's IDs and queries stored tenants matching them to build a map from the
 * concatenated pair to record ids. It also reloads the stored IDs of the batch's own records and
 * loads the stored group tenants from cache. A final pass checks each record against those lookups
 * and adds at most one error per record.
 */
package kd.bos.base.ctsy.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.common.TenantType;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 基本信息保存校验器
 */
public class CtsyTenantSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 单据数据包
        final ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // A null or empty batch needs no queries.
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }

        // 收集所有tenantId、accountId
        Set<String> tenantIds = new HashSet<>(extendedDataEntities.length);
        Set<String> accountIds = new HashSet<>(extendedDataEntities.length);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject saveObj = dataEntity.getDataEntity();
            String tenantId = saveObj.getString("tenantid");
            String accountId = saveObj.getString("accountid");
            tenantIds.add(tenantId);
            accountIds.add(accountId);
        }

        // 查询所有的租户/账套ID对应的租户
        QFilter tenantIdFilter = new QFilter("tenantid", "in", tenantIds);
        QFilter accountIdFilter = new QFilter("accountid", "in", accountIds);

        // The two filters are combined with AND, so a stored row must match one of the tenant IDs
        // and one of the account IDs; the exact pair is checked later through the map key.
        QFilter[] qFilters = new QFilter[]{tenantIdFilter, accountIdFilter};
        DynamicObjectCollection storedTenants = QueryServiceHelper.query("ctsy_tenant", "id,number,tenantid,accountid", qFilters);

        // <租户ID+账套ID , 用Set<Long>包装数据ID(为了更新时,对同一条数据可匹配上)，便于校验 >
        Map<String, Set<Long>> tenantIdAndAccountId2DataIds = new HashMap<>(storedTenants.size());
        // <数据ID,number>  校验通过则没用
        Map<Long, String> existsDataId2Number = new HashMap<>(storedTenants.size());

        for (DynamicObject tenantObj : storedTenants) {
            String tenantId = tenantObj.getString("tenantid");
            String accountId = tenantObj.getString("accountid");
            String number = tenantObj.getString("number");

            // Rows lacking either ID cannot clash and are left out of both maps.
            if (tenantId == null || accountId == null) {
                continue;
            }

            Long dataId = tenantObj.getLong("id");
            // The key is the plain concatenation of tenant ID and account ID; a set is kept
            // because several stored rows may share a pair.
            Set<Long> existsDataIdSet = tenantIdAndAccountId2DataIds.get(tenantId + accountId);

            if (existsDataIdSet == null) {
                existsDataIdSet = new HashSet<>(10);
            }
            existsDataIdSet.add(dataId);
            tenantIdAndAccountId2DataIds.put(tenantId + accountId, existsDataIdSet);

            existsDataId2Number.put(dataId, number);
        }

        // Ids of the batch's own records, used to read their stored tenant and account IDs; a
        // record with no stored row finds nothing, so its lookups below return null.
        List<Long> dataIds = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        String selectFields = CtsyUtils.getSelectField("id", "accountid","tenantid");
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenant", selectFields
                , new QFilter[]{new QFilter("id", "in", dataIds)});
        // Both maps are keyed by record id and hold the stored account ID and tenant ID.
        Map<Long, String> id2StoredAccountId = new HashMap<>(doc.size());
        Map<Long, String> id2StoredTenantId = new HashMap<>(doc.size());
        for (DynamicObject ctsyTenant : doc) {
            id2StoredAccountId.put(ctsyTenant.getLong("id"), ctsyTenant.getString("accountid"));
            id2StoredTenantId.put(ctsyTenant.getLong("id"), ctsyTenant.getString("tenantid"));
        }

        // 集团类型只能有一个
        Map<Object, DynamicObject> masterTenants = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", "id"
                , new QFilter[]{new QFilter("tenanttype", "=", TenantType.GROUP.getType())});
        Set<Long> masterTenantIds = masterTenants.keySet().stream()
                .map(Object::toString).map(Long::valueOf).collect(Collectors.toSet());
        Long masterTenantId = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .filter(tenant -> TenantType.GROUP.getType().equals(tenant.getString("tenanttype")))
                .map(tenant -> tenant.getLong("id")).findFirst().orElse(0L);
        // With no group tenant stored, the batch's first group record joins the set, so the later
        // group check refuses any other group record of the batch.
        boolean existsMasterTenant = !masterTenantIds.isEmpty();
        if (!existsMasterTenant && !masterTenantId.equals(0L)) {
            masterTenantIds.add(masterTenantId);
        }

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            // 获取当前保存的单据
            DynamicObject saveObj = dataEntity.getDataEntity();
            Long dataId = saveObj.getLong("id");
            String tenantId = saveObj.getString("tenantid");
            String accountId = saveObj.getString("accountid");
            boolean isUpdate = saveObj.getDataEntityState().getFromDatabase();

            Set<Long> existsDataIdSet = tenantIdAndAccountId2DataIds.get(tenantId + accountId);
            // A record passes uniqueness when no stored row has its pair, or when it is an update
            // and is itself among those rows; resaving record 100 whose pair maps to {100} passes,
            // while a new record with that pair does not.
            if (CollectionUtils.isEmpty(existsDataIdSet) || (isUpdate && existsDataIdSet.contains(dataId))) {
                String oldTenantId = id2StoredTenantId.get(saveObj.getLong("id"));
                // Comparing with the stored value blocks changing the tenant ID of an existing
                // record; continue keeps the error count at one per record.
                if (StringUtils.isNotEmpty(oldTenantId) && !oldTenantId.equals(tenantId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。不允许修改“租户ID”。",
                            "CtsyTenantSaveValidator_1", "bos-base-formplugin"));
                    continue;
                }

                String oldAccountId = id2StoredAccountId.get(saveObj.getLong("id"));
                // The same comparison blocks changing the stored account ID.
                if (StringUtils.isNotEmpty(oldAccountId) && !oldAccountId.equals(accountId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。不允许修改“租户数据中心”。",
                            "CtsyTenantSaveValidator_2", "bos-base-formplugin"));
                    continue;
                }

                // A group-type record fails when a different stored record, or the batch's first
                // group record, is already the group tenant.
                if (TenantType.GROUP.getType().equals(saveObj.getString("tenanttype")) && !masterTenantIds.isEmpty()
                        && !masterTenantIds.contains(saveObj.getLong("id"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。只能有一个租户为集团租户，请检查修改租户属性。",
                            "CtsyTenantSaveValidator_3", "bos-base-formplugin"));
                }
                continue;
            }

            // 获取相同tenantId、accountId的number
            String number = existsDataId2Number.get(existsDataIdSet.iterator().next());
            // The pair is held by another record; the number shown comes from whichever id the set
            // yields first.
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("编码：“%s”，已存在相同的租户ID、租户数据中心。请修改租户ID或租户数据中心。",
                            "CtsyTenantSaveValidator_0", "bos-base-formplugin"), number));
        }
    }
}
