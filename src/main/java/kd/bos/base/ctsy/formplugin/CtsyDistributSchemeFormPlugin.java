/*
 * Backs the edit form of a distribution scheme. It checks save, execute and view-results requests,
 * keeps the parameter grid in step with the linked trigger record, limits lookup choices, and
 * opens dialogs to pick filter fields and a compare expression. registerListener wires the grid,
 * button, lookup and click handlers. beforeDoOperation dispatches on the lower-cased operation
 * key, and closedCallBack writes dialog results back by action id. propertyChanged clears
 * dependent fields when the distribution object or integration scheme changes. beforeBindData
 * loads trigger parameters, events and the default expression. afterDoOperation reloads job_mutex
 * and the parameters after a save, and both binding and saving clear the dirty flag so system-set
 * values do not count as user edits.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.ctsy.common.TenantType;
import kd.bos.base.ctsy.common.TriggerTypeEnum;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.base.ctsy.utils.DataCompUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Acts as lookup (F7) listener for the two reference fields and as cell-click listener for the
 * filter grid, on top of the button and toolbar click handling inherited from the form plugin
 * base.
 */
public class CtsyDistributSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {
    /**
     * Model field keys, entry-grid keys and operation keys shared by the model calls and the
     * operation dispatch below. Each must match the form's metadata exactly.
     */
    private static final String ISC_DATA_ID = "iscdataid";
    private static final String MUL_TENANT_ID = "multenantid";
    private static final String FILTER_ENTRIES = "filter_entries";
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_LABEL = "filter_label";
    private static final String SOURCE_SCHEMA = "source_schema";
    private static final String SOURCE_SCHEMA_ID = "source_schema_id";
    private static final String TARGET_SCHEMA_ID = "target_schema_id";
    private static final String INTERVAL = "interval";
    private static final String SCHEDULE = "schedule";
    private static final String VALIDATED_TIME = "validated_time";
    private static final String EXPIRED_TIME = "expired_time";
    private static final String SCHEDULE_SWITCH = "schedule_switch";
    private static final String MANUAL_SWITCH = "manual_switch";
    private static final String EVENT_SWITCH = "event_switch";
    private static final String SCHEDULE_PANEL = "schedule_panel";
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    private static final String TRIGGER_ID = "triggerid";
    private static final String TRIGGER_TYPE_EVENT = "event";
    private static final String TARGET_SCHEMA_NUMBER = "target_schema.number";
    private static final String EVENTS = "events";
    private static final String EXECUTE = "execute";
    private static final String SHOW_EXECUTIONS = "show_executions";
    /**
     * Operation name handed to CtsyUtils.triggerOperate when a manual trigger has to be switched
     * on before execution.
     */
    private static final String ENABLE_TRIGGER = "enableTrigger";
    private static final String PARAMS_NAME = "params_name";
    private static final String PARAMS_VALUE = "params_value";
    private static final String ENABLE_FALSE = "0";
    private static final String SYNC_EXECUTE = "syncexecute";
    private static final String JOB_MUTEX = "job_mutex";
    private static final String ADD_PARAM_ENTRY = "add_param_entry";
    private static final String DELETE_PARAM_ENTRY="delete_param_entry";
    private static final String PARAMS_LABEL = "params_label";
    private static final String PARAMS_DATA_TYPE = "params_data_type";
    private static final String PARAMS_REMARK = "params_remark";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String TS_EXPR = "ts_expr";
    private static final String GET_EXPR = "get_expr";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
        filterEntries.addCellClickListener(this);
        TextEdit filterColumnEdit = this.getControl(FILTER_COLUMN);
        filterColumnEdit.addButtonClickListener(this);
        BasedataEdit iscDataEdit = this.getView().getControl(ISC_DATA_ID);
        iscDataEdit.addBeforeF7SelectListener(this);
        BasedataEdit mulTenant = this.getView().getControl(MUL_TENANT_ID);
        mulTenant.addBeforeF7SelectListener(this);
        addItemClickListeners("tbmain");
        super.addClickListeners(TS_EXPR);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        DynamicObject distObject = getView().getModel().getDataEntity();
        if (distObject == null || null == operate.getOperateKey()) {
            return;
        }
        // Lower-casing lets the case labels, whose values are all lower case, match keys such as
        // "syncExecute" whatever their casing.
        String operateKey = operate.getOperateKey().toLowerCase();
        switch (operateKey)
        {
            case "save":
                beforeSaveOp(args, distObject);
                break;
            case EXECUTE:
            case SYNC_EXECUTE:
                executeDistributeSchema(args);
                break;
            case SHOW_EXECUTIONS:
                viewExecuteResult(args);
                break;
            case ADD_PARAM_ENTRY:
                addParamEntry();
                break;
            case DELETE_PARAM_ENTRY:
                deleteParamEntry(args);
                break;
            default:break;
        }
    }

    /**
     * At least one start mode (event, manual or schedule) must be on. The event mode needs events
     * picked, and the schedule mode checks its times. Then the parameter rows are renumbered, and
     * a warning is shown when the chosen entity has no modifytime property.
     */
    private void beforeSaveOp(BeforeDoOperationEventArgs args, DynamicObject distObject){
        if (!(distObject.getBoolean(EVENT_SWITCH)||distObject.getBoolean(MANUAL_SWITCH)||distObject.getBoolean(SCHEDULE_SWITCH))) {
            getView().showTipNotification(ResManager.loadKDString("请选择一种启动方式。", "CtsyDistributSchemeFormPlugin_9", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        // eventValidate both cancels and returns false, so returning here skips the schedule check
        // and the parameter rebuild.
        if (distObject.getBoolean(EVENT_SWITCH) && !eventValidate(args, distObject)) {
            return;
        }
        if (distObject.getBoolean(SCHEDULE_SWITCH)) {
            // scheduleValidate signals failure only through args.setCancel, so the steps after it
            // still run on this call.
            scheduleValidate(args, distObject);
        }
        setISCTriggerParamsBeforeSave();
        // The instanceof test also guards against an empty reference, so metadata is only looked
        // up for a chosen entity.
        if(distObject.get("distributionobject") instanceof DynamicObject){
            String entityId = distObject.getDynamicObject("distributionobject").getString("number");
            // Only a tip: the save goes on. Comparison-based resending relies on the entity's
            // modifytime, which the default ts_expr compares on source and target.
            IDataEntityProperty dataEntityProperty = EntityMetadataCache.getDataEntityType(entityId).findProperty("modifytime");
            if (null == dataEntityProperty) {
                getView().showTipNotification(ResManager.loadKDString("没有“修改时间”的基础资料不支持对比补发。", "CtsyDistributSchemeFormPlugin_25", "bos-base-formplugin"));
            }
        }
    }

    /**
     * Rebuilds the parameter grid in its current order so the rows get fresh sequence positions
     * before saving. It runs only when both the integration scheme and the tenant are set, and
     * does nothing for an empty grid.
     */
    private void setISCTriggerParamsBeforeSave() {

        if (null==getModel().getValue(ISC_DATA_ID)||null==getModel().getValue(MUL_TENANT_ID)) {
            return;
        }

        //重新排序参数
        DynamicObjectCollection paramDoc = this.getView().getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
        if(paramDoc.isEmpty()) {
            return;
        }
            int size = paramDoc.size();
            List<DynamicObject> params = new ArrayList<>(size);
            // The list keeps references to the old row objects so their values can still be read
            // after deleteEntryData clears the grid.
            params.addAll(paramDoc);
            getModel().deleteEntryData(PARAMS_ENTRY_ENTITY);
            // Recreates as many rows as there were. For example, three rows are copied out, the
            // grid is emptied, three blank rows are made, and new row i receives old row i's five
            // values, so the order is kept.
            getModel().batchCreateNewEntryRow(PARAMS_ENTRY_ENTITY,size);
            // Fetched again because the collection now holds the newly created rows, not the old
            // ones.
            paramDoc = this.getView().getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
            for (int i = 0; i < size; i++) {
                DynamicObject paramObject = paramDoc.get(i);
                paramObject.set(PARAMS_NAME,params.get(i).getString(PARAMS_NAME));
                paramObject.set(PARAMS_LABEL,params.get(i).getString(PARAMS_LABEL));
                paramObject.set(PARAMS_DATA_TYPE,params.get(i).getString(PARAMS_DATA_TYPE));
                paramObject.set(PARAMS_VALUE,params.get(i).getString(PARAMS_VALUE));
                paramObject.set(PARAMS_REMARK,params.get(i).getString(PARAMS_REMARK));
            }
            this.getView().updateView(PARAMS_ENTRY_ENTITY);
            // Pushes the refreshed grid to the client at once, because this runs inside a
            // before-operation handler.
            this.getView().sendFormAction(this.getView());
    }

    /**
     * Deletes the selected parameter rows straight from the model. With no selection it shows a
     * tip and cancels, so nothing is removed.
     */
    private void deleteParamEntry(BeforeDoOperationEventArgs args){
        EntryGrid entryGrid = this.getView().getControl(PARAMS_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length==0){
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CtsyDistributSchemeFormPlugin_20", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        getView().getModel().deleteEntryRows(PARAMS_ENTRY_ENTITY,selectRows);
    }

    /**
     * Appends a blank parameter row. An empty grid just gets one new row. Otherwise the existing
     * rows are first rebuilt in order, the same way as before a save, and the blank row goes last.
     * For example, two rows become rebuilt rows 0 and 1 plus a new row 2.
     */
    private void addParamEntry(){
        //重新排序参数
        DynamicObjectCollection paramDoc = this.getView().getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
        if(paramDoc.isEmpty()) {
            //这里应该是新建一个空行
            this.getModel().createNewEntryRow(PARAMS_ENTRY_ENTITY);
            return;
        }
        int size = paramDoc.size();
        List<DynamicObject> params = new ArrayList<>(size);
        params.addAll(paramDoc);
        getModel().deleteEntryData(PARAMS_ENTRY_ENTITY);
        getModel().batchCreateNewEntryRow(PARAMS_ENTRY_ENTITY,size);
        paramDoc = this.getView().getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
        for (int i = 0; i < size; i++) {
            DynamicObject paramObject = paramDoc.get(i);
            paramObject.set(PARAMS_NAME,params.get(i).getString(PARAMS_NAME));
            paramObject.set(PARAMS_LABEL,params.get(i).getString(PARAMS_LABEL));
            paramObject.set(PARAMS_DATA_TYPE,params.get(i).getString(PARAMS_DATA_TYPE));
            paramObject.set(PARAMS_VALUE,params.get(i).getString(PARAMS_VALUE));
            paramObject.set(PARAMS_REMARK,params.get(i).getString(PARAMS_REMARK));
        }
        this.getView().updateView(PARAMS_ENTRY_ENTITY);
        this.getModel().createNewEntryRow(PARAMS_ENTRY_ENTITY);
    }

    /**
     * Opens the execution log list in a new main tab, filtered to this scheme's integration
     * scheme. Unsaved edits cancel the request, because the log refers to saved data.
     */
    private void viewExecuteResult(BeforeDoOperationEventArgs args) {
        //查看执行结果，打开执行记录列表
        if (getModel().getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("请先保存。", "CtsyDistributSchemeFormPlugin_12", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        List<Long> iscIds = new ArrayList<>(1);
        DynamicObject distObject = getModel().getDataEntity();
        DynamicObject iscObject = distObject.getDynamicObject(ISC_DATA_ID);
        if (null == iscObject) {
            getView().showTipNotification(ResManager.loadKDString("分发方案不存在，请先保存。", "CtsyDistributSchemeFormPlugin_19", "bos-base-formplugin"));
            // Here only a tip is shown; args is not cancelled on this path.
            return;
        }
        iscIds.add(iscObject.getLong("id"));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("isc_data_copy_execution");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            showParameter.setListFilterParameter(listFilterParameter);
        }
        // iscIds always holds exactly one id at this point, so the data_copy_schama filter is
        // always applied.
        if (!CollectionUtils.isEmpty(iscIds)) {
            listFilterParameter.setFilter(new QFilter("data_copy_schama", "in", iscIds.toArray()));
        }
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);

    }

    /**
     * Checks run in a fixed order: unsaved changes, manual start switched off, scheme not enabled,
     * no target tenants, no integration scheme. The first one that fails shows its message and
     * cancels, and only when all pass does execution start.
     */
    private void executeDistributeSchema(BeforeDoOperationEventArgs args) {
        DynamicObject distObject = getModel().getDataEntity();
        if (Boolean.TRUE.equals(getModel().getDataChanged())) {
            getView().showTipNotification(ResManager.loadKDString("请先保存。", "CtsyDistributSchemeFormPlugin_12", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        //是否开启人工启动
        if (Boolean.FALSE.equals(distObject.get(MANUAL_SWITCH))) {
            getView().showTipNotification(ResManager.loadKDString("请先开启人工启动。", "CtsyDistributSchemeFormPlugin_18", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }

        //判断是否启用
        if (!distObject.getBoolean("enable")) {
            getView().showTipNotification(ResManager.loadKDString("分发方案未启用。", "CtsyDistributSchemeFormPlugin_10", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        //检查目标租户是否为空
        List<Long> tenantIds = CtsyUtils.findTenantIds(distObject);
        if (CollectionUtils.isEmpty(tenantIds)) {
            getView().showErrorNotification(ResManager.loadKDString("分发方案的目标租户为空。", "CtsyDistributSchemeFormPlugin_14", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        //检查数据集成方案是否为空
        DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
        if (iscObject == null) {
            getView().showErrorNotification(ResManager.loadKDString("分发方案的集成方案异常。", "CtsyDistributSchemeFormPlugin_15", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        executeManualIscDataTrigger(distObject, args, tenantIds);
    }

    /**
     * Starts the manual trigger of each target tenant in list order. Null tenant ids and tenants
     * missing from ctsy_tenant are skipped without a message. If the trigger lookup fails for a
     * tenant, the operation is cancelled and the loop stops, but tenants handled earlier have
     * already been started.
     */
    private void executeManualIscDataTrigger(DynamicObject distObject, BeforeDoOperationEventArgs evt, List<Long> tenantIds){
        //依次开始方案，跳过不存在的租户
        for(Long tenantId: tenantIds){
            if (tenantId == null) {
                continue;
            }
            DynamicObject tenantObject = BusinessDataServiceHelper.loadSingleFromCache(tenantId, EntityMetadataCache.getDataEntityType("ctsy_tenant"));
            if (tenantObject == null) {
                continue;
            }
            //查询方案对应的集成-人工执行的触发器
            DynamicObject iscTriggerObject = findIscDataTrigger(distObject, tenantObject);
            // findIscDataTrigger has already shown the reason, so only the cancel is needed here.
            if (null == iscTriggerObject) {
                evt.setCancel(true);
                return;
            }
            //集成方案-人工启动的触发器未启用时先启用
            if (ENABLE_FALSE.equals(iscTriggerObject.get("enable"))) {
                CtsyUtils.triggerOperate(iscTriggerObject, ENABLE_TRIGGER);
            }
            //读取参数
            DynamicObjectCollection paramsEntry = iscTriggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            // Parameter rows become a name-to-value map. When two rows share a name, the later
            // row's value wins.
            Map<String, String> paramMap = new HashMap<>(paramsEntry.size());
            if (!paramsEntry.isEmpty()) {
                for (DynamicObject paramEntry : paramsEntry) {
                    paramMap.put(paramEntry.getString(PARAMS_NAME), paramEntry.getString(PARAMS_VALUE));
                }
            }
            //转发调用
            FormOperate operate = (FormOperate) evt.getSource();
            // "execute" calls the service's start with a third null argument. Any other key
            // reaching here, which is only "syncexecute", calls syncExecute with name and
            // parameters only.
            if(EXECUTE.equalsIgnoreCase(operate.getOperateKey())){
                DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "start",
                new Object[] {iscTriggerObject.getString("number"), paramMap, null});
            }
            else{
                DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute",
                    new Object[] {iscTriggerObject.getString("number"), paramMap});
            }
        }
        // Shown once after the loop whenever no lookup failed, including when every tenant was
        // skipped.
        getView().showSuccessNotification(ResManager.loadKDString("分发方案执行成功，点击查看执行结果日志。", "CtsyDistributSchemeFormPlugin_11", "bos-base-formplugin"));

    }

    /**
     * Finds this scheme's manual-start link for one tenant by matching distid, the integration
     * scheme id, tenantid and the manual trigger type. More than one match is an error. Exactly
     * one loads the trigger record and requires it to exist and not be disabled ("0"). No match
     * gives a tip. Every failure shows its own message and returns null.
     */
    private DynamicObject findIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject){
        QFilter distFilter = new QFilter("distid", "=", distObject.getLong("id"));
        QFilter iscDataFilter = new QFilter(ISC_DATA_ID, "=",  getLongValueFromObject(distObject.getDynamicObject(ISC_DATA_ID), "id"));
        QFilter tenantFilter = new QFilter("tenantid", "=", tenantObject.getLong("id"));
        QFilter triggerTypeFilter = new QFilter("trigger_type", "=", TriggerTypeEnum.MANUAL.getTriggerType());
        QFilter[] qFilters = new QFilter[]{distFilter, iscDataFilter, tenantFilter,triggerTypeFilter};
        // Only triggerid is loaded, which is all the rest of this method reads from the link rows.
        DynamicObject[] ctsyTriggers = BusinessDataServiceHelper.load("ctsy_dist_trigger", TRIGGER_ID, qFilters);
        //防止有多个人工启动方式的集成启动方案
        if (ctsyTriggers.length > 1) {
            getView().showErrorNotification(ResManager.loadKDString("找到多个“人工启动”方式的集成启动方案，请保删除留一个。", "CtsyDistributSchemeFormPlugin_16", "bos-base-formplugin"));
            return null;
        }
        if (ctsyTriggers.length == 1) {
            Long iscTriggerId = getLongValueFromObject(ctsyTriggers[0].getDynamicObject(TRIGGER_ID), "id");
            DynamicObject iscTrigger = BusinessDataServiceHelper.loadSingle(iscTriggerId, "isc_data_copy_trigger");
            if (null == iscTrigger) {
                getView().showTipNotification(ResManager.loadKDString("启动方案不存在。", "CtsyDistributSchemeFormPlugin_13", "bos-base-formplugin"));
                return null;
            }
            //判断是否启用
            if (ENABLE_FALSE.equals(iscTrigger.get("enable"))) {
                getView().showTipNotification(ResManager.loadKDString("集成启动方案未启用。", "CtsyDistributSchemeFormPlugin_17", "bos-base-formplugin"));
                return null;
            }
            return iscTrigger;
        } else {
            //提示不存在
            getView().showTipNotification(ResManager.loadKDString("启动方案不存在。", "CtsyDistributSchemeFormPlugin_13", "bos-base-formplugin"));
            return null;
        }
    }

    /**
     * Reads a property as a long id. A referenced object gives its primary key parsed from its
     * string form, for example a reference with key 123 gives 123L. A stored Long is returned as
     * is, and anything else, including null or an Integer, gives 0L.
     */
    private Long getLongValueFromObject(DynamicObject object, String prop) {
        if (object.get(prop) instanceof DynamicObject) {
            return Long.valueOf(((DynamicObject) object.get(prop)).getPkValue().toString());
        } else if (object.get(prop) instanceof Long) {
            return (Long) object.get(prop);
        } else {
            return 0L;
        }
    }

    /**
     * Returns false and cancels when no event was chosen for the event start mode. Otherwise
     * returns true without changing anything.
     */
    private boolean eventValidate(BeforeDoOperationEventArgs args, DynamicObject distObject) {
        if (StringUtils.isEmpty(distObject.getString(EVENTS))) {
            getView().showTipNotification(ResManager.loadKDString("请选择要拦截的事件。", "CtsyDistributSchemeFormPlugin_8", "bos-base-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Checks the schedule in order: interval, the computed schedule string, both times present,
     * expiry in the future, expiry not before start. It stops at the first failure.
     */
    private void scheduleValidate(BeforeDoOperationEventArgs args, DynamicObject distObject) {
        if (StringUtils.isEmpty(distObject.getString(INTERVAL))) {
            getView().showTipNotification(ResManager.loadKDString("请选择执行频率。", "CtsyDistributSchemeFormPlugin_0", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(distObject.getString(SCHEDULE))) {
            getView().showTipNotification(ResManager.loadKDString("请填写执行计划触发间隔。", "CtsyDistributSchemeFormPlugin_7", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(distObject.getString(VALIDATED_TIME)) || StringUtils.isEmpty(distObject.getString(EXPIRED_TIME))) {
            getView().showTipNotification(ResManager.loadKDString("请填写启用时间和过期时间。", "CtsyDistributSchemeFormPlugin_1", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        // The expiry is compared with the server's current time when the save is attempted.
        if (distObject.getDate(EXPIRED_TIME).before(new Date())) {
            getView().showTipNotification(ResManager.loadKDString("过期时间必须大于当前时间。", "CtsyDistributSchemeFormPlugin_2", "bos-base-formplugin"));
            args.setCancel(true);
            return;
        }
        // before() is strict, so equal start and expiry times pass. For example, 10:00 to 10:00 is
        // accepted.
        if (distObject.getDate(EXPIRED_TIME).before(distObject.getDate(VALIDATED_TIME))) {
            getView().showTipNotification(ResManager.loadKDString("启用时间必须在过期时间之前。", "CtsyDistributSchemeFormPlugin_3", "bos-base-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>(3);
        if (ISC_DATA_ID.equalsIgnoreCase(property)) {
            DynamicObject distributionObject = (DynamicObject) getView().getModel().getValue("distributionobject");
            if (distributionObject == null) {
                // With no distribution object chosen, the filter compares 1 with 0, which never
                // holds, so the lookup list comes back empty.
                qFilters.add(new QFilter("1", "=", 0));
            } else {
                String entityId = distributionObject.getString("number");
                qFilters.add(new QFilter(TARGET_SCHEMA_NUMBER, "=", entityId));
            }
        } else if (MUL_TENANT_ID.equalsIgnoreCase(property)) {
            qFilters.add(new QFilter("tenanttype", "!=", TenantType.GROUP.getType()));
        }
        event.setCustomQFilters(qFilters);
    }

    /**
     * Single clicks do nothing; only a double click on a filter cell opens the field picker.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if (fieldKey.equals(FILTER_COLUMN)) {
            DynamicObject distObject = getView().getModel().getDataEntity();
            if (null == distObject.get(ISC_DATA_ID)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据集成方案。", "CtsyDistributSchemeFormPlugin_4", "bos-base-formplugin"));
                return;
            }
            DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
            if (null == iscObject) {
                getView().showTipNotification(ResManager.loadKDString("数据集成方案异常。", "CtsyDistributSchemeFormPlugin_5", "bos-base-formplugin"));
                return;
            }
            // Only source_schema is loaded from the integration scheme; source_schema_id is read
            // from that object.
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"), "isc_data_copy", SOURCE_SCHEMA);
            Map<String, Object> param = new HashMap<>(2);
            param.put("id", dataCopy.getLong(SOURCE_SCHEMA_ID));
            param.put("$row", cellClickEvent.getRow());
            this.showForm(param);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key= ((Control)evt.getSource()).getKey();
        if(FILTER_COLUMN.equalsIgnoreCase(key)){
            DynamicObject distObject = getView().getModel().getDataEntity();
            if (null == distObject.get(ISC_DATA_ID)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据集成方案。", "CtsyDistributSchemeFormPlugin_4", "bos-base-formplugin"));
                return;
            }
            DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
            if (null == iscObject) {
                getView().showTipNotification(ResManager.loadKDString("数据集成方案异常。", "CtsyDistributSchemeFormPlugin_5", "bos-base-formplugin"));
                return;
            }

            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"), "isc_data_copy", SOURCE_SCHEMA);

            Map<String, Object> param = new HashMap<>(2);
            param.put("id", dataCopy.getLong(SOURCE_SCHEMA_ID));
            EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
            int[] rows = filterEntries.getSelectRows();
            // Only the first selected row is passed, so with several rows selected only that one
            // is filled in.
            param.put("$row", rows[0]);
            this.showForm(param);
        }else if (TS_EXPR.equals(key)) {
            chooseExpr();
        }
    }

    /**
     * Opens the condition designer modally with the current ts_expr and the integration scheme id.
     * The chosen expression comes back through closedCallBack under GET_EXPR.
     */
    private void chooseExpr(){
        if (null == getModel().getValue(ISC_DATA_ID)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集成方案。", "CtsyDistributSchemeFormPlugin_4", "bos-base-formplugin"));
            return;
        }

        long dataCopyId = ((DynamicObject)getModel().getValue(ISC_DATA_ID)).getLong("id");

        Map<String, Object> param = new HashMap<>();
        param.put("concise_compare", "true");
        param.put("condition", getModel().getValue(TS_EXPR));
        param.put("is_from_ts_expr", "true");
        // Tells the designer which business area opened it.
        param.put("resp_type", "is_from_datacopy");//标识从哪个业务调用的
        param.put("dc_id", dataCopyId);

        String caption = ResManager.loadKDString("判断表达式", "CtsyDistributSchemeFormPlugin_23", "bos-base-formplugin");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("assert_condition_design");
        formShowParameter.setCustomParams(param);
        formShowParameter.setCaption(caption);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, GET_EXPR));
        formShowParameter.setShowClose(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Opens the field-property picker modally. The callback id is FILTER_COLUMN, so closedCallBack
     * writes the picked field into the filter row named by "$row".
     */
    private void showForm(Map<String, Object> param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("isc_meta_properties");
        showParameter.setCustomParams(param);
        showParameter.setCaption(ResManager.loadKDString("选择字段属性", "CtsyDistributSchemeFormPlugin_6", "bos-base-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, FILTER_COLUMN));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();

        if (action.equals(FILTER_COLUMN) && data instanceof  Map) {
            Map<Object, Object> map = ((Map<Object, Object>) data);
            Object rowValue = map.get("$row");
            if (null == rowValue) {
                return;
            }
            // "$row" is the index sent when the dialog opened, read back as a string. For example,
            // "2" fills row 2 with the picked field's "number" and "name".
            int index = Integer.parseInt(rowValue.toString());
            DynamicObject row = getModel().getEntryRowEntity(FILTER_ENTRIES, index);
            row.set(FILTER_COLUMN, map.get("number"));
            row.set(FILTER_LABEL, map.get("name"));
            getView().updateView(FILTER_ENTRIES);
        }else if (GET_EXPR.equals(action)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) returnData;
                // The designer returns the expression under "assert_condition", which replaces
                // ts_expr.
                this.getView().getModel().setValue(TS_EXPR, map.get("assert_condition"));
            }
        }
    }

    /**
     * Adds a field number to the comma-separated list held in field key, whose current value is
     * read through DataCompUtils.s. A number already present is not added twice. If the result
     * would hold more than five, a tip is shown and the stored value stays as it was. For example,
     * "a,b,c,d,e" plus "f" makes six and is refused, while "a,b,c,d,e" plus "c" is written back
     * unchanged.
     */
    private void setFieldValue(String number, String key) {
        String existed = DataCompUtils.s(getModel().getValue(key));
        String[] split = StringUtils.isEmpty(existed) ? new String[0] : existed.split(",");
        List<String> fields = new ArrayList<>(Arrays.asList(split));
        if (!fields.contains(number)) {
            fields.add(number);
        }
        if (fields.size() > 5) {
            getView().showTipNotification(ResManager.loadKDString("所选字段的数量不能超过5个。", "CtsyDistributSchemeFormPlugin_24", "bos-base-formplugin"));
            return;
        }
        getModel().setValue(key, String.join(",", fields));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName().toLowerCase();
        switch (name) {
            case INTERVAL:
                String interval = getModel().getDataEntity().getString(INTERVAL);
                resetCronVal(interval);
                break;
            case SCHEDULE_SWITCH:
                showSchedulePanel();
                break;
            case ISC_DATA_ID:
                getModel().setValue(EVENTS, null);
                getModel().deleteEntryData(FILTER_ENTRIES);
                getView().updateView(FILTER_ENTRIES);
                initalEvents();
                break;
            case "distributionobject":
                // The integration scheme lookup is filtered by the distribution object's number,
                // so an earlier choice may no longer match and is cleared.
                getModel().setValue(ISC_DATA_ID, null);
                if(getModel().getValue("distributionobject") instanceof DynamicObject) {
                    String entityId = ((DynamicObject) getModel().getValue("distributionobject")).getString("number");
                    IDataEntityProperty dataEntityProperty = EntityMetadataCache.getDataEntityType(entityId).findProperty("modifytime");
                    if (null == dataEntityProperty) {
                        // The default expression compares modifytime, which such an entity lacks,
                        // so the expression is cleared.
                        getModel().setValue(TS_EXPR, "");
                    }
                }
                break;
            case FILTER_COLUMN:
                setProperty(e);
                break;
            default:break;
        }
    }

    /**
     * Fills the label of a filter row after its column was typed in. It handles only a single
     * change and needs an integration scheme. It builds a name-to-label map from the source
     * schema's prop_entryentity rows and sets the row's filter_label for the new name.
     */
    private void setProperty(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (changeData.length != 1) {
            return;
        }
        DynamicObject distObject = getView().getModel().getDataEntity();
        if (null == distObject.get(ISC_DATA_ID)) {
            return;
        }
        DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
        if (null == iscObject) {
            return;
        }
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"), "isc_data_copy", SOURCE_SCHEMA);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(dataCopy.getLong(SOURCE_SCHEMA_ID), ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        Map<String, String> propertyMap = new HashMap<>(properties.size());
        for (DynamicObject p : properties) {
            propertyMap.put(p.getString("prop_name"), p.getString("prop_label"));
        }
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        // A blank or unchanged value is left alone. A name missing from the map sets the label to
        // null.
        if (null != newValue && !newValue.equals(oldValue)) {
            String propLabel = propertyMap.get(newValue.toString());
            DynamicObject row = getModel().getEntryRowEntity(FILTER_ENTRIES, rowIndex);
            row.set(FILTER_LABEL, propLabel);
            getView().updateView(FILTER_ENTRIES);
        }
    }

    /**
     * Reloads the event drop-down. With no integration scheme the list is emptied. Otherwise
     * events come from the source metadata schema, and only if it defines none from the target
     * schema.
     */
    private void initalEvents() {
        DynamicObject iscDataObject = (DynamicObject) this.getView().getModel().getValue(ISC_DATA_ID);
        if (iscDataObject == null) {
            //把组合框下拉数据设为空
            ComboEdit combo = this.getView().getControl(EVENTS);
            combo.setComboItems(new ArrayList<>(0));
            return;
        }
        Long iscDataId = iscDataObject.getLong("id");
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(iscDataId, "isc_data_copy");
        long sourceId = dataCopy.getLong(SOURCE_SCHEMA_ID);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(sourceId, ISC_METADATA_SCHEMA);
        DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
        if(events.isEmpty()) {
            //源单据没有定义事件，则取目标单据的事件
            long tarId = dataCopy.getLong(TARGET_SCHEMA_ID);
            meta = BusinessDataServiceHelper.loadSingle(tarId, ISC_METADATA_SCHEMA);
            events = meta.getDynamicObjectCollection("event_entryentity");
        }
        addEventComboItems(events);
    }

    /**
     * Each event becomes a choice captioned "label(number)" with the number as value. For example,
     * label "Save" and number "save" give "Save(save)". An empty collection leaves the current
     * choices in place.
     */
    private void addEventComboItems(DynamicObjectCollection events) {

        if (!CollectionUtils.isEmpty(events)) {
            ComboEdit combo = this.getView().getControl(EVENTS);
            List<ComboItem> items = new ArrayList<>(events.size());
            for (DynamicObject event : events) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(event.getString("event_label") + '(' + event.getString("event_number") + ')'));
                item.setValue(event.getString("event_number"));
                items.add(item);
            }
            combo.setComboItems(items);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showSchedulePanel();
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (null==getModel().getValue(ISC_DATA_ID)||null==getModel().getValue(MUL_TENANT_ID)) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        Long distributeId = dataEntity.getLong("id");
        setISCTriggerParamsBeforeBind(distributeId);

        initalEvents();

        Object expression = getModel().getValue(TS_EXPR);
        if (null == expression || "".equals(expression)) {
            //未设置判断表达式时使用默认表达式
            getModel().setValue(TS_EXPR, "src.modifytime <= tar.modifytime");
            getModel().setDataChanged(false);
        }
    }

    /**
     * Copies the parameter rows of the trigger linked to this scheme into the form's parameter
     * grid. Only the first ctsy_dist_trigger row with this distid is used. The grid is left
     * untouched when there is no link, the trigger record is missing, or it has no parameters.
     */
    private void setISCTriggerParamsBeforeBind(Long distributeId) {
        //查询对应的ISC
        QFilter[] qFilters = new QFilter[]{new QFilter("distid", "=", distributeId)};
        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query("ctsy_dist_trigger", TRIGGER_ID, qFilters);
        if (distTriggerCol.isEmpty()) {
            return;
        }
        DynamicObject distributeTrigger = distTriggerCol.get(0);
        Long triggerId = distributeTrigger.getLong(TRIGGER_ID);
        DynamicObject iscTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        if (null == iscTrigger) {
            return;
        }
        //读取ISC的"params_entryentity"
        DynamicObjectCollection iscParamsCol = (DynamicObjectCollection) iscTrigger.get(PARAMS_ENTRY_ENTITY);
        if (iscParamsCol.isEmpty()) {
            return;
        }
        DynamicObjectCollection paramDoc = this.getView().getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
        //先删除原有行
        getModel().deleteEntryData(PARAMS_ENTRY_ENTITY);
        //创建新行
        getModel().batchCreateNewEntryRow(PARAMS_ENTRY_ENTITY,iscParamsCol.size());
        // 将ISC参数行依次放入params_entryentity
        for (int i = 0; i < paramDoc.size(); i++) {
            DynamicObject paramObject = paramDoc.get(i);
            paramObject.set(PARAMS_NAME,iscParamsCol.get(i).getString(PARAMS_NAME));
            paramObject.set(PARAMS_LABEL,iscParamsCol.get(i).getString(PARAMS_LABEL));
            paramObject.set(PARAMS_DATA_TYPE,iscParamsCol.get(i).getString(PARAMS_DATA_TYPE));
            paramObject.set(PARAMS_VALUE,iscParamsCol.get(i).getString(PARAMS_VALUE));
            paramObject.set(PARAMS_REMARK,iscParamsCol.get(i).getString(PARAMS_REMARK));
        }
        this.getView().updateView(PARAMS_ENTRY_ENTITY);
        // 把数据修改标记清空
        getModel().setDataChanged(false);
    }

    /**
     * A null interval or "0" clears the schedule. Any other interval gets the cron text that
     * CtsyUtils.getCronVal computes for it.
     */
    private void resetCronVal(String interval) {
        if (null == interval) {
            getModel().setValue(SCHEDULE, null);
        } else if (!"0".equals(interval)) {
            String scheduleVal = CtsyUtils.getCronVal(interval);
            getModel().setValue(SCHEDULE, scheduleVal);
        } else {
            getModel().setValue(SCHEDULE, null);
        }
    }

    /**
     * Shows the schedule settings only while the schedule start mode is on.
     */
    private void showSchedulePanel() {
        boolean scheduleSwitch = getModel().getDataEntity().getBoolean(SCHEDULE_SWITCH);
        this.getView().setVisible(scheduleSwitch, SCHEDULE_PANEL);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("save".equals(args.getOperateKey())) {
            getModel().setDataChanged(false);
            if(args.getOperationResult().isSuccess() && !CollectionUtils.isEmpty(args.getOperationResult().getSuccessPkIds())) {
                //重新加载参数
                Object distId = args.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject distObj = BusinessDataServiceHelper.loadSingleFromCache(distId, "ctsy_distribut_scheme");
                if(null != distObj ) {
                    getModel().setValue(JOB_MUTEX, distObj.get(JOB_MUTEX));
                    setISCTriggerParamsBeforeBind(Long.valueOf(distId.toString()));
                    this.getView().sendFormAction(this.getView());
                }
                // Returning here keeps a successful save out of the failure branch below. A
                // success with no saved keys refreshes nothing.
                return;
            }
            if(!args.getOperationResult().isSuccess()){
                Object distId = getModel().getDataEntity().getPkValue();
                DynamicObject distObj = BusinessDataServiceHelper.loadSingleFromCache(distId, "ctsy_distribut_scheme");
                if(null != distObj ) {
                    getModel().setValue(JOB_MUTEX, distObj.get(JOB_MUTEX));
                    setISCTriggerParamsBeforeBind(Long.valueOf(distId.toString()));
                    this.getView().sendFormAction(this.getView());
                }
            }
        }
    }
}
