/*
 * Turns saved distribution schemes into per-tenant data copy triggers, and then into per-tenant
 * comparison schemes. Before the save transaction it does four things for each scheme: it fills
 * parameters from filters or from the linked data copy, it cancels schemes that have no tenants or
 * no data copy, it checks every tenant's link source, and it attaches a shared job mutex. After
 * the transaction it builds or updates one trigger for each tenant and each switched-on type
 * (event, schedule or manual) and saves them in one batch. It then stores new ctsy_dist_trigger
 * links and enables or disables the triggers through ISCDataCopyService. Last, when the
 * distributed entity has a modifytime field, it creates or updates one isc_data_comp per tenant,
 * links it to the trigger rows and mirrors it into ctsy_data_comp.
 */
package kd.bos.base.ctsy.opplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.base.ctsy.utils.DataCompUtils;
import kd.bos.base.ctsy.validator.CtsyDistributeSchemaValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Operation plugin for the scheme's save. Both transaction hooks ignore every operation key other
 * than save (compared ignoring case), so on any other operation only the validator takes effect.
 */
public class CtsyDistributSchemeSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(CtsyDistributSchemeSavePlugin.class);

    /**
     * isclinkid on a ctsy_tenant holds the id of its link source as a string. It is parsed with
     * Long.valueOf before being passed to CtsyUtils.findLinkSource.
     */
    private static final String ISC_LINK_ID = "isclinkid";
    /**
     * iscdataid is a reference property on the scheme and an id column on ctsy_dist_trigger rows.
     * getLongValueFromObject accepts both shapes for this reason.
     */
    private static final String ISC_DATA_ID = "iscdataid";

    /**
     * Property on triggers and comparison schemes that holds the data copy they work on.
     */
    private static final String DATA_COPY = "data_copy";

    /**
     * Schedule fields that are copied only onto schedule triggers, together with validated_time
     * and expired_time.
     */
    private static final String INTERVAL = "interval";
    private static final String SCHEDULE = "schedule";

    private static final String TRACE_ALL = "trace_all";
    /**
     * Trigger type stored for schedule triggers. It is used for isc_data_copy_trigger, for its
     * ctsy_dist_trigger link and for the numbers built in getIscTriggerNumber2ObjMap.
     */
    private static final String TRIGGER_TYPE_AUTO = "auto";
    private static final String TRIGGER_TYPE_EVENT = "event";
    private static final String TRIGGER_TYPE_MANUAL = "manual";

    private static final String VALIDATED_TIME = "validated_time";
    private static final String EXPIRED_TIME = "expired_time";

    /**
     * Scheme checkboxes. Each one decides whether a trigger of that type is built for each tenant.
     * Together with the scheme's enable flag it also decides whether that trigger is saved as
     * enabled.
     */
    private static final String SCHEDULE_SWITCH = "schedule_switch";
    private static final String MANUAL_SWITCH = "manual_switch";
    private static final String EVENT_SWITCH = "event_switch";

    /**
     * Trigger property that receives the tenant's link source, resolved through isclinkid.
     */
    private static final String NEW_TARGET_SYSTEM = "new_target_system";

    /**
     * Operation names passed to CtsyUtils.triggerOperate and to ISCDataCopyService.
     */
    private static final String ENABLE_TRIGGER = "enableTrigger";
    private static final String DISABLE_TRIGGER = "disableTrigger";

    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    private static final String PARAMS_NAME = "params_name";
    /**
     * Name of the parameter added for bos_user schemes that filter on the department entry long
     * number.
     */
    private static final String FILTER_LONGNUMBER_BOS_USER = "filter_for_longNumber";

    /**
     * Copied only onto event triggers.
     */
    private static final String EVENTS = "events";

    /**
     * Columns of ctsy_dist_trigger, the link table that ties one scheme, tenant, data copy and
     * trigger type to one isc_data_copy_trigger.
     */
    private static final String DIST_ID = "distid";
    private static final String TENANT_ID = "tenantid";
    private static final String TRIGGER_ID = "triggerid";

    /**
     * creator is set on a trigger only when it has none yet, and it is set on every new link row.
     */
    private static final String CREATOR = "creator";
    private static final String CREATE_TIME = "createtime";

    /**
     * Concurrency settings copied unchanged from the scheme onto every trigger it generates.
     */
    private static final String THREAD_UBOUND = "thread_ubound";
    private static final String BATCH_SIZE = "batch_size";

    /**
     * Enable flags are written as the strings 1 and 0, not as booleans.
     */
    private static final String ENABLE_TRUE = "1";
    private static final String ENABLE_FALSE = "0";

    /**
     * Option variable that is set to true on every internal save and enable operation in this
     * class, except the ctsy_data_comp save.
     */
    private static final String IS_HAS_RIGHT = "ishasright";
    private static final String IS_HAS_RIGHT_TRUE = "true";

    /**
     * Entity name of the comparison scheme. The field names down to protect_level are copied from
     * it into ctsy_data_comp.
     */
    private static final String ISC_DATA_COMP = "isc_data_comp";
    private static final String TS_EXPR = "ts_expr";
    private static final String DATA_SCOPE = "data_scope";
    private static final String COMP_OBJECT = "comp_object";
    private static final String FULL_NAME = "full_name";
    private static final String TARGET_SCHEMA = "target_schema";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String DATA_COPY_TRIGGER = "data_copy_trigger";
    private static final String STRATEGY = "strategy";
    private static final String AUTO_COMPENSATE = "auto_compensate";
    private static final String SRC_TS_FIELD = "src_ts_field";
    private static final String TAR_TS_FIELD = "tar_ts_field";
    private static final String SRC_FIELD = "src_field";
    private static final String TAR_FIELD = "tar_field";
    private static final String PROTECT_LEVEL = "protect_level";

    /**
     * Filter row columns shared by three collections: the scheme's filter_entries, the data copy's
     * filter entries and the comparison's data_scope rows.
     */
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_LABEL = "filter_label";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_VALUE_VAR = "filter_value_var";
    private static final String FILTER_LINK = "filter_link";
    /**
     * Parameter row columns of comparison schemes. These are separate from the params_* columns
     * that schemes and triggers use.
     */
    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_TITLE = "param_title";
    private static final String PARAM_TYPE = "param_type";
    private static final String PARAM_VALUE = "param_value";
    private static final String PARAM_REMARK = "param_remark";
    private static final String FILTER_ENTRIES = "filter_entries";
    /**
     * Set to 1 on a trigger whenever its parameter entries end up non-empty.
     */
    private static final String CONTAINS_DYNAMIC_FILTER = "contains_dynamic_filter";
    private static final String PARAMS_LABEL = "params_label";
    private static final String PARAMS_DATA_TYPE = "params_data_type";
    private static final String PARAMS_VALUE = "params_value";
    private static final String PARAMS_REMARK = "params_remark";
    private static final String PARAM_ENTRIES = "param_entries";

    /**
     * Adds CtsyDistributeSchemaValidator on top of the validators that the base class registers.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CtsyDistributeSchemaValidator());
    }

    /**
     * Prepares each scheme before the save transaction. Tenants and data copies for the whole
     * batch are loaded once, up front. Within each scheme the order matters. Parameters are filled
     * first so they are in place when the after-transaction step copies them onto triggers. The
     * job mutex is attached here because every generated trigger copies the scheme's job_mutex. A
     * missing tenant list or data copy only cancels the operation, while a bad tenant link source
     * throws and aborts it.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] distObjectArr = args.getDataEntities();
        String operationKey = args.getOperationKey();
        // A null array or a non-save key leaves everything untouched.
        if (distObjectArr == null || !"save".equalsIgnoreCase(operationKey)) {
            return;
        }

        // 获取所有方案列表对应的租户列表，这里后续使用对方案中的每一个租户创建任务使用，减少查询数据库次数
        // 分发方案id => 分发方案下所有的租户对象
        Map<Long, List<DynamicObject>> distId2TenantsMap = getDistributeSchemaId2TenantsMap(distObjectArr);

        // 将 isc 数据集成的对象转换为 Map 结构，减少数据库查询次数
        // iscDataCopy id => iscDataCopy obj
        Map<Long, DynamicObject> iscId2IscDataCopy = getIscDataCopyId2Obj(distObjectArr);

        // Never reassigned in this method, so every call below receives null and looks up the
        // shared mutex itself.
        DynamicObject iscJobMutex = null;

        for (DynamicObject distObject : distObjectArr) {
            // Null entries are skipped here and in the helper maps, so they never get parameters,
            // checks or a mutex.
            if (null == distObject) {
                continue;
            }

            // 当前对象为 bos_user 且包含部门分录长编码过滤时，将过滤信息自动设置为参数
            setParamIfIsBosUser(distObject);

            // 当前对象为 bos_org 或 bos_adminorg 时，将 iscDataCopy 中缺少的参数补充到分发方案参数中
            setParamIfIsBosOrg(distObject, iscId2IscDataCopy);

            // 校验是否可以获得一个有效的 iscTrigger
            checkIscDataTrigger(distObject, args);

            // 校验租户连接数据源是否存在
            checkTenantSource(distId2TenantsMap, distObject);

            // 确定或创建当前使用的 jobMutex
            checkIsExistsOfIscJobMutex(distObject, iscJobMutex);
        }
    }

    /**
     * For bos_org and bos_adminorg schemes, appends each parameter declared on the linked data
     * copy whose params_name the scheme does not already have. Name, label, data type and remark
     * are copied, but the value is not. Existing scheme parameters are never overwritten.
     */
    private void setParamIfIsBosOrg(DynamicObject distObject, Map<Long, DynamicObject> iscDataCopyMap) {
        DynamicObject entity = distObject.getDynamicObject("distributionobject");
        if (null == entity || null == distObject.getDynamicObject(ISC_DATA_ID)) {
            return;
        }

        String entityId = entity.getString("number");
        if ("bos_org".equals(entityId) || "bos_adminorg".equals(entityId)) {
            // The data copy comes from the batch map built by getIscDataCopyId2Obj, keyed by the
            // id of the scheme's iscdataid.
            DynamicObject iscDataCopy = iscDataCopyMap.get(distObject.getDynamicObject(ISC_DATA_ID).getLong("id"));

            DynamicObjectCollection iscParamEntries = iscDataCopy.getDynamicObjectCollection(PARAM_ENTRIES);
            DynamicObjectCollection paramDoc = distObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            if (!iscParamEntries.isEmpty()) {
                for (DynamicObject iscParam : iscParamEntries) {
                    String iscParamName = iscParam.getString(PARAMS_NAME);
                    // The check runs against the live collection. So a name repeated in the data
                    // copy's entries is added only once: the first occurrence adds it and the
                    // second finds it.
                    boolean containIDParam = paramDoc.stream()
                        .map(paramEntry -> paramEntry.getString(PARAMS_NAME))
                        .anyMatch(iscParamName::equals);
                    if (!containIDParam) {
                        DynamicObject param = paramDoc.addNew();
                        param.set(PARAMS_NAME, iscParam.get(PARAMS_NAME));
                        param.set(PARAMS_LABEL, iscParam.get(PARAMS_LABEL));
                        param.set(PARAMS_DATA_TYPE, iscParam.get(PARAMS_DATA_TYPE));
                        param.set(PARAMS_REMARK, iscParam.get(PARAMS_REMARK));
                    }
                }
            }
        }
    }

    /**
     * Makes sure the scheme has a job mutex. An existing one is kept. Otherwise the shared
     * isc_job_mutex numbered ISCB_CTSY_DIST_JOBMUTEX is used, and if that record does not exist it
     * is created. Reassigning the parameter only affects this call.
     */
    private void checkIsExistsOfIscJobMutex(DynamicObject distObject, DynamicObject iscJobMutex) {
        // 若当前对象已存在 jobMutex , 可直接返回
        DynamicObject currentIscJobMutex = distObject.getDynamicObject("job_mutex");
        if (null != currentIscJobMutex) {
            return;
        }

        // 如果已经存在指定为租户方案创建的 jobMutex , 则直接使用该 jobMutex
        if (null == iscJobMutex) {
            QFilter[] qFilters = new QFilter[] {new QFilter("number", "=", "ISCB_CTSY_DIST_JOBMUTEX")};
            // The mutex is loaded through the cache by number, so all schemes share one mutex
            // record.
            iscJobMutex = BusinessDataServiceHelper.loadSingleFromCache("isc_job_mutex", qFilters);
        }
        if (null != iscJobMutex) {
            distObject.set("job_mutex", iscJobMutex);
            return;
        }

        // 当前不存在该指定编码的 jobMutex , 因此创建一个
        iscJobMutex = BusinessDataServiceHelper.newDynamicObject("isc_job_mutex");
        iscJobMutex.set("number", "ISCB_CTSY_DIST_JOBMUTEX");
        iscJobMutex.set("name",
            ResManager.loadKDString("多租户分发任务锁", "CtsyDistributSchemeSavePlugin_5", "bos-base-formplugin"));
        // A new mutex allows 16 threads with LOCAL scope. These values apply only when the record
        // is first created; an existing record keeps its own settings.
        iscJobMutex.set("max_threads", 16);
        iscJobMutex.set("scope", "LOCAL");

        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        // The mutex is saved through the normal save operation with the ishasright option, not
        // written directly.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "isc_job_mutex",
            new DynamicObject[] {iscJobMutex}, option);

        // 创建 jobMutex 成功, 将该 jobMutex 设置为当前对象并返回
        if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()) {
            iscJobMutex = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0), "isc_job_mutex");
            distObject.set("job_mutex", iscJobMutex);
        }
    }

    /**
     * 校验分发方案下各租户的连接数据源是否存在
     * @param distId2TenantsMap 分发方案id => 分发方案下所有的租户对象
     * @param distObject 分發方案对象
     */
    private static void checkTenantSource(Map<Long, List<DynamicObject>> distId2TenantsMap,
        DynamicObject distObject) {
        // Gets the tenants prepared for this scheme id. A scheme with no tenants has an empty list
        // here, so nothing is checked and the earlier cancel stands.
        List<DynamicObject> tenantArr = distId2TenantsMap.get(distObject.getLong("id"));
        for (DynamicObject tenantObject : tenantArr) {
            String iscLinkId = tenantObject.getString(ISC_LINK_ID);
            // Both failures throw KDBizException, which aborts the whole save instead of
            // cancelling one scheme.
            if (StringUtils.isEmpty(iscLinkId)) {
                throw new KDBizException(ResManager.loadKDString("租户连接数据源不存在。", "CtsyDistributSchemeSavePlugin_2", "bos-base-formplugin"));
            }

            // The source must still resolve through CtsyUtils.findLinkSource. The trigger builders
            // later set the same lookup result as new_target_system.
            DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
            if (null == sourceObject) {
                throw new KDBizException(ResManager.loadKDString("租户连接数据源异常。", "CtsyDistributSchemeSavePlugin_3", "bos-base-formplugin"));
            }
        }
    }

    /**
     * Replaces the trigger's parameter rows with the scheme's. It returns early when there is no
     * trigger, or when both sides are empty. When only the scheme side is empty, the trigger's
     * rows are cleared. Callers pass the trigger found through ctsy_dist_trigger, so a trigger
     * matched only by number arrives as null and is skipped here.
     */
    private void setIscParam(DynamicObject distObject, DynamicObject iscTrigger) {
        DynamicObjectCollection paramDoc = distObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        if (null == iscTrigger) {
            return;
        }
        DynamicObjectCollection iscDoc = iscTrigger.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        if (iscDoc.isEmpty() && paramDoc.isEmpty()) {
            return;
        }

        // Clearing first means rows removed from the scheme do not remain on the trigger.
        iscDoc.clear();
        iscDoc.addAll(paramDoc);
    }

    /**
     * For bos_user schemes, turns a fixed filter on the department entry long number into a string
     * parameter named filter_for_longNumber that carries the filter's fixed value.
     */
    private void setParamIfIsBosUser(DynamicObject distObject) {
        // 校验实体类型是否为 bos_user
        DynamicObject entity = distObject.getDynamicObject("distributionobject");
        if (null == entity) {
            return;
        }
        String entityId = entity.getString("number");
        if ("bos_user".equals(entityId)) {

            // 分发方案是否包含部门分录的过滤信息
            DynamicObjectCollection filterDoc = distObject.getDynamicObjectCollection(FILTER_ENTRIES);
            // findAny returns only one row when several rows filter the same column. If that row
            // has an empty fixed value, the result is empty and nothing is added.
            String longNumber = filterDoc.stream()
                .filter(filterObj -> "entryentity.orgstructure.longnumber".equals(filterObj.getString(FILTER_COLUMN)))
                .findAny()
                .map(filterObj -> filterObj.getString(FILTER_VALUE_FIXED))
                .orElse("");

            DynamicObjectCollection paramDoc = distObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            // The parameter is added only when the scheme has no parameters at all. For example, a
            // fixed value A01 with an empty parameter list gives one row with value A01, while a
            // scheme that already has any parameter keeps its list unchanged.
            if (StringUtils.isNotEmpty(longNumber) && paramDoc.isEmpty()) {
                paramDoc.addNew();
                // addNew appended to an empty collection, so index 0 is the row just added.
                DynamicObject param = paramDoc.get(0);
                param.set(PARAMS_NAME, FILTER_LONGNUMBER_BOS_USER);
                param.set(PARAMS_LABEL,
                    ResManager.loadKDString("部门分录长编码", "CtsyDistributSchemeSavePlugin_4", "bos-base-formplugin"));
                param.set(PARAMS_DATA_TYPE, "string");
                param.set(PARAMS_VALUE, longNumber);
            }
        }
    }

    /**
     * 校验是否可以正常获得一个 iscDataTrigger
     * @param distObject 分发方案对象
     * @param args 操作参数
     */
    private void checkIscDataTrigger(DynamicObject distObject, BeforeOperationArgs args) {
        // 如果缺少租户，则取消当前操作并提示
        List<DynamicObject> tenantList = CtsyUtils.findTenants(distObject);
        // Cancelling does not stop the caller's loop, so the remaining checks still run for this
        // scheme and for the rest of the batch.
        if (CollectionUtils.isEmpty(tenantList)) {
            args.setCancel(true);
            args.setCancelMessage(
                ResManager.loadKDString("分发方案的目标租户为空。", "CtsyDistributSchemeSavePlugin_0", "bos-base-formplugin"));
            // Returning here skips the data copy check, so only the tenant message is set for this
            // scheme.
            return;
        }

        // 如果缺少数据集成方案，则取消当前操作并提示
        DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
        // The trigger builders and the ctsy_dist_trigger rows all take their data copy id from
        // this reference.
        if (null == iscObject) {
            args.setCancel(true);
            args.setCancelMessage(
                ResManager.loadKDString("数据集成方案异常。", "CtsyDistributSchemeSavePlugin_1", "bos-base-formplugin"));
        }
    }

    /**
     * Builds or updates the event trigger for one scheme and tenant. The trigger is looked for
     * first through the scheme's ctsy_dist_trigger links, then by its generated number. Only if
     * both fail is a fresh object with a pooled id used. A found trigger that is enabled is
     * disabled before editing. When no link exists, a new ctsy_dist_trigger row is queued in
     * triggerObjList, pointing at whichever trigger was chosen. So a trigger matched only by
     * number gets linked to this scheme.
     */
    private DynamicObject getEventIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject,
        List<DynamicObject> triggerObjList, List<Object> iscTriggerIdList, DynamicObject currentUser,
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap, Map<String, DynamicObject> iscTriggerNumber2ObjMap) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_copy_trigger");

        // 构建一个新的 isc ctsyTriggerObj
        DynamicObject iscTriggerObj = new DynamicObject(dataEntityType);
        // An id is drawn from the pool even when an existing trigger replaces the fresh object
        // below, so every call uses up one pooled id.
        Long iscTriggerId = getIDFromList(iscTriggerIdList);
        iscTriggerObj.set("id", iscTriggerId);
        String iscLinkId = tenantObject.getString(ISC_LINK_ID);
        // Parsed without a check, because checkTenantSource already rejected empty link ids before
        // the transaction.
        DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
        DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);

        DynamicObject iscTrigger = getIscTrigger(distId2CTSYTriggersMap, distObject.getLong("id"),
            tenantObject.getLong("id"), iscObject.getLong("id"), TRIGGER_TYPE_EVENT);
        // CtsyUtils builds the number from scheme, tenant and type. getIscTriggerNumber2ObjMap
        // uses the same call, which is why the fallback lookup can find a match.
        String iscTriggerNumber = CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_EVENT);
        boolean hasCtsyDistTrigger = false;

        // 如果已经存在 iscTrigger, 那么先将它禁用，以便之后的修改
        if (null != iscTrigger) {
            hasCtsyDistTrigger = true;
            iscTriggerObj = iscTrigger;
            // 因为后续会对其进行编辑，所以若当前 iscTrigger 是启用状态，则需要将它禁用
            if (Boolean.TRUE.equals(iscTrigger.getBoolean("enable"))) {
                CtsyUtils.triggerOperate(iscTriggerObj, DISABLE_TRIGGER);
            }
        }
        else {
            DynamicObject tempIscTrigger = iscTriggerNumber2ObjMap.get(iscTriggerNumber);
            if (null != tempIscTrigger) {
                iscTriggerObj = tempIscTrigger;
                // 因为后续会对其进行编辑，所以若当前 iscTrigger 是启用状态，则需要将它禁用
                if (Boolean.TRUE.equals(tempIscTrigger.getBoolean("enable"))) {
                    CtsyUtils.triggerOperate(iscTriggerObj, DISABLE_TRIGGER);
                }
            }
        }

        // 设置 isc ctsyTriggerObj 的各个属性
        iscTriggerObj.set("trigger_type", TRIGGER_TYPE_EVENT);
        iscTriggerObj.set(DATA_COPY, iscObject);
        // Number and name are always rewritten from the current scheme and tenant. The schedule
        // builder, by contrast, keeps existing ones.
        iscTriggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_EVENT));
        iscTriggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, TRIGGER_TYPE_EVENT));
        iscTriggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
        iscTriggerObj.set(EVENTS, distObject.get(EVENTS));
        // Status C and the enable flag are set on every save. Enable becomes 1 only when both the
        // scheme's enable flag and its event switch are true. This builder is only called with the
        // switch on, so in practice the scheme's enable flag decides.
        iscTriggerObj.set("status", "C");
        if (Boolean.TRUE.equals(distObject.get("enable"))
            && Boolean.TRUE.equals(distObject.get(EVENT_SWITCH))) {
            iscTriggerObj.set("enable", ENABLE_TRUE);
        }
        else {
            iscTriggerObj.set("enable", ENABLE_FALSE);
        }

        // Concurrency limits and the job mutex attached before the transaction are copied from the
        // scheme.
        iscTriggerObj.set(THREAD_UBOUND, distObject.get(THREAD_UBOUND));
        iscTriggerObj.set(BATCH_SIZE, distObject.get(BATCH_SIZE));
        iscTriggerObj.set("job_mutex", distObject.get("job_mutex"));
        // The creator is set only once, so an updated trigger keeps its original creator.
        if (null == iscTriggerObj.get(CREATOR)) {
            iscTriggerObj.set(CREATOR, currentUser);
        }
        iscTriggerObj.set(NEW_TARGET_SYSTEM, sourceObject);
        CtsyUtils.setFilters(distObject, iscTriggerObj);

        // Runs only for schemes that already existed in the database. A newly created scheme gets
        // its trigger parameters from CtsyUtils.saveParams alone.
        if (distObject.getDataEntityState().getFromDatabase()) {
            setIscParam(distObject, iscTrigger);
        }
        CtsyUtils.saveParams(distObject, iscTriggerObj);
        // The flag is only ever set to 1 here. When there are no parameters, the field keeps
        // whatever value it had.
        if (CollectionUtils.isNotEmpty(iscTriggerObj.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY))) {
            iscTriggerObj.set(CONTAINS_DYNAMIC_FILTER, ENABLE_TRUE);
        }

        // A trigger that is already linked has a row, so only unlinked triggers queue a new
        // ctsy_dist_trigger. The caller saves these rows after the triggers themselves.
        if (!hasCtsyDistTrigger) {
            // 存储租户触发器方案对象
            DynamicObjectType disTriggerDataEntityType = EntityMetadataCache.getDataEntityType("ctsy_dist_trigger");
            DynamicObject distTrigger = new DynamicObject(disTriggerDataEntityType);
            distTrigger.set(DIST_ID, distObject.getLong("id"));
            distTrigger.set("trigger_type", TRIGGER_TYPE_EVENT);
            distTrigger.set(TENANT_ID, tenantObject.getLong("id"));
            distTrigger.set(ISC_DATA_ID, iscObject.getLong("id"));
            distTrigger.set(TRIGGER_ID, iscTriggerObj.getLong("id"));
            distTrigger.set(CREATOR, currentUser);
            triggerObjList.add(distTrigger);
        }

        return iscTriggerObj;
    }

    /**
     * 从参数中获取一个 ID，用于实例化一个 iscTrigger
     * @param iscTriggerIdList 保存 iscTriggerId 的列表
     * @return 返回一个可用的 iscTriggerId, 用于保存 iscTrigger
     */
    private Long getIDFromList(List<Object> iscTriggerIdList) {
        // Takes and removes the first id from the shared pool. If the pool is empty, it generates
        // ten new ids for t_isc_data_copy_trigger in a new local list and returns the first. The
        // caller's pool stays empty, so the next call generates another batch.
        if (CollectionUtils.isEmpty(iscTriggerIdList)) {
            iscTriggerIdList = new LinkedList<>();
            long[] tempIscTriggerIds = DB.genLongIds("t_isc_data_copy_trigger", 10);
            Arrays.stream(tempIscTriggerIds).forEach(iscTriggerIdList::add);
        }
        // Ids arrive as boxed longs and are converted through toString, so any numeric object type
        // works.
        Long dataId = Long.valueOf(iscTriggerIdList.get(0).toString());
        iscTriggerIdList.remove(0);
        return dataId;
    }

    /**
     * Runs after the save transaction, when every scheme has its id. It builds the per-tenant
     * triggers, saves them in one operation, stores the new ctsy_dist_trigger links, sets the
     * triggers' enable state and then builds the comparison schemes. If no trigger needs saving,
     * it returns before the comparison step.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);

        DynamicObject[] distObjectArr = args.getDataEntities();
        String operationKey = args.getOperationKey();
        if (distObjectArr == null || !"save".equalsIgnoreCase(operationKey)) {
            return;
        }

        // 获取所有方案列表对应的租户列表，这里后续使用对方案中的每一个租户创建任务使用，减少查询数据库次数
        // 分发方案id => 分发方案下所有的租户对象
        Map<Long, List<DynamicObject>> distId2TenantsMap = getDistributeSchemaId2TenantsMap(distObjectArr);

        // 存储多组租户触发器方案对象
        List<DynamicObject> triggerObjList = new ArrayList<>(distObjectArr.length);

        // 创建 iscTrigger 时需要使用的 id, 在这里预先生成可用的 TriggerId
        List<Object> iscTriggerIdList = new LinkedList<>();
        // Pre-generates three ids per scheme, one per trigger type. A scheme with several tenants
        // needs more. For example, two schemes give six ids, but one scheme with three tenants and
        // all switches on needs nine; getIDFromList generates the extra ones.
        long[] tempIscTriggerIds = DB.genLongIds("t_isc_data_copy_trigger", args.getDataEntities().length * 3);
        Arrays.stream(tempIscTriggerIds).forEach(iscTriggerIdList::add);

        // 当前操作用户
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(),
            "bos_user");

        // 分发方案 id -> 租户触发器对象
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap = getDistributeSchemaId2CTSYTrigger(
            distId2TenantsMap.keySet());

        // Builds or updates all triggers in memory. This also fills triggerObjList with links for
        // the triggers that had none.
        List<DynamicObject> iscTriggerObjList = getAllNeedSaveIscTriggers(distObjectArr, distId2TenantsMap,
            triggerObjList, iscTriggerIdList, currentUser, distId2CTSYTriggersMap);

        if (CollectionUtils.isEmpty(iscTriggerObjList)) {
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "isc_data_copy_trigger",
            iscTriggerObjList.toArray(new DynamicObject[0]), option);
        // If the save fails or returns no keys, enabling and link saving are skipped. The
        // comparison step after this block still runs.
        if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()) {
            List<Object> savedISCTriggerIds = operationResult.getSuccessPkIds();

            if (!CollectionUtils.isEmpty(triggerObjList)) {
                OperationResult opResult = OperationServiceHelper.executeOperate("save", "ctsy_dist_trigger",
                    triggerObjList.toArray(new DynamicObject[0]), option);
                // A failed link save is only logged. The triggers stay saved without their
                // ctsy_dist_trigger rows.
                if (!opResult.isSuccess()) {
                    LOGGER.error(
                        "CtsyDistributSchemeSavePlugin afterExecuteOperationTransaction, ctsy_dist_trigger save error");
                }
            }

            try {
                // Enable state is applied after the new link rows are saved, so
                // removeDisabledTriggerIds also sees the links of triggers created now, while
                // disableISCTriggers only sees links that existed before this save.
                enableISCTriggers(savedISCTriggerIds, distId2CTSYTriggersMap, distObjectArr);
            }
            catch (Exception e) {
                // Any failure is logged and rethrown as KDBizException with the same message.
                LOGGER.error(e);
                throw new KDBizException(e.getMessage());
            }

        }
        // The entity type is taken from the first scheme only and applied to the whole batch.
        // Comparison schemes filter on modifytime, so they are built only when that entity has a
        // modifytime property.
        String entityId = distObjectArr[0].getDynamicObject("distributionobject").getString("number");
        IDataEntityProperty dataEntityProperty = EntityMetadataCache.getDataEntityType(entityId)
            .findProperty("modifytime");
        if (null == dataEntityProperty) {
            return;
        }
        saveIscCompensationScheme(distObjectArr);
        return;
    }

    /**
     * Builds one comparison scheme per scheme and tenant in fixed steps: index the stored links by
     * scheme and tenant; build or update the isc_data_comp objects; save them and map number to
     * id; write each comparison id into the links' compensation column; enable them; and mirror
     * them into ctsy_data_comp. Each step relies on the results of the step before it.
     */
    public void saveIscCompensationScheme(DynamicObject[] distObjArr) {
        // 获取当前分发方案对象对应的分发触发器对象
        List<Long> distIds = Arrays.stream(distObjArr).map(distObj -> distObj.getLong("id")).collect(Collectors.toList());
        // ctsy_dist_trigger DistID => Tenant => isc_data_copy_trigger
        QFilter idFilter = new QFilter(DIST_ID, "in", distIds);
        QFilter[] qFilters = new QFilter[] {idFilter};
        String selectFields = CtsyUtils.getSelectField(DIST_ID, "trigger_type", TENANT_ID, ISC_DATA_ID, TRIGGER_ID,
            "compensation");
        // Links are read again from the database, so the rows saved just before in
        // afterExecuteOperationTransaction are included.
        DynamicObject[] distTriggers = BusinessDataServiceHelper.load("ctsy_dist_trigger", selectFields, qFilters);
        Map<Long, Map<Long, List<DynamicObject>>> distId2tenantDistTrigger = new HashMap<>(distObjArr.length);
        // Grouped as scheme id, then tenant id, then a list. getDynamicObject on triggerid yields
        // the trigger reference, so each list holds trigger objects rather than link rows.
        for (DynamicObject distTrigger : distTriggers) {
            Long distId = getLongValueFromObject(distTrigger, DIST_ID);
            Long tenantId = getLongValueFromObject(distTrigger, TENANT_ID);
            distId2tenantDistTrigger.putIfAbsent(distId, new HashMap<>(16));
            Map<Long, List<DynamicObject>> tenantId2distTrigger = distId2tenantDistTrigger.get(distId);
            tenantId2distTrigger.putIfAbsent(tenantId, new ArrayList<>(10));
            List<DynamicObject> distTriggerList = tenantId2distTrigger.get(tenantId);
            distTriggerList.add(distTrigger.getDynamicObject(TRIGGER_ID));
            tenantId2distTrigger.put(tenantId, distTriggerList);
            distId2tenantDistTrigger.put(distId, tenantId2distTrigger);
        }

        // 创建或更新对比方案并将其与分发方案对象和对应的触发器进行关联
        List<DynamicObject> iscDataCompList = new ArrayList<>(distObjArr.length);
        // 分发方案 id => 租户 id => 对比方案编码
        Map<Long, Map<Long, String>> distId2iscCompNumber = new HashMap<>(distObjArr.length);
        // iscCompensation number => iscDataComp
        Map<String, DynamicObject> compNumber2IscCompensation = getIscCompensation(distObjArr);
        setIscCompensation(distObjArr, distId2tenantDistTrigger, iscDataCompList, distId2iscCompNumber,
            compNumber2IscCompensation);
        // 保存这些对比方案以便后续与租户触发器进行关联
        Map<String, Long> iscDataCompNumber2Id = new HashMap<>(iscDataCompList.size());
        // Fills iscDataCompNumber2Id only when the save succeeds. Otherwise the map stays empty
        // and no link gets a compensation id.
        saveIscCompensation(iscDataCompList, iscDataCompNumber2Id);

        // 将租户触发器与 isc 对比方案进行关联
        for (DynamicObject distTrigger : distTriggers) {
            Long distId = getLongValueFromObject(distTrigger, DIST_ID);
            Long tenantId = getLongValueFromObject(distTrigger, TENANT_ID);
            Map<Long, String> tenantId2iscCompNumber = distId2iscCompNumber.get(distId);
            String iscCompNumber = tenantId2iscCompNumber.get(tenantId);
            Long iscCompId = iscDataCompNumber2Id.get(iscCompNumber);
            // A comparison number with no saved id leaves that link's compensation unchanged.
            if (null != iscCompId) {
                distTrigger.set("compensation", iscCompId);
            }
        }
        // Every loaded link is saved back, including those whose compensation did not change.
        if (distTriggers.length > 0) {
            SaveServiceHelper.save(distTriggers);
        }

        // 启用 isc 对比方案
        Object[] iscDataCompIds = iscDataCompList.stream().map(iscDataComp -> iscDataComp.getLong("id")).toArray();
        enableIscCompensation(iscDataCompIds);

        // 将对比方案更新或者创建为租户级对比方案
        saveCtsyDataComp(iscDataCompList);

    }

    /**
     * Runs the enable operation only on the given comparison schemes that are still stored with
     * enable 0. An empty id array returns at once, before any query.
     */
    private void enableIscCompensation(Object[] iscDataCompIds) {
        if (iscDataCompIds.length == 0) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", iscDataCompIds);
        QFilter enableFilter = new QFilter("enable", "=", ENABLE_FALSE);
        QFilter[] qFilters = new QFilter[] {idFilter, enableFilter};
        DynamicObjectCollection doc = QueryServiceHelper.query(ISC_DATA_COMP, CtsyUtils.getSelectField("id", "enable"),
            qFilters);
        if (CollectionUtils.isNotEmpty(doc)) {
            Object[] needEnableIscCompIds = doc.stream()
                .map(iscDataComp -> iscDataComp.getLong("id"))
                .toArray();
            OperateOption option = OperateOption.create();
            option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
            OperationServiceHelper.executeOperate("enable", ISC_DATA_COMP, needEnableIscCompIds, option);
        }
    }

    /**
     * Mirrors each saved isc_data_comp into a ctsy_data_comp with the same number, updating the
     * existing one or creating a new one. For each, the tenant is resolved through the
     * ctsy_dist_trigger row of its trigger, and the compared entity through the data copy's target
     * schema. All entries are cleared and copied again, so the mirror matches the source.
     */
    private void saveCtsyDataComp(List<DynamicObject> iscDataCompList) {
        List<String> numbers = iscDataCompList.stream()
            .map(iscDataComp -> iscDataComp.getString("number"))
            .collect(Collectors.toList());
        QFilter[] qFilters = new QFilter[] {new QFilter("number", "in", numbers)};
        // Existing mirrors are found by number, then fully loaded and keyed by number for the
        // matching below.
        DynamicObjectCollection dataCompCol = QueryServiceHelper.query("ctsy_data_comp", "id", qFilters);
        Object[] dataCompIds = dataCompCol.stream()
            .map(dataComp -> dataComp.getLong("id"))
            .toArray();
        DynamicObject[] dataComps = BusinessDataServiceHelper.load(dataCompIds,
            EntityMetadataCache.getDataEntityType("ctsy_data_comp"));
        Map<String, DynamicObject> dataCompMap = new HashMap<>(dataComps.length);
        for (DynamicObject dataComp : dataComps) {
            dataCompMap.put(dataComp.getString("number"), dataComp);
        }

        List<DynamicObject> dataCompList = new ArrayList<>(iscDataCompList.size());

        for (DynamicObject iscDataComp : iscDataCompList) {
            String number = iscDataComp.getString("number");
            DynamicObject dataComp = null != dataCompMap.get(number) ? dataCompMap.get(number)
                : BusinessDataServiceHelper.newDynamicObject("ctsy_data_comp");
            // Each comparison costs four single-row lookups: data copy, metadata schema, link row
            // and entity object.
            Long iscDataCopyId = iscDataComp.getDynamicObject(DATA_COPY).getLong("id");
            QFilter[] iscDataCopyFilter = new QFilter[] {new QFilter("id", "=", iscDataCopyId)};
            DynamicObject iscDataCopy = QueryServiceHelper.queryOne("isc_data_copy", TARGET_SCHEMA, iscDataCopyFilter);
            // A data copy that is not found leaves the schema id at 0 for the next lookup. A
            // schema that is not found gives a null entity id.
            long targetSchemaId = 0;
            if (null != iscDataCopy) {
                targetSchemaId = iscDataCopy.getLong(TARGET_SCHEMA);
            }
            QFilter[] entityFilter = new QFilter[] {new QFilter("id", "=", targetSchemaId)};
            DynamicObject targetSchema = QueryServiceHelper.queryOne(ISC_METADATA_SCHEMA, FULL_NAME, entityFilter);
            // The target schema's full_name is used as the id of the bos_entityobject that becomes
            // comp_object.
            String entityId = null != targetSchema ? targetSchema.getString(FULL_NAME) : null;
            DynamicObject iscDataCopyTrigger = iscDataComp.getDynamicObject(DATA_COPY_TRIGGER);
            // Without a trigger, the link lookup runs with id 0.
            Long iscDataCopyTriggerId = null != iscDataCopyTrigger ? iscDataCopyTrigger.getLong("id") : 0L;
            QFilter[] triggerFilter = new QFilter[] {new QFilter(TRIGGER_ID, "=", iscDataCopyTriggerId)};
            DynamicObject ctsyTrigger = QueryServiceHelper.queryOne("ctsy_dist_trigger", TENANT_ID,
                triggerFilter);
            // The link row's tenant id becomes the mirror's group.
            Long tenantConfigId = null != ctsyTrigger.get(TENANT_ID) ? Long.valueOf(ctsyTrigger.getLong(TENANT_ID)) : null;

            dataComp.set("number", iscDataComp.get("number"));
            dataComp.set("name", iscDataComp.get("name"));
            dataComp.set(DATA_COPY, iscDataComp.get(DATA_COPY));
            dataComp.set(DATA_COPY_TRIGGER, iscDataComp.get(DATA_COPY_TRIGGER));
            dataComp.set(STRATEGY, iscDataComp.get(STRATEGY));
            dataComp.set("group", tenantConfigId);
            dataComp.set("status", "C");
            // Mirrors are always saved with status C and enabled, whatever the source's flags are.
            dataComp.set("enable", ENABLE_TRUE);

            DynamicObjectCollection iscFilterEntries = iscDataComp.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            DynamicObjectCollection filterEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            // Cleared before copying, so rows removed from the source also disappear from an
            // existing mirror. data_scope below is handled the same way.
            filterEntries.clear();
            for (DynamicObject iscFilterEntry : iscFilterEntries) {
                DynamicObject filterEntry = filterEntries.addNew();
                filterEntry.set(PARAM_NAME, iscFilterEntry.get(PARAM_NAME));
                filterEntry.set(PARAM_TITLE, iscFilterEntry.get(PARAM_TITLE));
                filterEntry.set(PARAM_TYPE, iscFilterEntry.get(PARAM_TYPE));
                filterEntry.set(PARAM_VALUE, iscFilterEntry.get(PARAM_VALUE));
                filterEntry.set(PARAM_REMARK, iscFilterEntry.get(PARAM_REMARK));
            }

            DynamicObjectCollection dataScopeCol = dataComp.getDynamicObjectCollection(DATA_SCOPE);
            DynamicObjectCollection iscDataScopeCol = iscDataComp.getDynamicObjectCollection(DATA_SCOPE);
            dataScopeCol.clear();
            for (DynamicObject iscDataScope : iscDataScopeCol) {
                DynamicObject dataScope = dataScopeCol.addNew();
                dataScope.set(FILTER_LEFT_BRACKET, iscDataScope.get(FILTER_LEFT_BRACKET));
                dataScope.set(FILTER_COLUMN, iscDataScope.get(FILTER_COLUMN));
                dataScope.set(FILTER_LABEL, iscDataScope.get(FILTER_LABEL));
                dataScope.set(FILTER_COMPARE, iscDataScope.get(FILTER_COMPARE));
                dataScope.set(FILTER_VALUE_VAR, iscDataScope.get(FILTER_VALUE_VAR));
                dataScope.set(FILTER_VALUE_FIXED, iscDataScope.get(FILTER_VALUE_FIXED));
                dataScope.set(FILTER_RIGHT_BRACKET, iscDataScope.get(FILTER_RIGHT_BRACKET));
                dataScope.set(FILTER_LINK, iscDataScope.get(FILTER_LINK));
            }

            dataComp.set(TS_EXPR, iscDataComp.get(TS_EXPR));
            dataComp.set(AUTO_COMPENSATE, iscDataComp.get(AUTO_COMPENSATE));
            dataComp.set(SRC_TS_FIELD, iscDataComp.get(SRC_TS_FIELD));
            dataComp.set(TAR_TS_FIELD, iscDataComp.get(TAR_TS_FIELD));
            dataComp.set(SRC_FIELD, iscDataComp.get(SRC_FIELD));
            dataComp.set(TAR_FIELD, iscDataComp.get(TAR_FIELD));
            dataComp.set(PROTECT_LEVEL, iscDataComp.get(PROTECT_LEVEL));
            // The creator is set to the current user id on every save, including for existing
            // mirrors.
            dataComp.set(CREATOR, RequestContext.get().getCurrUserId());

            String selectField = CtsyUtils.getSelectField("id", "number", "name");
            QFilter[] idFilter = new QFilter[] {new QFilter("id", "=", entityId)};
            DynamicObject entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", selectField, idFilter);
            dataComp.set(COMP_OBJECT, entity);
            dataCompList.add(dataComp);
        }

        // Saved with a plain option, without the ishasright variable used by the other saves here.
        if (!dataCompList.isEmpty()) {
            OperationServiceHelper.executeOperate("save", "ctsy_data_comp",
                dataCompList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * Saves all comparison schemes in one operation. On success it reads back the number and id of
     * each saved key into iscDataCompNumber2Id. On failure or a null result the map stays empty.
     */
    private static void saveIscCompensation(List<DynamicObject> iscDataCompList,
        Map<String, Long> iscDataCompNumber2Id) {
        if (CollectionUtils.isNotEmpty(iscDataCompList)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
            OperationResult opResult = OperationServiceHelper.executeOperate("save", ISC_DATA_COMP,
                iscDataCompList.toArray(new DynamicObject[0]),
                option);
            if (null != opResult && opResult.isSuccess()) {
                List<Object> iscDataCompIds = opResult.getSuccessPkIds();
                QFilter[] pkFilters = new QFilter[] {new QFilter("id", "in", iscDataCompIds)};
                // Ids are read back from storage, so the map also covers comparison schemes that
                // this save created.
                DynamicObjectCollection iscDataComps = QueryServiceHelper.query(ISC_DATA_COMP,
                    CtsyUtils.getSelectField("id", "number"), pkFilters);
                for (DynamicObject iscDataComp : iscDataComps) {
                    iscDataCompNumber2Id.put(iscDataComp.getString("number"), iscDataComp.getLong("id"));
                }
            }

        }
    }

    /**
     * Builds or updates one isc_data_comp per scheme and tenant. The number depends only on entity
     * and tenant number, so a re-save finds the earlier comparison in compNumber2IscCompensation
     * and edits it instead of adding a new one. auto_compensate and ts_expr come from the scheme.
     * Strategy, timestamp fields, protect level, status and batch size get fixed values.
     */
    private void setIscCompensation(DynamicObject[] distObjArr,
        Map<Long, Map<Long, List<DynamicObject>>> distId2tenantDistTrigger, List<DynamicObject> iscDataCompList,
        Map<Long, Map<Long, String>> distId2iscCompNumber, Map<String, DynamicObject> compNumber2IscCompensation) {
        Map<Long, DynamicObject> iscId2IscDataCopy = getIscDataCopyId2Obj(distObjArr);
        for (DynamicObject distObj : distObjArr) {
            // multenantid is the scheme's tenant collection. Each row holds its tenant in
            // fbasedataid.
            DynamicObjectCollection distTenantCol = distObj.getDynamicObjectCollection("multenantid");
            for (DynamicObject distTenantObj : distTenantCol) {
                if (null == distTenantObj) {
                    continue;
                }
                DynamicObject distTenant = distTenantObj.getDynamicObject("fbasedataid");
                Long tenantId = distTenant.getLong("id");
                String tenantNumber = distTenant.getString("number");
                String tenantName = distTenant.getString("name");
                // A scheme without a distribution object gives an empty entity id and name, and
                // these still produce a number.
                String entityId = null != distObj.getDynamicObject("distributionobject")
                    ? distObj.getDynamicObject("distributionobject").getString("number")
                    : "";
                String entityName = null != distObj.getDynamicObject("distributionobject")
                    ? distObj.getDynamicObject("distributionobject").getString("name")
                    : "";
                // For example, entity bos_user and tenant number T1 give
                // KD_CTSY_bos_user(CURRENT-T1).
                String number = getIscCompensationNumber(entityId, tenantNumber);
                Long distId = distObj.getLong("id");
                distId2iscCompNumber.putIfAbsent(distId, new HashMap<>(16));
                Map<Long, String> tenantId2iscCompNumber = distId2iscCompNumber.get(distId);
                // The number is recorded before the trigger check below, so tenants that are then
                // skipped still appear in this map.
                tenantId2iscCompNumber.put(tenantId, number);
                distId2iscCompNumber.put(distId, tenantId2iscCompNumber);
                String name = getIscCompensationName(entityName, tenantName);
                DynamicObject dataCopy = distObj.getDynamicObject(ISC_DATA_ID);
                String tsExpr = distObj.getString(TS_EXPR);
                // parseExpression returns field lists under src and tar. Each list is
                // de-duplicated through a HashSet and joined with commas, so order is lost. For
                // example, src fields a, b, a become a,b or b,a. A missing list leaves the field
                // null.
                Map<String, List<String>> parsed = DataCompUtils.parseExpression(tsExpr);
                String srcField = null;
                if (CollectionUtils.isNotEmpty(parsed.get("src"))) {
                    Set<String> fieldSet = new HashSet<>(parsed.get("src").size());
                    fieldSet.addAll(parsed.get("src"));
                    srcField = String.join(",", fieldSet);
                }
                String tarField = null;
                if (CollectionUtils.isNotEmpty(parsed.get("tar"))) {
                    Set<String> fieldSet = new HashSet<>(parsed.get("tar").size());
                    fieldSet.addAll(parsed.get("tar"));
                    tarField = String.join(",", fieldSet);
                }

                DynamicObject iscDataComp = null != compNumber2IscCompensation.get(number)
                    ? compNumber2IscCompensation.get(number)
                    : BusinessDataServiceHelper.newDynamicObject(ISC_DATA_COMP);
                Map<Long, List<DynamicObject>> tenantId2distTrigger = distId2tenantDistTrigger.get(distId);
                List<DynamicObject> iscTriggerList = null == tenantId2distTrigger ? null
                    : tenantId2distTrigger.get(tenantId);
                // A tenant with no trigger links is skipped and gets no comparison, even though
                // the object above was already loaded or created.
                if (CollectionUtils.isEmpty(iscTriggerList)) {
                    continue;
                }
                DynamicObject eventTrigger = null;
                // The last event trigger in the list wins. Without one, the first trigger of any
                // type is used.
                for (DynamicObject iscTrigger : iscTriggerList) {
                    if (TRIGGER_TYPE_EVENT.equals(iscTrigger.getString("trigger_type"))) {
                        eventTrigger = iscTrigger;
                    }
                }
                DynamicObject distTrigger = null == eventTrigger ? iscTriggerList.get(0) : eventTrigger;

                iscDataComp.set("number", number);
                iscDataComp.set("name", name);
                iscDataComp.set(DATA_COPY, dataCopy);
                iscDataComp.set(DATA_COPY_TRIGGER, distTrigger);
                iscDataComp.set(AUTO_COMPENSATE, distObj.get(AUTO_COMPENSATE));
                iscDataComp.set(STRATEGY, "CheckUpdate");
                iscDataComp.set(SRC_TS_FIELD, "modifytime(datetime)");
                iscDataComp.set(TAR_TS_FIELD, "modifytime(datetime)");

                iscDataComp.set(SRC_FIELD, srcField);
                iscDataComp.set(TAR_FIELD, tarField);
                iscDataComp.set(TS_EXPR, tsExpr);
                iscDataComp.set(PROTECT_LEVEL, "DEFAULT");
                iscDataComp.set("status", "C");
                iscDataComp.set(BATCH_SIZE, 199);
                // enable defaults to 1 only when it is empty, so a comparison that was disabled
                // earlier keeps its state here.
                if (StringUtils.isEmpty(iscDataComp.getString("enable"))) {
                    iscDataComp.set("enable", ENABLE_TRUE);
                }
                // Both branches reset parameters and scope to the standard time window. Only an
                // existing comparison then also appends the scheme's filter entries after the time
                // rows; a new one starts with the time rows alone.
                if (null == compNumber2IscCompensation.get(number)) {
                    setDataCompScopeAndParam(entityId, distObj, iscId2IscDataCopy, iscDataComp);
                }
                else {
                    setDataCompScopeAndParam(entityId, distObj, iscId2IscDataCopy, iscDataComp);
                    DynamicObjectCollection filterEntries = distObj.getDynamicObjectCollection(FILTER_ENTRIES);
                    DynamicObjectCollection dataScopeCol = iscDataComp.getDynamicObjectCollection(DATA_SCOPE);
                    if (!filterEntries.isEmpty()) {
                        for (DynamicObject filterEntry : filterEntries) {
                            // Every filter column is copied here except filter_value_var.
                            DynamicObject dataScope = dataScopeCol.addNew();
                            dataScope.set(FILTER_LEFT_BRACKET, filterEntry.get(FILTER_LEFT_BRACKET));
                            dataScope.set(FILTER_COLUMN, filterEntry.get(FILTER_COLUMN));
                            dataScope.set(FILTER_LABEL, filterEntry.get(FILTER_LABEL));
                            dataScope.set(FILTER_COMPARE, filterEntry.get(FILTER_COMPARE));
                            dataScope.set(FILTER_VALUE_FIXED, filterEntry.get(FILTER_VALUE_FIXED));
                            dataScope.set(FILTER_RIGHT_BRACKET, filterEntry.get(FILTER_RIGHT_BRACKET));
                            dataScope.set(FILTER_LINK, filterEntry.get(FILTER_LINK));
                        }
                    }
                }
                iscDataCompList.add(iscDataComp);
            }
        }
    }

    /**
     * Loads every data copy referenced by the batch in one query and keys them by id. Only id,
     * number and the filter and parameter entry columns are selected; these are the columns
     * setParamIfIsBosOrg and setDataCompScopeIfBosOrg read. Schemes without a data copy are
     * skipped, and an empty id set returns an empty map without querying.
     */
    private Map<Long, DynamicObject> getIscDataCopyId2Obj(DynamicObject[] distObjArr) {
        Set<Long> dataCopyIds = Arrays.stream(distObjArr)
            .map(dist -> dist.getDynamicObject(ISC_DATA_ID))
            .filter(Objects::nonNull)
            .map(dataCopy -> dataCopy.getLong("id"))
            .collect(Collectors.toSet());
        Map<Long, DynamicObject> iscDataCopyId2Obj = new HashMap<>(dataCopyIds.size());
        if (CollectionUtils.isNotEmpty(dataCopyIds)) {
            QFilter[] idFilters = new QFilter[] {new QFilter("id", "in", dataCopyIds)};
            String selectFields = CtsyUtils.getSelectField("id", "number", FILTER_ENTRIES,
                "filter_entries.filter_column", "filter_entries.filter_label", "filter_entries.filter_compare",
                "filter_entries.filter_value_var", "filter_entries.filter_value_fixed",
                "filter_entries.filter_right_bracket", "filter_entries.filter_link", PARAM_ENTRIES,
                "param_entries.params_name", "param_entries.params_label", "param_entries.params_data_type",
                "param_entries.params_remark");
            DynamicObject[] iscDataCopyArr = BusinessDataServiceHelper.load("isc_data_copy", selectFields, idFilters);
            for (DynamicObject iscDataCopy : iscDataCopyArr) {
                iscDataCopyId2Obj.put(iscDataCopy.getLong("id"), iscDataCopy);
            }
        }
        return iscDataCopyId2Obj;
    }

    /**
     * Resets a comparison's parameters to startTime and endTime, both datetime with empty values,
     * and rebuilds its data_scope. For bos_org and bos_adminorg, the data copy's fixed filters
     * come first. Then two modifytime rows are appended: modifytime < endTime and modifytime >=
     * startTime, the second linked with AND. Together they give the window from startTime up to,
     * but not including, endTime.
     */
    private static void setDataCompScopeAndParam(String entityId, DynamicObject distObj,
        Map<Long, DynamicObject> iscId2IscDataCopy, DynamicObject iscDataComp) {
        DynamicObjectCollection paramEntries = iscDataComp.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        paramEntries.clear();
        DynamicObject beginTimeParam = paramEntries.addNew();
        beginTimeParam.set(PARAM_NAME, "startTime");
        beginTimeParam.set(PARAM_TITLE,
            ResManager.loadKDString("开始时间", "CtsyDataCompFormPlugin_4", "bos-base-formplugin"));
        beginTimeParam.set(PARAM_TYPE, "datetime");
        beginTimeParam.set(PARAM_VALUE, "");
        DynamicObject endTimeParam = paramEntries.addNew();
        endTimeParam.set(PARAM_NAME, "endTime");
        endTimeParam.set(PARAM_TITLE,
            ResManager.loadKDString("结束时间", "CtsyDataCompFormPlugin_5", "bos-base-formplugin"));
        endTimeParam.set(PARAM_TYPE, "datetime");
        endTimeParam.set(PARAM_VALUE, "");

        DynamicObjectCollection dataScopeCol = iscDataComp.getDynamicObjectCollection(DATA_SCOPE);
        dataScopeCol.clear();

        if ("bos_org".equals(entityId) || "bos_adminorg".equals(entityId)) {
            setDataCompScopeIfBosOrg(distObj, iscId2IscDataCopy, dataScopeCol);
        }

        // The end bound is added before the start bound, so the AND link is on the later row.
        DynamicObject endTimeDataScope = dataScopeCol.addNew();
        endTimeDataScope.set(FILTER_LEFT_BRACKET, "");
        endTimeDataScope.set(FILTER_COLUMN, "modifytime");
        endTimeDataScope.set(FILTER_LABEL,
            ResManager.loadKDString("修改时间", "CtsyDataCompFormPlugin_6", "bos-base-formplugin"));
        endTimeDataScope.set(FILTER_COMPARE, "<");
        endTimeDataScope.set(FILTER_VALUE_VAR, "endTime");
        endTimeDataScope.set(FILTER_VALUE_FIXED, "");
        endTimeDataScope.set(FILTER_RIGHT_BRACKET, "");
        endTimeDataScope.set(FILTER_LINK, "");

        DynamicObject startTimeDataScope = dataScopeCol.addNew();
        startTimeDataScope.set(FILTER_LEFT_BRACKET, "");
        startTimeDataScope.set(FILTER_COLUMN, "modifytime");
        startTimeDataScope.set(FILTER_LABEL,
            ResManager.loadKDString("修改时间", "CtsyDataCompFormPlugin_6", "bos-base-formplugin"));
        startTimeDataScope.set(FILTER_COMPARE, ">=");
        startTimeDataScope.set(FILTER_VALUE_VAR, "startTime");
        startTimeDataScope.set(FILTER_VALUE_FIXED, "");
        startTimeDataScope.set(FILTER_RIGHT_BRACKET, "");
        startTimeDataScope.set(FILTER_LINK, "AND");
    }

    /**
     * Copies the data copy's filters into data_scope for org entities. A filter is copied only if
     * it has a non-empty fixed value and its column is not already present, so the first filter
     * for each column wins. Only column, label, compare and fixed value are copied; brackets, link
     * and variable stay unset.
     */
    private static void setDataCompScopeIfBosOrg(DynamicObject distObj, Map<Long, DynamicObject> iscId2IscDataCopy,
        DynamicObjectCollection dataScopeCol) {
        // A scheme without a data copy falls back to id 0 for the lookup. If the lookup misses,
        // the method returns without adding filters.
        Long iscDataCopyId = null != distObj.getDynamicObject(ISC_DATA_ID)
            ? distObj.getDynamicObject(ISC_DATA_ID).getLong("id")
            : 0L;
        DynamicObject iscDataCopy = iscId2IscDataCopy.get(iscDataCopyId);
        if (null == iscDataCopy) {
            return;
        }

        DynamicObjectCollection iscFilterEntries = iscDataCopy.getDynamicObjectCollection(FILTER_ENTRIES);
        if (CollectionUtils.isNotEmpty(iscFilterEntries)) {
            for (DynamicObject iscFilterEntry : iscFilterEntries) {
                String filterColumn = iscFilterEntry.getString(FILTER_COLUMN);
                boolean containViewFilter = dataScopeCol.stream()
                    .map(filterEntry -> filterEntry.getString(FILTER_COLUMN))
                    .anyMatch(filterColumn::equals);
                Object filterValue = iscFilterEntry.get(FILTER_VALUE_FIXED);
                if (!containViewFilter && null != filterValue && !"".equals(filterValue)) {
                    DynamicObject filter = dataScopeCol.addNew();
                    filter.set(FILTER_COLUMN, filterColumn);
                    filter.set(FILTER_LABEL, iscFilterEntry.get(FILTER_LABEL));
                    filter.set(FILTER_COMPARE, iscFilterEntry.get(FILTER_COMPARE));
                    filter.set(FILTER_VALUE_FIXED, filterValue);
                }
            }
        }

    }

    /**
     * Computes the comparison number for every scheme and tenant, then loads the isc_data_comp
     * objects that already have one of those numbers, keyed by number. A light query finds the ids
     * first; the full objects are then loaded so their entries can be edited.
     */
    private Map<String, DynamicObject> getIscCompensation(DynamicObject[] distObjArr) {
        List<String> compNumbers = new ArrayList<>(distObjArr.length);
        for (DynamicObject distObj : distObjArr) {
            DynamicObjectCollection distTenantCol = distObj.getDynamicObjectCollection("multenantid");
            for (DynamicObject distTenantObj : distTenantCol) {
                if (null == distTenantObj) {
                    continue;
                }
                DynamicObject distTenant = distTenantObj.getDynamicObject("fbasedataid");
                String tenantNumber = distTenant.getString("number");
                String entityId = null != distObj.getDynamicObject("distributionobject")
                    ? distObj.getDynamicObject("distributionobject").getString("number")
                    : "";
                String number = getIscCompensationNumber(entityId, tenantNumber);
                compNumbers.add(number);
            }
        }
        QFilter[] qFilters = new QFilter[] {new QFilter("number", "in", compNumbers)};
        DynamicObjectCollection doc = QueryServiceHelper.query(ISC_DATA_COMP, "id", qFilters);
        Object[] iscDataCompIds = doc.stream()
            .map(iscDataComp -> iscDataComp.getLong("id"))
            .toArray();
        DynamicObject[] compensations = BusinessDataServiceHelper.load(iscDataCompIds,
            EntityMetadataCache.getDataEntityType(ISC_DATA_COMP));
        Map<String, DynamicObject> compNumber2Compensation = new HashMap<>(compensations.length);
        for (DynamicObject compensation : compensations) {
            compNumber2Compensation.put(compensation.getString("number"), compensation);
        }
        return compNumber2Compensation;
    }

    /**
     * The number pattern is KD_CTSY_<entity>(CURRENT-<tenant number>). Comparisons are found again
     * by this key, so a changed pattern would make a re-save create new comparisons instead of
     * updating the old ones.
     */
    private String getIscCompensationNumber(String entityId, String tenantNumber) {
        return String.format("KD_CTSY_%s(CURRENT-%s)", entityId, tenantNumber);
    }

    /**
     * The name pattern is KD_CTSY_<entity name>_<label>(<label>-<tenant name>), where both labels
     * are loaded as localized resources.
     */
    private String getIscCompensationName(String entityName, String tenantName) {
        String compensation = ResManager.loadKDString("对比方案", "CtsyDistributSchemeSavePlugin_8", "bos-base-formplugin");
        String currentCosmic =
            ResManager.loadKDString("当前苍穹", "CtsyDistributSchemeSavePlugin_9", "bos-base-formplugin");
        return String.format("KD_CTSY_%1$s_%2$s(%3$s-%4$s)", entityName, compensation, currentCosmic, tenantName);
    }

    /**
     * 对保存的 isc_trigger 对象批量进行启用
     * @param savedISCTriggerIds 将要启用的 isc_trigger 对象列表
     * @param distId2CTSYTriggersMap 分发方案 id => 租户触发器对象的映射
     * @param distObjectArr 分发方案对象
     * @throws KDBizException 启用操作异常
     */
    private void enableISCTriggers(List<Object> savedISCTriggerIds,
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap, DynamicObject[] distObjectArr) throws KDBizException {
        // Works on a copy, so removing the ids of disabled schemes does not change the list. The
        // disable step at the end receives the full saved list, and triggers of disabled schemes
        // were already saved with enable 0.
        Set<Object> savedISCTriggerIdSet = new HashSet<>(savedISCTriggerIds);

        // remove disAble trigger id
        removeDisabledTriggerIds(distId2CTSYTriggersMap, distObjectArr, savedISCTriggerIdSet);

        // Only saved triggers that are still stored with enable false are loaded, so triggers that
        // are already enabled are not enabled again.
        if (!CollectionUtils.isEmpty(savedISCTriggerIdSet)) {
            QFilter idFilter = new QFilter("id", "in", savedISCTriggerIdSet);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.FALSE);
            QFilter[] triggerQFilters = new QFilter[] {idFilter, enableFilter};

            DynamicObject[] iscTriggers = BusinessDataServiceHelper.load("isc_data_copy_trigger",
                getSelectField("id", "number"), triggerQFilters);
            if (iscTriggers.length > 0) {
                Object[] triggerNumbers = Arrays.stream(iscTriggers)
                    .map(iscTriggerObject -> iscTriggerObject.getString("number"))
                    .toArray();
                // Each trigger is enabled by number through ISCDataCopyService, one call per
                // trigger. A failure stops the loop unless its message is the already-enabled
                // text.
                for (Object triggerNumber : triggerNumbers) {
                    try {
                        DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", ENABLE_TRIGGER,
                            new Object[] {triggerNumber});
                    }
                    catch (Exception e) {
                        LOGGER.error(e);
                        String errorMsg =
                            ResManager.loadKDString("启用 数据已为可用状态。", "CtsyDistributSchemeSavePlugin_6", "bos-base-formplugin");
                        // 数据已为可用状态时不需要将异常传递
                        if (!errorMsg.equals(e.getMessage())) {
                            throw new KDBizException(e.getMessage());
                        }
                    }
                }
            }
        }

        // disable ISCTrigger
        disableISCTriggers(distId2CTSYTriggersMap, new HashSet<>(savedISCTriggerIds));
    }

    /**
     * Removes from the set every trigger linked to a scheme whose enable flag is off, so those
     * triggers are not enabled. Links are read again for the disabled schemes' ids.
     */
    private void removeDisabledTriggerIds(Map<Long, List<DynamicObject>> distId2CTSYTriggersMap,
        DynamicObject[] distObjectArr, Set<Object> savedISCTriggerIdSet) {
        Set<Long> distIdsDisAble = Arrays.stream(distObjectArr)
            .filter(distObj -> !distObj.getBoolean("enable"))
            .map(distObj -> distObj.getLong("id"))
            .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(distIdsDisAble)) {
            Map<Long, List<DynamicObject>> newDistributeSchemaId2CTSYTrigger = getDistributeSchemaId2CTSYTrigger(
                distIdsDisAble);
            for (Map.Entry<Long, List<DynamicObject>> entry : newDistributeSchemaId2CTSYTrigger.entrySet()) {
                if (distIdsDisAble.contains(entry.getKey())) {
                    List<DynamicObject> ctsyTriggers = entry.getValue();
                    Set<Long> iscTriggerIds = ctsyTriggers.stream()
                        .map(ctsyTrigger -> getLongValueFromObject(ctsyTrigger.getDynamicObject(TRIGGER_ID), "id"))
                        .collect(Collectors.toSet());
                    if (!CollectionUtils.isEmpty(iscTriggerIds)) {
                        savedISCTriggerIdSet.removeAll(iscTriggerIds);
                    }
                }
            }
        }
    }

    /**
     * 批量禁用此前保存过、但不在本次保存的有效列表中的 isc_trigger 对象
     * @param distId2CTSYTriggersMap 分发方案 id => 租户触发器对象的映射
     * @param savedISCTriggerIds 本次保存的有效的触发器 id 列表
     */
    private static void disableISCTriggers(Map<Long, List<DynamicObject>> distId2CTSYTriggersMap,
        Set<Object> savedISCTriggerIds) {
        // Collects every trigger id linked to the batch's schemes before this save. Removing the
        // ids saved now leaves the triggers of types or tenants that are no longer generated. For
        // example, links to triggers 1, 2 and 3 with a save of 1 and 3 leave 2 to disable.
        Set<Object> allISCTriggerIds = distId2CTSYTriggersMap.values()
            .stream()
            .flatMap(Collection::stream)
            .map(trigger -> trigger.getDynamicObject(TRIGGER_ID).getLong("id"))
            .collect(Collectors.toSet());

        // 使用差集可获得此前保存过的，但是不在本次保存的有效列表中的 triggerId
        allISCTriggerIds.removeAll(savedISCTriggerIds);

        if (!CollectionUtils.isEmpty(allISCTriggerIds)) {
            QFilter idFilter = new QFilter("id", "in", allISCTriggerIds);
            // Only those triggers that are still enabled are loaded and disabled.
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] qFilters = new QFilter[] {idFilter, enableFilter};

            DynamicObject[] needDisAbleIscTriggers = BusinessDataServiceHelper.load("isc_data_copy_trigger",
                "number", qFilters);
            if (needDisAbleIscTriggers.length > 0) {
                Object[] triggerNumbers = Arrays.stream(needDisAbleIscTriggers)
                    .map(triggerObject -> triggerObject.getString("number"))
                    .toArray();
                for (Object triggerNumber : triggerNumbers) {
                    try {
                        DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", DISABLE_TRIGGER,
                            new Object[] {triggerNumber});
                    }
                    catch (Exception e) {
                        String errorMsg = ResManager.loadKDString("禁用 数据已为禁用状态。", "CtsyDistributSchemeSavePlugin_7", "bos-base-formplugin");
                        // 数据已为禁用状态时不需要将异常传递
                        if (!errorMsg.equals(e.getMessage())) {
                            throw new KDBizException(e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新或者创建新的 ISC Trigger 以支持本次操作
     * @param distObjectArr 分发方案数组
     * @param distId2TenantsMap 分发方案 id => 租户对象列表的映射
     * @param triggerObjList 租户触发器对象
     * @param iscTriggerIdList 创建 ISC Trigger 使用的可用的 ID 列表
     * @param currentUser 当前操作用户
     * @param distId2CTSYTriggersMap 分发方案 id => 租户触发器对象的映射
     * @return 经过更新或创建后的 iscTrigger 列表
     */
    private List<DynamicObject> getAllNeedSaveIscTriggers(DynamicObject[] distObjectArr,
        Map<Long, List<DynamicObject>> distId2TenantsMap, List<DynamicObject> triggerObjList,
        List<Object> iscTriggerIdList, DynamicObject currentUser,
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap) {
        // For each scheme and tenant, the switches decide which triggers are built, always in the
        // order event, schedule, manual. Existing triggers are looked up by number once for the
        // whole batch, before the loop.
        List<DynamicObject> iscTriggerObjList = new ArrayList<>(distObjectArr.length * 3);
        Map<String, DynamicObject> iscTriggerNumber2ObjMap = getIscTriggerNumber2ObjMap(distObjectArr,
            distId2TenantsMap);
        for (DynamicObject distObject : distObjectArr) {
            Long distId = null == distObject ? 0L : distObject.getLong("id");
            List<DynamicObject> tenantArr = distId2TenantsMap.get(distId);
            // The null check and the tenant check are in one condition, so a null scheme or one
            // without tenants never reaches the builders.
            if (null == distObject || CollectionUtils.isEmpty(distId2TenantsMap.get(distId))) {
                continue;
            }
            for (DynamicObject tenantObject : tenantArr) {
                // 是否勾选事件触发复选框, 勾选才会生成响应的事件触发器
                if (distObject.getBoolean(EVENT_SWITCH)) {
                    DynamicObject eventIscTriggerObj = getEventIscDataTrigger(distObject, tenantObject, triggerObjList,
                        iscTriggerIdList, currentUser, distId2CTSYTriggersMap, iscTriggerNumber2ObjMap);
                    iscTriggerObjList.add(eventIscTriggerObj);
                }
                // 是否勾选定时触发复选框, 勾选才会生成响应的定时触发器
                if (distObject.getBoolean(SCHEDULE_SWITCH)) {
                    DynamicObject scheduleIscTriggerObj = getScheduleIscDataTrigger(distObject, tenantObject,
                        triggerObjList, iscTriggerIdList, currentUser, distId2CTSYTriggersMap,
                        iscTriggerNumber2ObjMap);
                    iscTriggerObjList.add(scheduleIscTriggerObj);
                }
                // 是否勾选手动触发复选框, 勾选才会生成响应的手动触发器
                if (distObject.getBoolean(MANUAL_SWITCH)) {
                    DynamicObject manualIscTriggerObj = getManualIscDataTrigger(distObject, tenantObject,
                        triggerObjList, iscTriggerIdList, currentUser, distId2CTSYTriggersMap, iscTriggerNumber2ObjMap);
                    iscTriggerObjList.add(manualIscTriggerObj);
                }
            }
        }
        return iscTriggerObjList;
    }

    /**
     * 按本次将要生成或更新的触发器编码查询已存在的触发器
     * @param distObjectArr 分发方案数组
     * @param distId2TenantsMap 分发方案 id => 租户对象列表的映射
     * @return 触发器编码 => 已存在的 iscTrigger, 找不到时为空表
     */
    private Map<String, DynamicObject> getIscTriggerNumber2ObjMap(DynamicObject[] distObjectArr,
        Map<Long, List<DynamicObject>> distId2TenantsMap) {
        // Generates the event, auto and manual numbers for every tenant of every scheme, three per
        // tenant, and loads all matching triggers through the cache in one query. The result is
        // keyed by number; two loaded triggers with the same number would make Collectors.toMap
        // throw IllegalStateException. With no numbers or no matches, the empty map is returned.
        Map<String, DynamicObject> iscTriggerNumber2Obj = new HashMap<>(distObjectArr.length * 5);
        List<String> iscTriggerNumbers = new ArrayList<>(distObjectArr.length * 5);
        for (DynamicObject distObject : distObjectArr) {
            Long distId = null == distObject ? 0L : distObject.getLong("id");
            List<DynamicObject> tenantArr = distId2TenantsMap.get(distId);
            if (null == distObject || CollectionUtils.isEmpty(distId2TenantsMap.get(distId))) {
                continue;
            }
            for (DynamicObject tenantObject : tenantArr) {
                iscTriggerNumbers.add(CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_EVENT));
                iscTriggerNumbers.add(CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_AUTO));
                iscTriggerNumbers.add(CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_MANUAL));
            }
        }
        if (CollectionUtils.isNotEmpty(iscTriggerNumbers)) {
            QFilter[] qFilters = new QFilter[] {new QFilter("number", "in", iscTriggerNumbers)};
            Map<Object, DynamicObject> iscTriggerId2ObjMap = BusinessDataServiceHelper.loadFromCache(
                "isc_data_copy_trigger", qFilters);
            if (null != iscTriggerId2ObjMap && !iscTriggerId2ObjMap.isEmpty()) {
                return iscTriggerId2ObjMap.values()
                    .stream()
                    .collect(Collectors.toMap(iscTrigger -> iscTrigger.getString("number"), iscTrigger -> iscTrigger));
            }
        }
        return iscTriggerNumber2Obj;
    }

    /**
     * Same flow as the event builder, for the manual type: lookup by link, then by number, then a
     * fresh object with a pooled id. Number and name are always rewritten, events are not copied,
     * and enable requires both the scheme's enable flag and the manual switch.
     */
    private DynamicObject getManualIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject,
        List<DynamicObject> triggerObjList, List<Object> iscTriggerIdList, DynamicObject currentUser,
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap, Map<String, DynamicObject> iscTriggerNumber2ObjMap) {
        // 构建一个新的 isc ctsyTriggerObj
        Long iscTriggerId = getIDFromList(iscTriggerIdList);
        DynamicObjectType dataEntityType = EntityMetadataCache
            .getDataEntityType("isc_data_copy_trigger");
        DynamicObject iscTriggerObj = new DynamicObject(dataEntityType);
        iscTriggerObj.set("id", iscTriggerId);
        String iscLinkId = tenantObject.getString(ISC_LINK_ID);
        DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
        DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
        DynamicObject iscTrigger = getIscTrigger(distId2CTSYTriggersMap, distObject.getLong("id"),
            tenantObject.getLong("id"), iscObject.getLong("id"), TRIGGER_TYPE_MANUAL);
        String iscTriggerNumber = CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_MANUAL);
        boolean hasCtsyDistTrigger = false;

        // 如果已经存在 iscTrigger, 那么先将它禁用，以便之后的修改
        if (null != iscTrigger) {
            hasCtsyDistTrigger = true;
            iscTriggerObj = iscTrigger;
            // 因为后续会对其进行编辑，所以若当前 iscTrigger 是启用状态，则需要将它禁用
            if (Boolean.TRUE.equals(iscTrigger.getBoolean("enable"))) {
                CtsyUtils.triggerOperate(iscTriggerObj, DISABLE_TRIGGER);
            }
        }
        else {
            DynamicObject tempIscTrigger = iscTriggerNumber2ObjMap.get(iscTriggerNumber);
            if (null != tempIscTrigger) {
                iscTriggerObj = tempIscTrigger;
                // 因为后续会对其进行编辑，所以若当前 iscTrigger 是启用状态，则需要将它禁用
                if (Boolean.TRUE.equals(tempIscTrigger.getBoolean("enable"))) {
                    CtsyUtils.triggerOperate(iscTriggerObj, DISABLE_TRIGGER);
                }
            }
        }

        // 设置 isc ctsyTriggerObj 的各个属性
        iscTriggerObj.set("trigger_type", TRIGGER_TYPE_MANUAL);
        iscTriggerObj.set(DATA_COPY, iscObject);
        iscTriggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_MANUAL));
        iscTriggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, TRIGGER_TYPE_MANUAL));
        iscTriggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
        iscTriggerObj.set("status", "C");
        if (Boolean.TRUE.equals(distObject.get("enable"))
            && Boolean.TRUE.equals(distObject.get(MANUAL_SWITCH))) {
            iscTriggerObj.set("enable", ENABLE_TRUE);
        }
        else {
            iscTriggerObj.set("enable", ENABLE_FALSE);
        }

        iscTriggerObj.set(THREAD_UBOUND, distObject.get(THREAD_UBOUND));
        iscTriggerObj.set(BATCH_SIZE, distObject.get(BATCH_SIZE));
        iscTriggerObj.set("job_mutex", distObject.get("job_mutex"));
        if (null == iscTriggerObj.get(CREATOR)) {
            iscTriggerObj.set(CREATOR, currentUser);
        }
        iscTriggerObj.set(NEW_TARGET_SYSTEM, sourceObject);
        CtsyUtils.setFilters(distObject, iscTriggerObj);

        // As with event triggers, the trigger's parameters are replaced only for existing schemes,
        // before saveParams runs.
        if (distObject.getDataEntityState().getFromDatabase()) {
            setIscParam(distObject, iscTrigger);
        }
        CtsyUtils.saveParams(distObject, iscTriggerObj);
        if (CollectionUtils.isNotEmpty(iscTriggerObj.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY))) {
            iscTriggerObj.set(CONTAINS_DYNAMIC_FILTER, ENABLE_TRUE);
        }

        if (!hasCtsyDistTrigger) {
            // 存储租户触发器方案对象
            DynamicObjectType disTriggerDataEntityType = EntityMetadataCache.getDataEntityType("ctsy_dist_trigger");
            DynamicObject distTrigger = new DynamicObject(disTriggerDataEntityType);
            distTrigger.set(DIST_ID, distObject.getLong("id"));
            distTrigger.set("trigger_type", TRIGGER_TYPE_MANUAL);
            distTrigger.set(TENANT_ID, tenantObject.getLong("id"));
            distTrigger.set(ISC_DATA_ID, iscObject.getLong("id"));
            distTrigger.set(TRIGGER_ID, iscTriggerObj.getLong("id"));
            distTrigger.set(CREATOR, currentUser);
            triggerObjList.add(distTrigger);
        }
        return iscTriggerObj;
    }

    /**
     * Schedule version of the event builder, stored with type auto. Unlike the event builder, it
     * keeps an existing number and name, copies interval, schedule and the validity window, and
     * never calls setIscParam, so its parameters come only from CtsyUtils.saveParams.
     */
    private DynamicObject getScheduleIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject,
        List<DynamicObject> triggerObjList, List<Object> iscTriggerIdList, DynamicObject currentUser,
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap, Map<String, DynamicObject> iscTriggerNumber2ObjMap) {
        // 构建一个新的 isc ctsyTriggerObj
        Long iscTriggerId = getIDFromList(iscTriggerIdList);
        DynamicObjectType dataEntityType = EntityMetadataCache
            .getDataEntityType("isc_data_copy_trigger");
        DynamicObject iscTriggerObj = new DynamicObject(dataEntityType);
        iscTriggerObj.set("id", iscTriggerId);
        String iscLinkId = tenantObject.getString(ISC_LINK_ID);
        DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
        DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);

        DynamicObject iscTrigger = getIscTrigger(distId2CTSYTriggersMap, distObject.getLong("id"),
            tenantObject.getLong("id"), iscObject.getLong("id"), TRIGGER_TYPE_AUTO);
        String iscTriggerNumber = CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_AUTO);
        boolean hasCtsyDistTrigger = false;
        // 如果已经存在 iscTrigger, 那么先将它禁用，以便之后的修改
        if (null != iscTrigger) {
            hasCtsyDistTrigger = true;
            iscTriggerObj = iscTrigger;
            // 因为后续会对其进行编辑，所以若当前 iscTrigger 是启用状态，则需要将它禁用
            if (Boolean.TRUE.equals(iscTrigger.getBoolean("enable"))) {
                CtsyUtils.triggerOperate(iscTriggerObj, DISABLE_TRIGGER);
            }
        }
        else {
            DynamicObject tempIscTrigger = iscTriggerNumber2ObjMap.get(iscTriggerNumber);
            if (null != tempIscTrigger) {
                iscTriggerObj = tempIscTrigger;
                // 因为后续会对其进行编辑，所以若当前 iscTrigger 是启用状态，则需要将它禁用
                if (Boolean.TRUE.equals(tempIscTrigger.getBoolean("enable"))) {
                    CtsyUtils.triggerOperate(iscTriggerObj, DISABLE_TRIGGER);
                }
            }
        }

        // 设置 isc ctsyTriggerObj 的各个属性
        iscTriggerObj.set("trigger_type", TRIGGER_TYPE_AUTO);
        iscTriggerObj.set(DATA_COPY, iscObject);
        // Number and name are filled only when empty, so a trigger found by link keeps its earlier
        // number even if the scheme or tenant has changed since.
        if (StringUtils.isEmpty(iscTriggerObj.getString("number"))) {
            iscTriggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_AUTO));
        }
        if (StringUtils.isEmpty(iscTriggerObj.getString("name"))) {
            iscTriggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, TRIGGER_TYPE_AUTO));
        }
        iscTriggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
        iscTriggerObj.set(INTERVAL, distObject.getString(INTERVAL));
        iscTriggerObj.set(SCHEDULE, distObject.getString(SCHEDULE));
        // A Timestamp is converted to a java.util.Date with the same milliseconds. Any other value
        // is passed on in its getString form. expired_time below follows the same rule.
        if (distObject.get(VALIDATED_TIME) instanceof Timestamp) {
            iscTriggerObj.set(VALIDATED_TIME,
                new Date(((Timestamp) distObject.get(VALIDATED_TIME)).getTime()));
        }
        else {
            iscTriggerObj.set(VALIDATED_TIME, distObject.getString(VALIDATED_TIME));
        }
        if (distObject.get(EXPIRED_TIME) instanceof Timestamp) {
            iscTriggerObj.set(EXPIRED_TIME,
                new Date(((Timestamp) distObject.get(EXPIRED_TIME)).getTime()));
        }
        else {
            iscTriggerObj.set(EXPIRED_TIME, distObject.getString(EXPIRED_TIME));
        }
        iscTriggerObj.set("status", "C");
        // Enable becomes 1 only when both the scheme's enable flag and its schedule switch are
        // true.
        if (Boolean.TRUE.equals(distObject.get("enable"))
            && Boolean.TRUE.equals(distObject.get(SCHEDULE_SWITCH))) {
            iscTriggerObj.set("enable", ENABLE_TRUE);
        }
        else {
            iscTriggerObj.set("enable", ENABLE_FALSE);
        }
        iscTriggerObj.set(THREAD_UBOUND, distObject.get(THREAD_UBOUND));
        iscTriggerObj.set(BATCH_SIZE, distObject.get(BATCH_SIZE));
        iscTriggerObj.set("job_mutex", distObject.get("job_mutex"));
        if (null == iscTriggerObj.get(CREATOR)) {
            iscTriggerObj.set(CREATOR, currentUser);
        }
        iscTriggerObj.set(NEW_TARGET_SYSTEM, sourceObject);
        CtsyUtils.setFilters(distObject, iscTriggerObj);

        CtsyUtils.saveParams(distObject, iscTriggerObj);
        if (CollectionUtils.isNotEmpty(iscTriggerObj.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY))) {
            iscTriggerObj.set(CONTAINS_DYNAMIC_FILTER, ENABLE_TRUE);
        }

        if (!hasCtsyDistTrigger) {
            // 存储租户触发器方案对象
            DynamicObjectType disTriggerDataEntityType = EntityMetadataCache.getDataEntityType("ctsy_dist_trigger");
            DynamicObject distTrigger = new DynamicObject(disTriggerDataEntityType);
            distTrigger.set(DIST_ID, distObject.getLong("id"));
            distTrigger.set("trigger_type", TRIGGER_TYPE_AUTO);
            distTrigger.set(TENANT_ID, tenantObject.getLong("id"));
            distTrigger.set(ISC_DATA_ID, iscObject.getLong("id"));
            distTrigger.set(TRIGGER_ID, iscTriggerObj.getLong("id"));
            distTrigger.set(CREATOR, currentUser);
            triggerObjList.add(distTrigger);
        }
        return iscTriggerObj;
    }

    /**
     * 获取本次将要更新的 isc_trigger 对应的 ctsy_dist_trigger
     * @param distIds 本次分发方案对应的分发方案 id
     * @return 分发方案 id => 租户触发器对象列表
     */
    private Map<Long, List<DynamicObject>> getDistributeSchemaId2CTSYTrigger(Set<Long> distIds) {
        // 分发方案 id => 租户触发器对象列表
        Map<Long, List<DynamicObject>> distId2CTSYTriggersMap = new HashMap<>(distIds.size());

        QFilter[] filters = new QFilter[] {new QFilter(DIST_ID, "in", distIds)};

        String selectFields = getSelectField("id", DIST_ID, "trigger_type", TENANT_ID, ISC_DATA_ID, TRIGGER_ID,
            CREATE_TIME, CREATOR);
        // All link rows of the given schemes are loaded in one query.
        DynamicObject[] ctsyTriggers = BusinessDataServiceHelper.load("ctsy_dist_trigger", selectFields, filters);

        if (null == ctsyTriggers || ctsyTriggers.length == 0) {
            return distId2CTSYTriggersMap;
        }

        // Collects the ids of the referenced triggers, skipping rows without one, and loads those
        // triggers through the cache in one call.
        Object[] triggerIds = Arrays.stream(ctsyTriggers)
            .map(ctsyTrigger -> ctsyTrigger.get(TRIGGER_ID))
            .filter(Objects::nonNull)
            .map(obj -> ((DynamicObject) obj).getLong("id"))
            .toArray();
        Map<Object, DynamicObject> iscTriggerMap = BusinessDataServiceHelper.loadFromCache(triggerIds,
            "isc_data_copy_trigger");

        for (DynamicObject ctsyTrigger : ctsyTriggers) {
            Long iscTriggerId = getLongValueFromObject(ctsyTrigger, TRIGGER_ID);

            DynamicObject iscTriggerObj = iscTriggerMap.get(iscTriggerId);
            // 如果找到了该 isc_trigger 实体对象存在，则将它缓存； 如果这个 isc_trigger 不存在，则将它忽略
            if (null != iscTriggerObj) {
                Long distId = getLongValueFromObject(ctsyTrigger, DIST_ID);
                List<DynamicObject> triggerList = distId2CTSYTriggersMap.get(distId);
                // A scheme with no remaining rows gets no key, so callers receive null for it.
                if (null == triggerList) {
                    triggerList = new ArrayList<>(10);
                }
                // triggerid on the link row is overwritten with the full loaded trigger, so later
                // code reads enable, number and creator directly from it.
                ctsyTrigger.set(TRIGGER_ID, iscTriggerObj);
                triggerList.add(ctsyTrigger);
                distId2CTSYTriggersMap.put(distId, triggerList);
            }
        }
        return distId2CTSYTriggersMap;
    }

    /**
     * 从分发方案 id 租户 id 数据集成方案 id 和触发器类型中找到对应的 isc_data_copy_trigger
     * @param distId2CTSYTriggersMap 分发方案 id => 租户触发器对象的映射
     * @param distId 分发方案 id
     * @param tenantId 租户 id
     * @param iscId 数据集成方案id
     * @param triggerType 触发器类型
     * @return ctsy_dist_trigger 中对应的 isc_data_copy_trigger, 找不到返回 null
     */
    private DynamicObject getIscTrigger(Map<Long, List<DynamicObject>> distId2CTSYTriggersMap, Long distId,
        Long tenantId, Long iscId, String triggerType) {

        List<DynamicObject> ctsyTriggerList = distId2CTSYTriggersMap.get(distId);
        if (CollectionUtils.isEmpty(ctsyTriggerList)) {
            return null;
        }

        for (DynamicObject ctsyTrigger : ctsyTriggerList) {
            Long tempTenantId = getLongValueFromObject(ctsyTrigger, TENANT_ID);
            Long tempIscId = getLongValueFromObject(ctsyTrigger, ISC_DATA_ID);
            String tempTriggerType = ctsyTrigger.getString("trigger_type");

            // Ids are compared as Long with equals, after getLongValueFromObject has turned
            // references into their primary keys. A missing or odd-typed value reads as 0 and does
            // not match a real id. The first match wins.
            if (tempTenantId.equals(tenantId) && tempIscId.equals(iscId) && tempTriggerType.equals(triggerType)) {
                return ctsyTrigger.getDynamicObject(TRIGGER_ID);
            }
        }
        return null;
    }

    /**
     * Reads a long from a property that may hold a reference or a plain Long. A DynamicObject
     * gives its primary key, parsed from its string form. A Long is returned as is. Anything else,
     * including null, becomes 0L; for example, an Integer 5 also yields 0L.
     */
    private Long getLongValueFromObject(DynamicObject object, String prop) {
        if (object.get(prop) instanceof DynamicObject) {
            return Long.valueOf(((DynamicObject) object.get(prop)).getPkValue().toString());
        }
        else if (object.get(prop) instanceof Long) {
            return (Long) object.get(prop);
        }
        else {
            return 0L;
        }
    }

    /**
     * Joins property names into a comma-separated select list; for example, id and number give
     * id,number. Null or no names give an empty string.
     */
    private static String getSelectField(String... props) {
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * 获取分发方案 ID -> 方案对应的所有租户对象列表
     * @param distObjectArr 分发方案对象
     * @return 以分发方案 ID 为键的分发方案所属的所有租户对象的映射表
     */
    private Map<Long, List<DynamicObject>> getDistributeSchemaId2TenantsMap(DynamicObject[] distObjectArr) {
        // 分发方案 id => 分发方案下所有的租户对象
        Map<Long, List<DynamicObject>> distId2TenantsMap = new HashMap<>(distObjectArr.length);

        // 先收集全部的租户 id，以便一次加载所有租户
        Set<Object> tenantIdSet = new HashSet<>(distObjectArr.length);
        // The first pass collects tenant ids across all schemes so that ctsy_tenant is loaded only
        // once.
        for (DynamicObject distObject : distObjectArr) {
            if (null == distObject) {
                continue;
            }
            List<DynamicObject> tenantList = CtsyUtils.findTenants(distObject);
            Set<Long> tenantIds = tenantList.stream()
                .filter(Objects::nonNull)
                .map(tenant -> tenant.getLong("id"))
                .collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(tenantIds)) {
                tenantIdSet.addAll(tenantIds);
            }
        }
        DynamicObject[] tenantArr = BusinessDataServiceHelper.load(tenantIdSet.toArray(),
            EntityMetadataCache.getDataEntityType("ctsy_tenant"));
        // Keyed by the loaded id value, which the lookups below match against the getLong ids of
        // each scheme's tenants.
        Map<Object, DynamicObject> tenantMap = Arrays.stream(tenantArr)
            .collect(Collectors.toMap(tenant -> tenant.get("id"), tenant -> tenant));

        // 再次遍历所有的分发方案，将其分发方案 id => 分发方案下所有的租户对象 设置进 map 中
        for (DynamicObject distObject : distObjectArr) {
            if (null == distObject) {
                continue;
            }
            // The second pass keeps each scheme's tenant order from CtsyUtils.findTenants. A
            // scheme id that appears twice in the batch appends to the same list.
            List<DynamicObject> tenantList = CtsyUtils.findTenants(distObject);
            Object[] tenantIds = tenantList.stream()
                .filter(Objects::nonNull)
                .map(tenant -> tenant.getLong("id"))
                .toArray();

            // 租户列表
            List<DynamicObject> tenants = distId2TenantsMap.get(distObject.getLong("id"));
            if (null == tenants) {
                tenants = new ArrayList<>(10);
            }

            for (Object tenantId : tenantIds) {
                DynamicObject tenantObj = tenantMap.get(tenantId);
                // Tenants that could not be loaded are missing from tenantMap and are dropped from
                // the list.
                if (null != tenantObj) {
                    tenants.add(tenantObj);
                }
            }

            // 将分发方案与租户列表进行关联
            distId2TenantsMap.put(distObject.getLong("id"), tenants);
        }
        return distId2TenantsMap;
    }

}
