/*
 * Drives the list of distribution schemes ("ctsy_distribut_scheme") and keeps each scheme's linked
 * integration start plans ("isc_data_copy_trigger") in step with it. Toolbar clicks pass through
 * beforeItemClick, which requires a selection for row actions, reloads the selected schemes from
 * cache and cancels if any has vanished, then routes to execution, result viewing or plan viewing.
 * Execution builds or reuses one manual start plan per target tenant, saves it, records a new one
 * in the link entity "ctsy_dist_trigger" (DIST_ID to TRIGGER_ID), and dispatches it to
 * ISCDataCopyService. Delete, disable and enable operations on schemes are mirrored onto the
 * linked plans in beforeDoOperation, before the scheme operation runs. Export copies plan
 * parameters into each row, batch classification reassigns the group through a modal picker and
 * close callback, and generate_rule hands saved ids to CtsyBaseDataCompService.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.common.TriggerTypeEnum;
import kd.bos.base.ctsy.service.CtsyBaseDataCompService;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>
 * 说明： 列表插件
 * </p>
 */

public class CtsyDistributSchemeListPlugin extends AbstractListPlugin {

    /**
     * Used where failures are logged instead of, or as well as, shown: the app lookup in getAppId,
     * schemes with every switch off, and rule generation.
     */
    private static final Log LOGGER = LogFactory.getLog(CtsyDistributSchemeListPlugin.class);

    /**
     * 新增
     */
    private static final String TBLNEW = "tblnew";
    /**
     * 复制
     */
    private static final String TBLCOPY = "tblcopy";
    /**
     * 删除
     */
    private static final String TBLDEL = "tbldel";
    /**
     * 停用
     */
    private static final String TBLDISABLE = "tbldisable";
    /**
     * 启用
     */
    private static final String TBLENABLE = "tblenable";

    /**
     * 执行
     */
    private static final String EXECUTE = "execute";

    /**
     * 查看执行结果
     */
    private static final String SHOW_EXECUTIONS = "show_executions";

    /**
     * Key of the list control; its selected rows are the input of beforeItemClick and of the
     * delete, disable and enable cascades, and it is refreshed after batch classification.
     */
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Reference from a scheme to its integration plan; beforeItemClick, checkIscDataTrigger,
     * findIscDataTrigger and updateIscDataTrigger all stop with an error when it is null.
     */
    private static final String ISC_DATA_ID = "iscdataid";
    /**
     * Tenant field read as a string and parsed with Long.valueOf in findIscDataTrigger, so a blank
     * value is rejected first and non-numeric text would throw NumberFormatException.
     */
    private static final String ISC_LINK_ID = "isclinkid";
    /**
     * Tag passed to every CtsyUtils call that finds, numbers, names or links the plan built for
     * execution, and the plan's trigger_type.
     */
    private static final String MANUAL = "manual";
    /**
     * Property of the focused tree node that beforeNewOrCopy compares with the localized "all"
     * label.
     */
    private static final String TEXT = "text";
    /**
     * Copied unchanged from the scheme onto the start plan each time the plan is built.
     */
    private static final String TRACE_ALL = "trace_all";
    /**
     * Operation keys handed to CtsyUtils.triggerOperate; every place here that changes a start
     * plan's state goes through one of these two.
     */
    private static final String ENABLE_TRIGGER = "enableTrigger";
    private static final String DISABLE_TRIGGER = "disableTrigger";
    /**
     * Start plan field that receives the id of the data source found from the tenant's connection.
     */
    private static final String NEW_TARGET_SYSTEM = "new_target_system";
    /**
     * Entry of name/value parameter rows on a start plan: flattened into a map for dispatch in
     * checkIscDataTrigger and copied into export rows in afterQueryOfExport.
     */
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    /**
     * Variable set on the OperateOption of the start plan save and of the link delete; the two
     * constants are always used as a pair.
     */
    private static final String IS_HAS_RIGHT = "ishasright";
    private static final String IS_HAS_RIGHT_TRUE = "true";
    /**
     * Compared against the raw item key in beforeItemClick, unlike the other items, which are
     * lowercased first.
     */
    private static final String VIEW_ISC_TRIGGER = "viewisctrigger";
    /**
     * Serves both as the operation key caught in beforeDoOperation and as the close-callback
     * action id, which is how closedCallBack knows the picker result belongs to this flow.
     */
    private static final String BATCH_CLASSIFICATION = "batchclassification";
    /**
     * Columns of the link entity "ctsy_dist_trigger"; one scheme may own several rows, one per
     * start plan, so a lookup by DIST_ID can return many TRIGGER_ID values.
     */
    private static final String DIST_ID = "distid";
    private static final String TRIGGER_ID = "triggerid";
    //调度方案的属性
    private static final String THREAD_UBOUND = "thread_ubound";
    /**
     * Copied from the scheme onto the start plan as raw values, together with THREAD_UBOUND and
     * JOB_MUTEX, without checks or conversion.
     */
    private static final String BATCH_SIZE = "batch_size";
    private static final String JOB_MUTEX = "job_mutex";

    /**
     * Start plan field set to the full "isc_data_copy" record loaded by the scheme's plan id, not
     * just the id.
     */
    private static final String DATA_COPY = "data_copy";
    /**
     * Second execute item; it follows the same path as EXECUTE and differs only in the
     * ISCDataCopyService method chosen in checkIscDataTrigger.
     */
    private static final String SYNC_EXECUTE = "syncexecute";

    //分发方案的开关
    private static final String MANUAL_SWITCH = "manual_switch";
    /**
     * Each switch that is on adds one TriggerTypeEnum in getDistId2IscTriggerType, and only start
     * plans of those kinds are re-enabled in enableIscTrigger.
     */
    private static final String EVENT_SWITCH = "event_switch";
    private static final String SCHEDULE_SWITCH = "schedule_switch";


    /**
     * Attaches before-click permission checks to btnnew, btnedit and btndel against
     * "ctsy_scheme_group". The user id and app id are read once here and captured by the
     * listeners, so they stay fixed for the view's life; a button missing from the layout simply
     * gets no listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        long userId = RequestContext.get().getCurrUserId();
        // May be an empty string when the app cannot be resolved; it is still passed to the
        // permission check as it is.
        String appId = this.getAppId();
        Vector typeAddOp = this.getControl("btnnew");
        if (null != typeAddOp) {
            typeAddOp.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    // Each button checks its own permission item id; when the check fails the
                    // error is shown and the click cancelled, so the button's action never runs.
                    if (!PermissionServiceHelper.checkPermission(userId, appId, "ctsy_scheme_group", "47156aff000000ac")) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("无“主数据分类”的“新增”权限，请联系管理员。",
                                "CtsyDistributSchemeListPlugin_16",
                                "bos-base-formplugin", new Object[]{}));
                        evt.setCancel(true);
                    }
                }
            });
        }

        Vector typeEditOp = this.getControl("btnedit");
        if (null != typeEditOp) {
            typeEditOp.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    if (!PermissionServiceHelper.checkPermission(userId, appId, "ctsy_scheme_group", "4715a0df000000ac")) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("无“主数据分类”的“修改”权限，请联系管理员。",
                                "CtsyDistributSchemeListPlugin_17",
                                "bos-base-formplugin", new Object[]{}));
                        evt.setCancel(true);
                    }
                }
            });
        }

        Vector typeDelOp = this.getControl("btndel");
        if (null != typeDelOp) {
            typeDelOp.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    if (!PermissionServiceHelper.checkPermission(userId, appId, "ctsy_scheme_group", "4715e1f1000000ac")) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("无“主数据分类”的“删除”权限，请联系管理员。",
                                "CtsyDistributSchemeListPlugin_18",
                                "bos-base-formplugin", new Object[]{}));
                        evt.setCancel(true);
                    }
                }
            });
        }
    }

    /**
     * Turns the app number on the show parameter into an app id. If the app lookup throws, the
     * error is logged and the app id on the "ctsy_scheme_group" metadata is used instead; a blank
     * app number, or a failed lookup with no metadata, gives an empty string.
     */
    private String getAppId() {
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (!StringUtils.isBlank(appNumber)) {
            // Read before the try block, so the metadata is fetched even when the app lookup
            // succeeds and this value goes unused.
            MainEntityType met = EntityMetadataCache.getDataEntityType("ctsy_scheme_group");
            try {
                return AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception e) {
                LOGGER.error(e);
                if (null != met) {
                    return met.getAppId();
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Validates a toolbar click before its action runs and routes it. Steps run in a fixed order:
     * selection check, existence reload, then per-item handling; any failure shows a message,
     * cancels the click and returns, so later steps never see an empty or stale selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        //获取选中的单据
        BillList billList =  this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Items that act on selected rows; new and copy are absent, so they reach beforeNewOrCopy
        // without a selection check.
        Set<String> itemKeys = new HashSet<>(Arrays.asList(EXECUTE, SHOW_EXECUTIONS, TBLDEL, TBLDISABLE, TBLENABLE, VIEW_ISC_TRIGGER, SYNC_EXECUTE));
            // For example, clicking execute with no row ticked shows the tip and cancels.
            if(itemKeys.contains(itemKey) && rows.isEmpty())
            {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "CtsyDistributSchemeListPlugin_0",
                        "bos-base-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }

            // Stays empty for items outside the set and is replaced by the loaded schemes
            // otherwise.
            Map<Object, DynamicObject> distributeSchemaMap = new HashMap<>(4);
             if(itemKeys.contains(itemKey) && !rows.isEmpty())
             {
                 distributeSchemaMap =
                         BusinessDataServiceHelper.loadFromCache(rows.getPrimaryKeyValues(), "ctsy_distribut_scheme");
                 // Detects rows deleted elsewhere since the list was drawn: three selected keys
                 // loading only two schemes gives 2 != 3 and the click is cancelled.
                 if(distributeSchemaMap.size() != rows.getPrimaryKeyValues().length){
                     getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                             "CtsyDistributSchemeListPlugin_1",
                             "bos-base-formplugin", new Object[]{}));
                     evt.setCancel(true);
                     return;
                 }
             }
            // Keys are lowercased with Locale.ENGLISH so the match does not depend on the server's
            // default locale case rules.
            if (TBLNEW.equals(itemKey.toLowerCase(Locale.ENGLISH)) || TBLCOPY.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
                beforeNewOrCopy(evt);
            } else if (EXECUTE.equals(itemKey.toLowerCase(Locale.ENGLISH)) || SYNC_EXECUTE.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
                executeDistributeSchema(evt, distributeSchemaMap);
            } else if (SHOW_EXECUTIONS.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
                viewExecuteResult(distributeSchemaMap);
            } else if (TBLDEL.equals(itemKey.toLowerCase(Locale.ENGLISH)) || TBLDISABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))
                    || TBLENABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
                // Delete, disable and enable only validate here; the changes to linked start plans
                // happen later in beforeDoOperation. The loop stops at the first scheme that
                // fails.
                for (Map.Entry<Object, DynamicObject> entry : distributeSchemaMap.entrySet()) {
                    DynamicObject distObject = entry.getValue();
                    DynamicObject iscObject = distObject.getDynamicObject(ISC_DATA_ID);
                    //集成方案异常
                    if (null == iscObject) {
                        getView().showErrorNotification(getIscPlanErrorMsg());
                        evt.setCancel(true);
                        return;
                    }

                    // A scheme whose tenant list is null or empty is rejected, the same rule
                    // checkIscDataTrigger applies before execution.
                    List<Long> tenantIds = CtsyUtils.findTenantIds(distObject);
                    if (CollectionUtils.isEmpty(tenantIds)) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("分发方案的目标租户为空。",
                                "CtsyDistributSchemeListPlugin_8",
                                        "bos-base-formplugin", new Object[]{}));
                        evt.setCancel(true);
                        return;
                    }
                }
            } else if (VIEW_ISC_TRIGGER.equals(evt.getItemKey())) {
                // Receives the raw selection rather than the loaded map; VIEW_ISC_TRIGGER is in
                // the selection-required set, so the rows here are non-empty and all still exist.
                viewIscTrigger(evt, rows);
            }


    }

    /**
     * Shared by beforeItemClick, findIscDataTrigger and updateIscDataTrigger when a scheme has no
     * integration plan; checkIscDataTrigger uses its own message for the same case.
     */
    private static String getIscPlanErrorMsg() {
        return ResManager.loadKDString("数据集成方案异常。",
                "CtsyDistributSchemeListPlugin_7",
                "bos-base-formplugin", new Object[]{});
    }

    /**
     * Opens the start plan list in a new main tab, filtered to the plans linked to the selected
     * schemes through "ctsy_dist_trigger". When no link rows exist, the tip is shown and the click
     * cancelled instead.
     */
    private void viewIscTrigger(BeforeItemClickEvent evt, ListSelectedRowCollection rows) {
        //获取分发方案关联的集成启动方案
        QFilter[] qFilters = new QFilter[]{new QFilter(DIST_ID, "in", rows.getPrimaryKeyValues())};
        DynamicObjectCollection distTriggerList = QueryServiceHelper.query("ctsy_dist_trigger",
                TRIGGER_ID,
                qFilters);

        //分发方案关联的数据集成启动方案的ID。
        Object[] iscTriggerIds = distTriggerList.stream()
                .map(distTrigger -> distTrigger.getLong(TRIGGER_ID))
                .toArray();

        if (iscTriggerIds.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("分发启动方案不存在。",
                    "CtsyDistributSchemeListPlugin_15",
                            "bos-base-formplugin", new Object[]{}));
            evt.setCancel(true);
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("isc_data_copy_trigger");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // The show parameter may carry no filter object yet; one is created and attached so the id
        // filter below has a holder.
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            showParameter.setListFilterParameter(listFilterParameter);
        }

        // The ids are the Long TRIGGER_ID values from the link rows, collected as Object[] for the
        // in filter.
        listFilterParameter.setFilter(new QFilter("id", "in", iscTriggerIds));
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Allows new and copy only under a concrete tree node. The node labelled "all" is recognized
     * by comparing its display text with the localized label, so the check depends on that
     * resource string matching the tree's text.
     */
    private void beforeNewOrCopy(BeforeItemClickEvent evt) {
        //获取树节点ID
        TreeView treeView = this.getView().getControl("treeview");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();

        if (CollectionUtils.isEmpty(focusNode) || focusNode.get(TEXT).equals(ResManager.loadKDString("全部", "CtsyDistributSchemeListPlugin_2",
                "bos-base-formplugin", new Object[]{}))) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体的主数据类型。",
                    "CtsyDistributSchemeListPlugin_3",
                    "bos-base-formplugin", new Object[]{}));
            evt.setCancel(true);
        }

    }

    /**
     * Runs the selected schemes in two passes. The first checks that every scheme is enabled and
     * cancels before anything is touched if one is not, so a mixed selection runs none; the second
     * builds and dispatches start plans scheme by scheme through checkIscDataTrigger.
     */
    private void executeDistributeSchema(BeforeItemClickEvent evt, Map<Object, DynamicObject> distributeSchemaMap) {
        for (Map.Entry<Object, DynamicObject> entry : distributeSchemaMap.entrySet()) {
            DynamicObject distObject = entry.getValue();
            if (!distObject.getBoolean("enable")) {
                getView().showTipNotification(
                        ResManager.loadKDString("分发方案未启用。",
                        "CtsyDistributSchemeListPlugin_5",
                                "bos-base-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
        }

        // A cancel inside checkIscDataTrigger ends only that scheme's handling; this loop carries
        // on with the remaining schemes, and the success notice is shown only when none cancelled.
        for (Map.Entry<Object, DynamicObject> entry : distributeSchemaMap.entrySet()) {
            DynamicObject distObject = entry.getValue();
                //检查 Isc启动方案
                checkIscDataTrigger(distObject, evt);
        }

        if (!evt.isCancel()) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("分发方案执行成功，点击查看执行结果日志。",
                    "CtsyDistributSchemeListPlugin_6",
                            "bos-base-formplugin", new Object[]{}));
        }
    }

    /**
     * Opens the execution record list in a new main tab, filtered by the integration plan ids of
     * the selected schemes. The map is non-empty here because SHOW_EXECUTIONS requires a
     * selection; if no ids were collected the filter is left unset and the list opens unfiltered.
     */
    private void viewExecuteResult(Map<Object, DynamicObject> distributeSchemaMap) {
        List<Long> iscIds = new ArrayList<>(distributeSchemaMap.size());
        for (Map.Entry<Object, DynamicObject> entry : distributeSchemaMap.entrySet()) {
            DynamicObject distObject = entry.getValue();
            DynamicObject iscObject = distObject.getDynamicObject(ISC_DATA_ID);
            iscIds.add(iscObject.getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("isc_data_copy_execution");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            showParameter.setListFilterParameter(listFilterParameter);
        }

        if (!CollectionUtils.isEmpty(iscIds)) {
            listFilterParameter.setFilter(new QFilter("data_copy_schama", "in", iscIds.toArray()));
        }
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds and dispatches one start plan per target tenant of a scheme. Tenant and plan checks
     * cancel the click and return; null tenant ids and tenants that fail to load are skipped
     * without a message. KDBizException thrown by findIscDataTrigger is not caught here and leaves
     * beforeItemClick.
     */
    private void checkIscDataTrigger(DynamicObject distObject, BeforeItemClickEvent evt) {
        //租户启动方案
        List<Long> tenantIds = CtsyUtils.findTenantIds(distObject);
        if (CollectionUtils.isEmpty(tenantIds)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("分发方案的目标租户为空。",
                    "CtsyDistributSchemeListPlugin_8",
                            "bos-base-formplugin", new Object[]{}));
            evt.setCancel(true);
            return;
        }

        //集成方案
        DynamicObject iscObject = distObject.getDynamicObject(ISC_DATA_ID);
        if(iscObject == null)
        {
            getView().showErrorNotification(
                    ResManager.loadKDString("分发方案的集成方案异常。",
                    "CtsyDistributSchemeListPlugin_11",
                            "bos-base-formplugin", new Object[]{}));
            evt.setCancel(true);
            return;
        }

        //遍历租户
        for (Long tenantId : tenantIds) {
            if (tenantId == null) {
                continue;
            }

            // Loaded from cache by the tenant entity type; a missing record gives null and that
            // tenant is skipped.
            DynamicObject tenantObject =
                    BusinessDataServiceHelper.loadSingleFromCache(tenantId, EntityMetadataCache.getDataEntityType("ctsy_tenant"));
            if (tenantObject == null) {
                continue;
            }

            //找出隐含触发方案
            DynamicObject triggerObject = findIscDataTrigger(distObject, tenantObject);

            // updateIscDataTrigger returns null when the save fails or saves nothing; the click is
            // cancelled and the remaining tenants of this scheme are not processed.
            if (null == triggerObject) {
                getView().showErrorNotification(
                        ResManager.loadKDString("创建启动方案失败。",
                        "CtsyDistributSchemeListPlugin_12",
                                "bos-base-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }

            //禁用
            CtsyUtils.triggerOperate(triggerObject, DISABLE_TRIGGER);
                        //启用
            CtsyUtils.triggerOperate(triggerObject, ENABLE_TRIGGER);
                        //执行
            DynamicObjectCollection paramsEntry = triggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
                        // Parameters are passed as a plain name-to-value map; if two rows share a
                        // name, the later row's value wins because put overwrites.
                        Map<String, String> paramMap = new HashMap<>(paramsEntry.size());
                        if (!paramsEntry.isEmpty()) {
                            for (DynamicObject paramEntry : paramsEntry) {
                                paramMap.put(paramEntry.getString("params_name"), paramEntry.getString("params_value"));
                            }
            }
            // The choice uses the event's operation key, not its item key: only an exact EXECUTE
            // match calls start, any other key calls syncExecute.
            String eventKey = evt.getOperationKey();
            if (EXECUTE.equals(eventKey)) {
                // start receives the plan number, the parameter map and a null third argument;
                // syncExecute below receives only the first two. Each tenant's plan is dispatched
                // separately, so a scheme with three tenants makes three calls.
                DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "start",
                        new Object[]{
                                triggerObject.getString("number"),
                                paramMap,
                                null});
            } else {
                DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute",
                        new Object[]{triggerObject.getString("number"), paramMap});
            }
        }
    }

    /**
     * Finds the data source behind the tenant's connection and hands its id to
     * updateIscDataTrigger. Unlike checkIscDataTrigger it reports problems by throwing
     * KDBizException: missing integration plan, blank connection id, or a connection with no data
     * source.
     */
    private DynamicObject findIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject) {
        //找出隐含方案
        DynamicObject iscObject = distObject.getDynamicObject(ISC_DATA_ID);

        if(null == iscObject)
        {
            throw new KDBizException(getIscPlanErrorMsg());
        }

        //创建隐含方案
        //1. 根据租户找出连接，进而找出数据源。
        String iscLinkId = tenantObject.getString(ISC_LINK_ID);
        if (StringUtils.isEmpty(iscLinkId)) {
            throw new KDBizException(ResManager.loadKDString("租户连接数据源不存在。",
                    "CtsyDistributSchemeListPlugin_10",
                            "bos-base-formplugin", new Object[]{}));
        }

        // Long.valueOf requires the stored connection id to be numeric text; for example "12345"
        // becomes 12345L before the data source lookup.
        DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
        if (sourceObject == null) {
            throw new KDBizException(ResManager.loadKDString("租户连接数据源异常。",
                    "CtsyDistributSchemeListPlugin_13",
                            "bos-base-formplugin", new Object[]{}));
        }
        return updateIscDataTrigger(distObject, tenantObject, sourceObject.getLong("id"));

    }

    /**
     * Creates or updates the manual start plan for one scheme and tenant, saves it, then enables
     * it. A plan already linked for this scheme, tenant, integration plan and MANUAL is reused and
     * passed through the disable operation before its fields are overwritten; otherwise a new
     * object is filled. Returns the reloaded saved plan, or null when the save fails.
     */
    private DynamicObject updateIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject, Long sourceId) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_copy_trigger");
        // Starts as a new, unsaved record and is replaced below when a linked plan exists and
        // loads.
        DynamicObject triggerObj = new DynamicObject(dataEntityType);

        DynamicObject iscObject = distObject.getDynamicObject(ISC_DATA_ID);
        if (null == iscObject) {
            throw new KDBizException(getIscPlanErrorMsg());
        }

        //2.查找隐含启动方案
        Long triggerId = CtsyUtils.findTriggerId(distObject.getLong("id"), tenantObject.getLong("id"), iscObject.getLong("id"), MANUAL);

        // A findTriggerId result above zero means a link row exists; zero or less means none, so a
        // new plan is built and linked after saving. A positive id whose plan no longer loads also
        // keeps the new object.
        if (triggerId > 0) {
            DynamicObject trigger = CtsyUtils.findTrigger(triggerId);
            if (trigger != null) {
                triggerObj = trigger;
                //禁用
                CtsyUtils.triggerOperate(triggerObj, DISABLE_TRIGGER);
            }
        }

        //2.1 触发方式--手工
        triggerObj.set("trigger_type", MANUAL);
        //2.2 数据集成方案
        triggerObj.set(DATA_COPY, BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"), "isc_data_copy"));
        //2.3 隐含触发编号，系统生成
        triggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, MANUAL));
        //2.4 隐含触发方案名称，系统生成
        triggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, MANUAL));
        //2.5 是否启动方案跟踪日志
        triggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
        //2.6 状态--已创建
        triggerObj.set("status", "C");
        //2.7 启用启动方案
        triggerObj.set("enable", "1");
        // Creator is set to the current user on every build, including when an existing plan is
        // reused.
        triggerObj.set("creator", RequestContext.get().getCurrUserId());
        //2.8 启动方案属性

        //线程数
        triggerObj.set(THREAD_UBOUND, distObject.get(THREAD_UBOUND));
        //批处理大小
        triggerObj.set(BATCH_SIZE, distObject.get(BATCH_SIZE));
        //串行互斥
        triggerObj.set(JOB_MUTEX, distObject.get(JOB_MUTEX));

        //2.9 目标系统（分发方案数据源）
        triggerObj.set(NEW_TARGET_SYSTEM, sourceId);

        //设置方案的必填参数
        CtsyUtils.setFilters(distObject, triggerObj);

        Long distributeId = distObject.getLong("id");
        // Runs after setFilters and before the save, so whatever it sets on triggerObj is stored
        // with the rest of the fields.
        CtsyUtils.setParams(distributeId, triggerObj);

        //保存隐含触发启动方案
        OperateOption option = OperateOption.create();
        // The ishasright variable travels with the save operation; the same pair is set on the
        // link delete in deleteIscTrigger.
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "isc_data_copy_trigger", new DynamicObject[]{triggerObj}, option);

        // Success needs both a successful result and at least one saved key; the first key is
        // reloaded so the enable operation runs against the stored record.
        if (saveResult.isSuccess() && !saveResult.getSuccessPkIds().isEmpty()) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(saveResult.getSuccessPkIds().get(0), "isc_data_copy_trigger");
            CtsyUtils.triggerOperate(trigger, ENABLE_TRIGGER);
            //保存成功，将关系保存到分发方案和启动方案关系上来。
            if (triggerId <= 0) {
                // The link row is written only when none existed before, so reusing a plan does
                // not add a second row to "ctsy_dist_trigger".
                CtsyUtils.saveTrigger(distObject.getLong("id"), tenantObject.getLong("id"),
                        iscObject.getLong("id"), MANUAL, trigger.getLong("id"));
            }

            return trigger;
        }
        return null;
    }

    /**
     * Cascades scheme operations to linked start plans before the scheme operation runs: delete
     * removes link rows and disables plans, disable and enable change plan state, and batch
     * classification opens the group picker. Branches are chosen by operation type, except batch
     * classification, which is matched by operation key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("delete".equalsIgnoreCase(operate.getType()))
        {
            deleteIscTrigger(args);
        } else if ("disable".equalsIgnoreCase(operate.getType())) {
            disableIscTrigger();
        } else if ("enable".equalsIgnoreCase(operate.getType())) {
            enableIscTrigger();
        } else if (BATCH_CLASSIFICATION.equalsIgnoreCase(operate.getOperateKey())) {
            showDistTypeF7Form();
        }

    }

    /**
     * Opens the scheme group list as a modal; the close callback carries BATCH_CLASSIFICATION so
     * closedCallBack can recognize the result.
     */
    private void showDistTypeF7Form() {
        ListShowParameter fsp = ShowFormHelper.createShowListForm("ctsy_scheme_group", false);
        fsp.setCloseCallBack(new CloseCallBack(this, BATCH_CLASSIFICATION));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Applies the picked group to every selected scheme. Only the first returned row is used; the
     * schemes are loaded in full, given the new group, updated in one call, and the list is
     * refreshed so the change shows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A null return data fails the instanceof test, so nothing is changed.
        if (BATCH_CLASSIFICATION.equalsIgnoreCase(event.getActionId()) && returnData instanceof ListSelectedRowCollection) {
            Object typePk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(typePk, "ctsy_scheme_group");
            Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] distributeSchemes = BusinessDataServiceHelper.load(pks,EntityMetadataCache.getDataEntityType("ctsy_distribut_scheme"));
            for(DynamicObject data: distributeSchemes){
                data.set("group",type);
            }
            SaveServiceHelper.update(distributeSchemes, OperateOption.create());
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("批量分类成功。",
                    "CtsyDistributSchemeListPlugin_19",
                            "bos-base-formplugin", new Object[]{}));
            BillList billList =  this.getView().getControl(BILL_LIST_AP);
            billList.refresh();
        }
    }

    /**
     * Before schemes are deleted, deletes their link rows and disables the linked start plans that
     * are still enabled; the plans themselves are kept. If the link delete fails, the scheme
     * delete is cancelled with a message and the plans are left untouched.
     */
    private void deleteIscTrigger(BeforeDoOperationEventArgs args) {
        BillList billList =  this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] distributeSchemaIds = rows.getPrimaryKeyValues();

        //获取分发方案关联的集成方案。
        DynamicObjectCollection distTriggerList = QueryServiceHelper.query("ctsy_dist_trigger",
                                      CtsyUtils.getSelectField("id", TRIGGER_ID),
                new QFilter[]{new QFilter(DIST_ID, "in", distributeSchemaIds)});

        // Primary keys of the link rows, which are what gets deleted; the TRIGGER_ID values are
        // kept separately to find the plans afterwards.
        Object[] distTriggerIds = distTriggerList.stream()
                .map(distTrigger -> distTrigger.getLong("id"))
                .toArray();

        // With no link rows there is nothing to cascade and the scheme delete goes ahead.
        if (distTriggerIds.length > 0) {
            //保存分发方案关联的启动方案。
            List<Long> triggerIds = distTriggerList.stream()
                    .map(distTrigger -> distTrigger.getLong(TRIGGER_ID))
                    .collect(Collectors.toList());

            //开始删除分发启动方案，
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
            OperationResult result = OperationServiceHelper.executeOperate(
                    "delete", "ctsy_dist_trigger", distTriggerIds, operateOption);

            if (!result.isSuccess()) {
                args.setCancel(true);
                args.setCancelMessage(
                        ResManager.loadKDString("启动分发方案删除失败。",
                        "CtsyDistributSchemeListPlugin_14",
                                "bos-base-formplugin", new Object[]{}));
                return;
            }

            //通过分发启动方案找到隐含集成启动方案，针对隐含启动方案的删除是禁用操作。
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "in", triggerIds),
                    new QFilter("enable", "=", Boolean.TRUE)
            };
            // Only plans with enable true are loaded, so plans already disabled are not sent
            // through the disable operation again; number is the only field loaded beside the key.
            DynamicObject[] triggerObjects = BusinessDataServiceHelper.load("isc_data_copy_trigger", "number", filters);

            if (triggerObjects.length > 0) {
                for (DynamicObject triggerObject : triggerObjects) {
                    CtsyUtils.triggerOperate(triggerObject, DISABLE_TRIGGER);
                }
            }
        }
    }

    /**
     * Disables, before the schemes are disabled, every enabled start plan linked to the selected
     * schemes. Link rows are left in place; enableIscTrigger relies on them to find these plans
     * again.
     */
    private void disableIscTrigger() {
        //禁用
        BillList billList =  this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] distributeSchemaIds = rows.getPrimaryKeyValues();

        //将启用的隐含集成方案全部禁用
        DynamicObjectCollection distTriggerList =
                QueryServiceHelper.query("ctsy_dist_trigger",
                        TRIGGER_ID,
                        new QFilter[]{new QFilter(DIST_ID, "in", distributeSchemaIds)});
        Object[] iscTriggerIds = distTriggerList.stream()
                .map(distTrigger -> distTrigger.getLong(TRIGGER_ID)).toArray();

        //通过分发启动方案找到隐含集成启动方案，针对隐含启动方案的删除是禁用操作。
        if(iscTriggerIds.length>0) {
            // Same enabled-only filter as in deleteIscTrigger; an empty link result skips the plan
            // query entirely.
            QFilter[] filters =
                    new QFilter[]{new QFilter("id",
                            "in", iscTriggerIds),
                            new QFilter("enable", "=", Boolean.TRUE)};
            DynamicObject[] triggerObjects =
                    BusinessDataServiceHelper.load("isc_data_copy_trigger",
                            "number",
                            filters);
            if (triggerObjects.length > 0) {
                for (DynamicObject triggerObject : triggerObjects) {
                    CtsyUtils.triggerOperate(triggerObject, DISABLE_TRIGGER);
                }
            }
        }
    }

    /**
     * Re-enables linked start plans that are currently disabled and whose trigger kind matches a
     * switch that is on for their scheme. For example, a scheme with only the manual switch on
     * gets its manual plan back but not an event or scheduled one.
     */
    private void enableIscTrigger() {
        //启用
        BillList billList =  this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] distributeSchemaIds = rows.getPrimaryKeyValues();

        // Per-scheme set of allowed trigger kinds, built from the three switches.
        Map<Long, Set<TriggerTypeEnum>> distId2IscTriggerType = getDistId2IscTriggerType(distributeSchemaIds);

        // DIST_ID is selected as well this time so each plan can be traced back to its scheme
        // below.
        DynamicObjectCollection distTriggerList =
                QueryServiceHelper.query("ctsy_dist_trigger", CtsyUtils.getSelectField(DIST_ID, TRIGGER_ID),
                        new QFilter[]{new QFilter(DIST_ID, "in", distributeSchemaIds)});

        //分发启动方案 关联的隐含集成启动方案
        Object[] iscTriggerIds = distTriggerList.stream()
                .map(distTrigger -> distTrigger.getLong(TRIGGER_ID)).toArray();

        //上述查询多了distid 这个字段
        Map<Long, Long> iscTriggerId2distIdMap = new HashMap<>(distTriggerList.size());
        // Builds plan id to scheme id; if one plan were linked to two schemes, the later row would
        // overwrite the earlier.
        for (DynamicObject distTrigger : distTriggerList) {
            //获取 distid
            Long distId = getLongValueFromObject(distTrigger, DIST_ID);
            Long iscTriggerId = getLongValueFromObject(distTrigger, TRIGGER_ID);
            iscTriggerId2distIdMap.put(iscTriggerId, distId);
        }

        // Loaded from cache in full so trigger_type and enable can be read; ids that do not load
        // are absent from the map and skipped.
        Map<Object, DynamicObject> iscTriggerMap =
                BusinessDataServiceHelper.loadFromCache(iscTriggerIds, "isc_data_copy_trigger");

        List<DynamicObject> triggerObjects = new ArrayList<>(distTriggerList.size());
        //只启用与分发方案开关对应触发方式且未启用的隐含启动方案
        for (DynamicObject iscTrigger : iscTriggerMap.values()) {
            //分发方案关联的启动方案的id
            Long triggerId = iscTrigger.getLong("id");

            //分发方案的id
            Long distId = iscTriggerId2distIdMap.get(triggerId);
            String triggerType = iscTrigger.getString("trigger_type");

            Set<TriggerTypeEnum> triggerTypeEnumSet = distId2IscTriggerType.get(distId);
            for (TriggerTypeEnum triggerTypeEnum : triggerTypeEnumSet) {
                // Both conditions are required: the plan's trigger_type must equal the type string
                // of an allowed kind, and enable must currently be false.
                if (triggerTypeEnum.getTriggerType().equals(triggerType)
                        && Boolean.FALSE.equals(iscTrigger.getBoolean("enable"))) {
                    triggerObjects.add(iscTrigger);
                }
            }
        }

        if (!triggerObjects.isEmpty()) {
            for (DynamicObject triggerObject : triggerObjects) {
                CtsyUtils.triggerOperate(triggerObject, ENABLE_TRIGGER);
            }
        }
    }

    /**
     * Reads the manual, event and schedule switches of the given schemes and maps each scheme id
     * to the trigger kinds that are on. A scheme with all switches off maps to an empty set and an
     * error is logged; schemes not found are absent from the map.
     */
    private Map<Long, Set<TriggerTypeEnum>> getDistId2IscTriggerType(Object[] distributeSchemaIds) {
        //查询分发方案的开关。
        String selectFields = CtsyUtils.getSelectField("id", MANUAL_SWITCH, EVENT_SWITCH, SCHEDULE_SWITCH);
        DynamicObjectCollection distributeSchemaList =
                QueryServiceHelper.query("ctsy_distribut_scheme",
                        selectFields,
                        new QFilter[]{new QFilter("id", "in", distributeSchemaIds)});

        Map<Long, Set<TriggerTypeEnum>> distId2IscTriggerType =
                new HashMap<>(distributeSchemaIds.length);
        for (DynamicObject distributeSchema : distributeSchemaList) {
            Long distId = distributeSchema.getLong("id");
            // Capacity 3 matches the three possible kinds.
            Set<TriggerTypeEnum> triggerTypeEnumSet = new HashSet<>(3);
            if (Boolean.TRUE.equals(distributeSchema.getBoolean(MANUAL_SWITCH))) {
                triggerTypeEnumSet.add(TriggerTypeEnum.MANUAL);
                }

            if (Boolean.TRUE.equals(distributeSchema.getBoolean(EVENT_SWITCH))) {
                triggerTypeEnumSet.add(TriggerTypeEnum.TRIGGER_TYPE_EVENT);
                }

            if (Boolean.TRUE.equals(distributeSchema.getBoolean(SCHEDULE_SWITCH))) {
                triggerTypeEnumSet.add(TriggerTypeEnum.AUTO);
                }

            if (triggerTypeEnumSet.isEmpty()) {
                LOGGER.error("CtsyDistributSchemeListPlugin getDistId2IscTriggerType ERROR: unknown triggerType.");
            }
            distId2IscTriggerType.put(distId, triggerTypeEnumSet);
        }
        return distId2IscTriggerType;
    }

    /**
     * Reads a field that may hold either a referenced record or a raw id. A record yields its
     * primary key parsed through its string form, a Long is returned as it is, and anything else,
     * including null, yields 0.
     */
    private Long getLongValueFromObject(DynamicObject object, String prop) {
        if (object.get(prop) instanceof DynamicObject) {
            return Long.valueOf(((DynamicObject) object.get(prop)).getPkValue().toString());
        } else if (object.get(prop) instanceof Long) {
            return (Long) object.get(prop);
        }
        return 0L;
    }

    /**
     * Fills each exported scheme's PARAMS_ENTRY_ENTITY with the parameter rows of one linked start
     * plan, so the export carries parameters stored on the plans. Schemes with no link rows, or
     * whose linked plans do not load, are exported unchanged.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);

        DynamicObject[] distSchemas = e.getQueryValues();
        if (distSchemas.length == 0) {
            return;
        }

        List<Long> distSchemaIds =
                Arrays.stream(distSchemas).map(distSchema -> distSchema.getLong("id"))
                        .collect(Collectors.toList());
        QFilter[] qFilters = new QFilter[]{new QFilter(DIST_ID, "in", distSchemaIds)};


        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query(
                "ctsy_dist_trigger", CtsyUtils.getSelectField(DIST_ID, TRIGGER_ID),
                qFilters);
        if (distTriggerCol.isEmpty()) {
            return;
        }

        // triggerIds collects every plan to load in one query; distId2triggerId groups them per
        // scheme, e.g. scheme 1 with plans 10 and 11 maps to {10, 11}.
        Set<Long> triggerIds = new HashSet<>(distTriggerCol.size());
        Map<Long, Set<Long>> distId2triggerId = new HashMap<>(distTriggerCol.size());
        for (DynamicObject distTrigger : distTriggerCol) {
            Long triggerId = distTrigger.getLong(TRIGGER_ID);
            triggerIds.add(triggerId);

            // The set is fetched or created and put back, so repeated DIST_IDs accumulate into the
            // same set.
            Set<Long> triggerIdSet = distId2triggerId.get(distTrigger.getLong(DIST_ID));
            if (null == triggerIdSet) {
                triggerIdSet = new HashSet<>(16);
            }
            triggerIdSet.add(triggerId);
            distId2triggerId.put(distTrigger.getLong(DIST_ID), triggerIdSet);
        }

        QFilter[] triggerIdFilters = new QFilter[]{new QFilter("id", "in", triggerIds)};
        // Selects the plan id, the entry and five of its columns, which are the entry fields
        // carried into the export.
        String selectFields = CtsyUtils.getSelectField("id", PARAMS_ENTRY_ENTITY, (PARAMS_ENTRY_ENTITY + "." + "params_name"),
                (PARAMS_ENTRY_ENTITY + "." + "params_label"),
                (PARAMS_ENTRY_ENTITY + "." + "params_data_type"),
                (PARAMS_ENTRY_ENTITY + "." + "params_value"),
                (PARAMS_ENTRY_ENTITY + "." + "params_remark"));
        DynamicObject[] iscTriggers = BusinessDataServiceHelper.load("isc_data_copy_trigger",
                selectFields, triggerIdFilters);

        // Indexes the loaded plans by id for the per-scheme lookup below.
        Map<Long, DynamicObject> iscTriggerMap = new HashMap<>(iscTriggers.length);
        for (DynamicObject iscTrigger : iscTriggers) {
            iscTriggerMap.put(iscTrigger.getLong("id"), iscTrigger);
        }

        for (DynamicObject distSchema : distSchemas) {
            Long distId = distSchema.getLong("id");
            Set<Long> triggerIdSet = distId2triggerId.get(distId);
            if (CollectionUtils.isEmpty(triggerIdSet)) {
                continue;
            }

            //分发方案关联有多个触发方案，导出数据时只取其中一个触发方案的参数。
            DynamicObject iscTrigger = triggerIdSet.stream()
                    .filter(triggerId -> null != iscTriggerMap.get(triggerId))
                    .map(iscTriggerMap::get)
                    .findAny().orElseGet(() -> null);
            // findAny takes some linked plan that loaded; with several, which one supplies the
            // parameters is not fixed, since the ids come from a HashSet.
            if (null == iscTrigger) {
                continue;
            }

            DynamicObjectCollection iscParamsCol = iscTrigger.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
            if (!iscParamsCol.isEmpty()) {
                for (DynamicObject iscParam : iscParamsCol) {
                    iscParam.set("id", " ");
                }
            }
            // The plan's entry collection itself is attached to the scheme row, and setQueryValues
            // hands the modified array back to the export.
            distSchema.set(PARAMS_ENTRY_ENTITY, iscParamsCol);
        }
        e.setQueryValues(distSchemas);
    }

    /**
     * After generate_rule, passes the ids that succeeded to CtsyBaseDataCompService to build
     * conversion rules. Any exception there is caught, shown as a generic failure and logged with
     * its stack trace.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("generate_rule".equals(args.getOperateKey())) {
            try {
                // Only successful primary keys are used; copying them into a HashSet drops
                // duplicates.
                List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
                new CtsyBaseDataCompService().generateRulesByDistId(new HashSet<>(pkIds));
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("生成转换规则成功。",
                        "CtsyDistributSchemeListPlugin_20",
                                "bos-base-formplugin", new Object[]{}));
            } catch (Exception e) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("生成转换规则失败，请联系管理员。",
                        "CtsyDistributSchemeListPlugin_21",
                                "bos-base-formplugin", new Object[]{}));
                LOGGER.error("生成集成方案转换规则失败...", e);
            }
        }
    }
}
