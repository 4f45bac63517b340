/*
 * Keeps an isc_data_comp comparison scheme in step with each ctsy_data_comp record being saved,
 * and links the two records. Before the save transaction, each record's data_comp is resolved to
 * an existing scheme by id, then by number, or else a new scheme is created. Fields, fixed
 * settings, a shared job mutex and rebuilt entry rows are copied onto each scheme. All schemes are
 * saved in one operation, and the whole save is cancelled if any number gets no id back. After the
 * transaction, schemes are looked up by number and their ids are written into data_comp, so that
 * step relies on the earlier save having stored matching numbers.
 */
package kd.bos.base.ctsy.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class CtsyDataCompSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * Property keys. Most of them both read a value from the source ctsy_data_comp record and
     * write the same value onto the isc_data_comp copy.
     */
    private static final String DATA_COMP = "data_comp";
    private static final String TS_EXPR = "ts_expr";
    private static final String DATA_SCOPE = "data_scope";
    private static final String DATA_COPY = "data_copy";
    private static final String DATA_COPY_TRIGGER = "data_copy_trigger";
    private static final String TRIGGER = "trigger";
    /**
     * Every save and enable call in this plugin sets this option variable to "true" through
     * OperateOption before it runs.
     */
    private static final String IS_HAS_RIGHT = "ishasright";
    private static final String IS_HAS_RIGHT_TRUE = "true";
    private static final String AUTO_COMPENSATE = "auto_compensate";

    private static final String STRATEGY = "strategy";
    private static final String SRC_TS_FIELD = "src_ts_field";
    private static final String TAR_TS_FIELD = "tar_ts_field";
    private static final String SRC_FIELD = "src_field";
    private static final String TAR_FIELD = "tar_field";
    private static final String PROTECT_LEVEL = "protect_level";
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // data_comp不为空的则不用创建isc_data_comp，为空的new一个
        Set<Long> dataCompIds = new HashSet<>(dataEntities.length);
        // The mutex is resolved once, before the loop, so every scheme in the batch that lacks one
        // is offered the same object.
        DynamicObject iscJobMutex = getIscJobMutex(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            long dataCompId = getDataCompId(dataEntity);
            // Zero is what getDataCompId returns when no data_comp is linked, so only real ids are
            // sent to the id lookup.
            if (0L != dataCompId){
                dataCompIds.add(dataCompId);
            }
        }

        // 比对方案id与比对方案对象的映射，用于快速查询是否存在
        Map<Long, DynamicObject> compId2Compensation = getCompensation(dataCompIds);
        Set<String> numbers = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long dataCompId = getDataCompId(dataEntity);
            // 如果id没有匹配到才用number去匹配
            if (null == compId2Compensation.get(dataCompId)){
                // A record whose data_comp id no longer matches any scheme also lands here, so it
                // can still be matched by number instead of creating a duplicate.
                numbers.add(dataEntity.getString("number"));
            }
        }

        // 通过number查找是否已经有isc_data_comp，有则更新，无则新建
        Map<String, DynamicObject> compNumber2Compensation = getCompensationByNumber(numbers);

        List<DynamicObject> iscDataCompList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long compId = getDataCompId(dataEntity);
            String number = dataEntity.getString("number");

            // The lookup order is the linked id first, then the number, then a new empty
            // isc_data_comp. For example, a record linked to id 500 whose scheme was deleted, with
            // number "A" that matches an existing scheme, gets that scheme.
            DynamicObject iscDataComp = getIscCompensation(compId, number, compId2Compensation, compNumber2Compensation);
            // Number
            iscDataComp.set("number", number);
            // 名称
            iscDataComp.set("name", dataEntity.getString("name"));
            iscDataComp.set(DATA_COPY, dataEntity.getDynamicObject(DATA_COPY));
            // 触发器
            iscDataComp.set(DATA_COPY_TRIGGER, dataEntity.getDynamicObject(DATA_COPY_TRIGGER));
            // 自动生成补偿任务
            iscDataComp.set(AUTO_COMPENSATE, dataEntity.get(AUTO_COMPENSATE));
            // 定时触发器
            iscDataComp.set(TRIGGER, dataEntity.getDynamicObject(TRIGGER));
            // 控制策略 = CheckUpdate
            iscDataComp.set(STRATEGY, "CheckUpdate");
            // 源、目标时间戳字段 = modifytime
            iscDataComp.set(SRC_TS_FIELD, "modifytime(datetime)");
            iscDataComp.set(TAR_TS_FIELD, "modifytime(datetime)");
            // 源比对字段，目标比对字段
            iscDataComp.set(SRC_FIELD, dataEntity.getString(SRC_FIELD));
            iscDataComp.set(TAR_FIELD, dataEntity.getString(TAR_FIELD));
            // 时间戳表达式
            iscDataComp.set(TS_EXPR, dataEntity.getString(TS_EXPR));
            // 保护等级 = 普通
            iscDataComp.set(PROTECT_LEVEL, "DEFAULT");
            // 状态 = C
            iscDataComp.set("status", "C");
            // 批量条数
            iscDataComp.set("batch_size", 199);
            // 是否启用
            if (StringUtils.isEmpty(iscDataComp.getString("enable"))){
                iscDataComp.set("enable", "1");
            }

            // Every scheme gets the same fixed JSON built by getCallbackInfo, so comparison
            // results are routed back through the same service method.
            iscDataComp.set("callback_info", getCallbackInfo());
            // Any job_mutex already on the scheme is left untouched. See setIscJobMutex for the
            // rest of the order; a mutex it creates is offered to the later schemes.
            iscJobMutex = setIscJobMutex(iscDataComp, iscJobMutex);

            // 字段明细
            DynamicObjectCollection iscDataScopeCol = iscDataComp.getDynamicObjectCollection(DATA_SCOPE);
            // 先清空
            iscDataScopeCol.clear();
            
            // The scheme's rows were cleared just above and are rebuilt one by one from the source
            // rows. Rows removed from the source record therefore also disappear from the scheme,
            // and the row order follows the source.
            DynamicObjectCollection dataScopeCol = dataEntity.getDynamicObjectCollection(DATA_SCOPE);
            for (DynamicObject dataScope : dataScopeCol) {
                DynamicObject iscDataScope = iscDataScopeCol.addNew();

                iscDataScope.set("filter_left_bracket", dataScope.get("filter_left_bracket"));
                iscDataScope.set("filter_column", dataScope.get("filter_column"));
                iscDataScope.set("filter_label", dataScope.get("filter_label"));
                iscDataScope.set("filter_compare", dataScope.get("filter_compare"));
                iscDataScope.set("filter_value_var", dataScope.get("filter_value_var"));
                iscDataScope.set("filter_value_fixed", dataScope.get("filter_value_fixed"));
                iscDataScope.set("filter_right_bracket", dataScope.get("filter_right_bracket"));
                iscDataScope.set("filter_link", dataScope.get("filter_link"));
            }
            // 筛选条件
            DynamicObjectCollection iscFilterEntries = iscDataComp.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            // The parameter rows are replaced in the same clear-then-copy way, so a source record
            // with no rows leaves the scheme with none.
            iscFilterEntries.clear();
            DynamicObjectCollection filterEntries = dataEntity.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            for (DynamicObject filterEntry : filterEntries) {
                DynamicObject iscFilterEntry = iscFilterEntries.addNew();
                iscFilterEntry.set("param_name", filterEntry.get("param_name"));
                iscFilterEntry.set("param_title", filterEntry.get("param_title"));
                iscFilterEntry.set("param_type", filterEntry.get("param_type"));
                iscFilterEntry.set("param_value", filterEntry.get("param_value"));
                iscFilterEntry.set("param_remark", filterEntry.get("param_remark"));
            }

            // Existing and new schemes go into one list so they are saved together by a single
            // operation call.
            iscDataCompList.add(iscDataComp);
        }
        // 保存isc_data_comp
        Map<String, Long> iscDataCompNumber2Id = saveIscCompensation(iscDataCompList);
        // 检验是否都保存成功
        for (DynamicObject dataEntity : dataEntities) {
            String number = dataEntity.getString("number");
            // The first record whose number has no saved id cancels the whole operation, and the
            // message names only that record's number. For example, if records A and B are saved
            // and only A gets an id, the operation is cancelled with B's number.
            if (null == iscDataCompNumber2Id.get(number)){
                // 有一个保存失败取消以后都不用执行了
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("集成对比方案“%s”保存失败。", "CtsyDataCompSavePlugin_0", "bos-base-formplugin", new Object[0]), number));
                return;
            }
        }
    }
    
    /**
     * Builds a four-key JSON object naming the cloud, app, service and method that receive
     * comparison results. It holds no per-record data, so every call returns the same string.
     */
    private String getCallbackInfo(){
        Map<String, String> callbackInfo = new HashMap<>(4);
        callbackInfo.put("cloudId", "bos");
        callbackInfo.put("appId", "ctsy");
        callbackInfo.put("serviceName", "ICtsyBaseService");
        callbackInfo.put("methodName", "callbackForComparisonResult");
        return SerializationUtils.toJsonString(callbackInfo);
    }

    /**
     * If several records carry a job_mutex object, the last one in the array wins. If none does,
     * the mutex is loaded from the cache by its fixed number. The result is null when no such
     * mutex exists.
     */
    private DynamicObject getIscJobMutex(DynamicObject[] dataEntities){
        DynamicObject iscJobMutex = null;
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.get("job_mutex") instanceof DynamicObject){
                iscJobMutex = dataEntity.getDynamicObject("job_mutex");
            }
        }
        if (null == iscJobMutex){
            QFilter[] qFilters = new QFilter[] {
                    new QFilter("number", "=", "ISCB_CTSY_DIST_JOBMUTEX")
            };
            iscJobMutex = BusinessDataServiceHelper.loadSingleFromCache("isc_job_mutex", qFilters);
        }
        return iscJobMutex;
    }

    /**
     * The order is: keep the scheme's own mutex, else use the shared one, else create and save a
     * new mutex with that fixed number, 16 max threads and LOCAL scope. Returns the shared mutex,
     * which is the new one once it is saved.
     */
    private DynamicObject setIscJobMutex(DynamicObject iscDataComp, DynamicObject iscJobMutex){
        DynamicObject currentIscJobMutex = iscDataComp.getDynamicObject("job_mutex");
        if (null != currentIscJobMutex){
            return iscJobMutex;
        }
        if (null != iscJobMutex){
            iscDataComp.set("job_mutex", iscJobMutex);
            return iscJobMutex;
        }

        iscJobMutex = BusinessDataServiceHelper.newDynamicObject("isc_job_mutex");
        iscJobMutex.set("number", "ISCB_CTSY_DIST_JOBMUTEX");
        iscJobMutex.set("name", ResManager.loadKDString("多租户分发任务锁", "CtsyDistributSchemeSavePlugin_5", "bos-base-formplugin", new Object[0]));
        iscJobMutex.set("max_threads", 16);
        iscJobMutex.set("scope", "LOCAL");

        final OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "isc_job_mutex", new DynamicObject[] { iscJobMutex }, option);
        // Success alone is not enough: a primary key must also come back. The mutex is then
        // reloaded by that key so the scheme refers to the stored record. If the save fails,
        // job_mutex stays empty.
        if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()){
            iscJobMutex = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0), "isc_job_mutex");
            iscDataComp.set("job_mutex", iscJobMutex);
            return iscJobMutex;
        }
        return null;
    }

    /**
     * 启用其中尚未启用的isc_data_comp
     * @param iscDataCompIds isc_data_comp id
     */
    private void enableIscCompensation(Object[] iscDataCompIds){
        // An empty id array returns before any query is run.
        if (iscDataCompIds.length == 0){
            return;
        }
        QFilter idFilter = new QFilter("id", "in", iscDataCompIds);
        // Only schemes whose enable is "0" are picked. Schemes that are already enabled are not
        // passed to the enable operation, so running it twice on the same ids does nothing the
        // second time.
        QFilter enableFilter = new QFilter("enable", "=", "0");
        QFilter[] qFilters = new QFilter[] {idFilter, enableFilter};
        DynamicObjectCollection doc = QueryServiceHelper.query("isc_data_comp", CtsyUtils.getSelectField("id", "enable"), qFilters);
        if (CollectionUtils.isNotEmpty(doc)){
            Object[] needEnableIscCompIds = doc.stream().map(iscDataComp -> iscDataComp.getLong("id")).toArray();
            final OperateOption option = OperateOption.create();
            option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
            OperationServiceHelper.executeOperate("enable", "isc_data_comp", needEnableIscCompIds, option);
        }
    }

    /**
     * The caller only hands in objects loaded in full (see getCompensation and
     * getCompensationByNumber), so the returned scheme can be changed and saved with its entry
     * rows. A new object is created on each call, so two unmatched records never share one.
     */
    private static DynamicObject getIscCompensation(long compId, String number,
                                             Map<Long, DynamicObject> compId2Compensation,
                                             Map<String, DynamicObject> compNumber2Compensation){
        // 有data_comp的，优先通过dataComp查找是否已经存在isc_data_comp
        if (null != compId2Compensation.get(compId)){
            return compId2Compensation.get(compId);
        }
        // 再根据number查找是否存在
        if (null != compNumber2Compensation.get(number)){
            return compNumber2Compensation.get(number);
        }
        return BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
    }

    private Map<String, DynamicObject> getCompensationByNumber(Set<String> numbers){
        // Both empty and null sets go straight to an empty map, without a query.
        if (CollectionUtils.isEmpty(numbers)){
            return Collections.emptyMap();
        }
        QFilter[] qFilters = new QFilter[] {
                new QFilter("number", "in", numbers)
        };
        // Only ids are queried first, and full objects are then loaded by id. If two schemes share
        // a number, the one loaded later replaces the earlier one in the map.
        DynamicObjectCollection doc = QueryServiceHelper.query("isc_data_comp", "id", qFilters);
        Object[] iscCompIds = doc.stream().map(iscDataComp -> iscDataComp.getLong("id")).toArray();
        if (iscCompIds.length == 0){
            return Collections.emptyMap();
        }
        DynamicObject[] compensations = BusinessDataServiceHelper.load(iscCompIds, EntityMetadataCache.getDataEntityType("isc_data_comp"));
        Map<String, DynamicObject> compNumber2Compensation = new HashMap<>(compensations.length);
        for (DynamicObject compensation : compensations) {
            compNumber2Compensation.put(compensation.getString("number"), compensation);
        }
        return compNumber2Compensation;
    }

    /**
     * 保存isc_data_comp
     * @param iscDataCompList isc_data_comp DynamicObject集合
     * @return Map<number, id>
     */
    private Map<String, Long> saveIscCompensation(List<DynamicObject> iscDataCompList){
        // The save result gives back only primary keys, so numbers are fetched again by those keys
        // to build the number-to-id map. For example, if A and B are saved with ids 11 and 12, the
        // result is {A=11, B=12}. A null or failed result leaves the map empty.
        if (CollectionUtils.isEmpty(iscDataCompList)){
            return Collections.emptyMap();
        }
        Map<String, Long> iscDataCompNumber2Id = new HashMap<>(iscDataCompList.size());
        final OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        final OperationResult opResult = OperationServiceHelper.executeOperate("save", "isc_data_comp",
                iscDataCompList.toArray(new DynamicObject[0]), option);
        if (null != opResult && opResult.isSuccess()) {
            final List<Object> iscDataCompIds = opResult.getSuccessPkIds();
            QFilter[] pkFilters = new QFilter[] {
                    new QFilter("id", "in", iscDataCompIds)
            };
            DynamicObjectCollection iscDataComps =
                    QueryServiceHelper.query("isc_data_comp", CtsyUtils.getSelectField("id", "number"), pkFilters);
            for (DynamicObject iscDataComp : iscDataComps) {
                iscDataCompNumber2Id.put(iscDataComp.getString("number"), iscDataComp.getLong("id"));
            }
        }
        return iscDataCompNumber2Id;
    }

    /**
     * data_comp may hold a loaded object or a bare Long id, and both become a long id. Any other
     * value, including null, gives 0, which callers treat as "no linked scheme".
     */
    private static long getDataCompId(DynamicObject dataEntity){
        long dataCompId;
        if (dataEntity.get(DATA_COMP) instanceof DynamicObject){
            dataCompId = ((DynamicObject) dataEntity.get(DATA_COMP)).getLong("id");
        }else if (dataEntity.get(DATA_COMP) instanceof Long){
            dataCompId = dataEntity.getLong(DATA_COMP);
        }else {
            dataCompId = 0L;
        }
        return dataCompId;
    }

    /**
     * Ids that no longer exist are not returned by the query. Looking them up in the map therefore
     * gives null, and those records fall back to matching by number.
     */
    private Map<Long, DynamicObject> getCompensation(Set<Long> dataCompIds){
        if (CollectionUtils.isEmpty(dataCompIds)){
            return Collections.emptyMap();
        }
        QFilter[] qFilters = new QFilter[] {
                new QFilter("id", "in", dataCompIds)
        };
        // The map is filled from the loaded objects' own ids, so it only has keys for schemes that
        // exist now.
        DynamicObjectCollection doc = QueryServiceHelper.query("isc_data_comp", "id", qFilters);
        Object[] iscCompIds = doc.stream().map(iscDataComp -> iscDataComp.getLong("id")).toArray();
        if (iscCompIds.length == 0){
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> compId2Compensation = new HashMap<>(iscCompIds.length);
        DynamicObject[] compensations = BusinessDataServiceHelper.load(iscCompIds, EntityMetadataCache.getDataEntityType("isc_data_comp"));
        for (DynamicObject compensation : compensations) {
            compId2Compensation.put(compensation.getLong("id"), compensation);
        }
        return compId2Compensation;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 需要修改ctsy_data_comp的data_comp字段
        // 根据number 获取isc_data_comp id 与上面保存的isc_data_comp进行匹配，
        // 用id匹配后再赋值回ctsy_data_comp
        List<String> numbers = new ArrayList<>(e.getDataEntities().length);
        // Record ids are gathered so the ctsy_data_comp records can be reloaded below, instead of
        // writing to the event's entities.
        List<Long> ids = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            numbers.add(dataEntity.getString("number"));
            ids.add(dataEntity.getLong("id"));
        }
        QFilter[] qFilters = new QFilter[] {
                new QFilter("number", "in", numbers)
        };
        DynamicObjectCollection iscDataComps =
                QueryServiceHelper.query("isc_data_comp", CtsyUtils.getSelectField("id", "number"), qFilters);
        // Map<number, id>
        Map<String, Long> iscDataCompNumber2ID = iscDataComps.stream().collect(Collectors.toMap(iscDataComp -> iscDataComp.getString("number"), iscDataComp -> iscDataComp.getLong("id"), (k1, k2) -> k1));

        QFilter[] idFilter = new QFilter[] {
                new QFilter("id", "in", ids)
        };
        // Only id, number and data_comp are loaded, so the save below only writes those properties
        // for each record.
        DynamicObject[] dataComps = BusinessDataServiceHelper.load("ctsy_data_comp", CtsyUtils.getSelectField("id", "number", DATA_COMP), idFilter);
        for (DynamicObject dataEntity : dataComps) {
            String number = dataEntity.getString("number");
            Long iscDataCompId = iscDataCompNumber2ID.get(number);
            // A record whose number matches no scheme keeps its current data_comp. For example,
            // number "A" mapped to 11 sets data_comp to 11, while an unmatched "B" is left as it
            // was.
            if (null != iscDataCompId){
                dataEntity.set(DATA_COMP, iscDataCompId);
            }
        }
        // This saves the records directly through SaveServiceHelper rather than running the save
        // operation, so this plugin is not triggered again.
        SaveServiceHelper.save(dataComps);
    }

}
