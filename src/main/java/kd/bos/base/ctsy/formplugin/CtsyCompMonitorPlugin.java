/*
 * Drives a compensation monitoring page: a tree of enabled non-group tenants, one card per tenant
 * with success and fail totals, up to ten pie-chart slots for a tenant's configured base-data
 * entities, a pending-failure label, and a list of compensation results. Almost every refresh runs
 * the same chain: getAllSubTenants, then initTenantTotalAndTop10, which maps tenant triggers to
 * compensation ids, sums result entries inside the chosen day window and hands the sums to the
 * draw helpers. The focused tree node is the shared notion of the current tenant, and the
 * TIME_RANGE model value is the shared window in days. The page cache key CURRENT_CLICK_ROW_ID
 * links a list row click to the later view_log, retry and fail_count actions. The nested list data
 * provider and setFilter fill in and filter the computed count columns, which the result entity
 * does not store.
 */
package kd.bos.base.ctsy.formplugin;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.common.TenantType;
import kd.bos.base.ctsy.service.CtsyBaseDataCompService;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.RoseType;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc: 补偿监控
 */
public class CtsyCompMonitorPlugin extends AbstractFormPlugin implements IListPlugin, TreeNodeClickListener,
    ListRowClickListener, HyperLinkClickListener, SetFilterListener {
    /**
     * Key of the tenant tree; its focus node map supplies "id" and "text" for the current tenant
     * in nearly every handler below.
     */
    private static final String TREE_VIEW = "tenant_tree";
    /**
     * 列表单据标识
     */
    private static final String ENTITY_ID = "entityid";
    /**
     * 租户界面
     */
    private static final String TENANT_CARD = "tenant_card";
    /**
     * 结果列表
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 批量数
     */
    private static final String ENTRY_TOTAL = "entryentity.total";
    /**
     * Entry-level fields of the result entity; queries that select them return one row per entry,
     * so the code sums these values per header id or per entity.
     */
    private static final String ENTRY_ENTITY_SUCCESS = "entryentity.success";
    private static final String ENTRY_ENTITY_FAIL = "entryentity.fail";
    private static final String ENTRY_ENTITY_ISC_COMPID = "entryentity.comprsid";
    private static final String ENTRY_ENTITY_START_TIME = "entryentity.starttime";
    /**
     * 时间范围
     */
    private static final String TIME_RANGE = "time_range";

    /**
     * Card entry field holding the tenant id of each card, read back when a card is clicked.
     */
    private static final String TENANT_ID = "tenant_id";
    /**
     * Id of the synthetic root node; every tenant node is added as its child, so the tree is only
     * one level deep.
     */
    private static final String TENANT_TREE_ROOT_NODE_ID = "0";
    private static final String TENANT_TREE_ROOT_NODE_NAME = "rootNode";
    /**
     * Page cache key for the primary key of the last clicked result list row, written by
     * listRowClick and read by view_log, retry and the fail_count hyperlink.
     */
    private static final String CURRENT_CLICK_ROW_ID = "currentClickRowId";

    /**
     * Field on the detail entity "ctsy_bd_comp_result_det" that is matched against collected
     * entryentity.comprsid values.
     */
    private static final String ISC_RES_ID = "iscresid";
    /**
     * FAIL_COUNT is both a computed list column and the property of a user filter that setFilter
     * rewrites into an id filter.
     */
    private static final String FAIL_RECORD = "fail_record";
    private static final String FAIL_COUNT = "fail_count";
    /**
     * 成功数量计算
     */
    private static final String SUCCESS_COUNT = "success_count";
    /**
     * 全部数量计算
     */
    private static final String COUNT = "count";

    /**
     * Key of the result BillList whose filters initTenantTotalAndTop10 replaces and whose data
     * comes from CtsyMonitorListDataProvider.
     */
    private static final String COMP_RESULT_LIST = "comp_result_list";
    /**
     * 全部时间控制keys
     */
    private static final String[] ALL_TIME_CONTROL_KEYS = new String[] {"day1", "day3", "day7"};

    /**
     * 前10名饼图key param:排名
     */
    private static final String PIE_CHART_AP = "piechartap%s";

    /**
     * Wires this plugin as row-click, hyperlink and filter listener of the result list, so
     * listRowClick, hyperLinkClick and setFilter below receive its events.
     */
    @Override
    public void initialize() {
        BillList billList = this.getView().getControl(COMP_RESULT_LIST);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this);
    }

    /**
     * Registers the custom data provider, the click targets, the tree node listener and the card
     * row listener for this page instance.
     */
    @Override
    public void registerListener(EventObject e) {
        BillList billList = this.getView().getControl(COMP_RESULT_LIST);
        long timeRange = Long.parseLong(this.getModel().getValue(TIME_RANGE).toString());
        // The provider gets the TIME_RANGE value read at registration time as a plain long, not a
        // live reference to the model value.
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new CtsyMonitorListDataProvider(timeRange)));
        // Click keys are the ten pie chart keys piechartap1 to piechartap10 plus the buttons,
        // labels and time range controls handled in click.
        List<String> clickListenersKey = new ArrayList<>(15);
        clickListenersKey.addAll(getTop10FailKeys());
        clickListenersKey
            .addAll(Arrays.asList("setting_btn", "refresh_btn", FAIL_RECORD, "list_option", TENANT_CARD, TIME_RANGE, "day1", "day3", "day7"));
        this.addClickListeners(clickListenersKey.toArray(new String[0]));
        TreeView tenantTree = this.getView().getControl(TREE_VIEW);
        tenantTree.addTreeNodeClickListener(this);
        CardEntry cardEntry = this.getView().getControl(TENANT_CARD);
        cardEntry.addRowClickListener(this.getListenerCardClickEvent());
    }

    /**
     * Builds the card listener: clicking a tenant card opens the detail list filtered to the
     * comprsid values of that tenant's results inside the current window.
     */
    private RowClickEventListener getListenerCardClickEvent() {
        return new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                CardEntry cardEntry = (CardEntry)evt.getSource();
                Object tenantId = cardEntry.getModel().getValue(TENANT_ID, evt.getRow());
                // Rows with no tenant id stop here, before Long.valueOf would be given an empty
                // value.
                if (null == tenantId || StringUtils.isEmpty(tenantId)) {
                    return;
                }
                Set<Long> iscCompResultIds = getIscCompResultByTenantId(Long.valueOf(tenantId.toString()));
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("ctsy_bd_comp_result_det");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 创建一个查询过滤器
                parameter.getListFilterParameter().setFilter(new QFilter(ISC_RES_ID, "in", iscCompResultIds));
                // 打开单据的列表界面
                cardEntry.getView().showForm(parameter);
            }
        };
    }

    /**
     * Dispatches by control type and key; each branch returns, so only the first match runs. Time
     * range labels are checked last and are the only Label keys besides FAIL_RECORD handled here.
     */
    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Vector && ((Vector)evt.getSource()).getKey().equals("setting_btn")) {
            this.showSettingsForm();
            return;
        }
        if (evt.getSource() instanceof Vector && ((Vector)evt.getSource()).getKey().equals("refresh_btn")) {
            this.refreshCurrentTime();
            DynamicObjectCollection tenants = getAllSubTenants();
            initTenantTotalAndTop10(tenants);
            return;
        }
        if (evt.getSource() instanceof Label && ((Label)evt.getSource()).getKey().equals(FAIL_RECORD)) {
            this.showFailHistoryFrom();
            return;
        }
        // The ten pie chart keys are rebuilt per click; any of them opens the failure history for
        // the entity stored in that slot.
        List<String> top10FailKeys = getTop10FailKeys();
        if (evt.getSource() instanceof PieChart && top10FailKeys.contains(((PieChart)evt.getSource()).getKey())) {
            this.showTop10FailHistory(evt);
            return;
        }
        if (evt.getSource() instanceof Label && ((Label)evt.getSource()).getKey().equals("day1")) {
            this.clickTimeRange("day1", "1");
            return;
        }
        if (evt.getSource() instanceof Label && ((Label)evt.getSource()).getKey().equals("day3")) {
            this.clickTimeRange("day3", "3");
            return;
        }
        if (evt.getSource() instanceof Label && ((Label)evt.getSource()).getKey().equals("day7")) {
            this.clickTimeRange("day7", "7");
        }
    }

    /**
     * Stores the chosen day count, gives the chosen label the highlight "fc" style and every other
     * day label the default one, then reloads all figures. TIME_RANGE must be set before
     * initTenantTotalAndTop10 runs, because that method reads it to build the time window.
     */
    private void clickTimeRange(String controlKey, String timeValue) {
        // 设置时间范围
        this.getModel().setValue(TIME_RANGE, timeValue);
        // 设置时间控件颜色
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("fc", "#276FF5");
        for (String key : ALL_TIME_CONTROL_KEYS) {
            if (!key.equals(controlKey)) {
                Map<String, Object> defaultStyleMap = new HashMap<>(1);
                defaultStyleMap.put("fc", "#212121");
                this.getView().updateControlMetadata(key, defaultStyleMap);
                this.getView().updateView(key);
            }
        }
        this.getView().updateControlMetadata(controlKey, styleMap);
        this.getView().updateView(controlKey);
        // 刷新
        DynamicObjectCollection tenants = getAllSubTenants();
        refreshCurrentTime();
        initTenantTotalAndTop10(tenants);
    }

    /**
     * 显示前10名的失败历史
     *
     * @param evt
     */
    private void showTop10FailHistory(EventObject evt) {
        // Recovers the slot number from the chart key, e.g. "piechartap7": the prefix starts at 0
        // and is 10 characters long, so the substring is "7" and the entity id is read from
        // "top7_entity_id".
        String failKey = ((PieChart)evt.getSource()).getKey();
        int begin = failKey.lastIndexOf("piechartap") + "piechartap".length();
        String index = failKey.substring(begin);
        String entityLabelKey = String.format("top%s_entity_id", index);
        String entityId = this.getModel().getValue(entityLabelKey).toString();
        // Entity id comes from the hidden model field that drawTop10BaseDataComp filled for that
        // slot, so this only finds data after a draw has run.
        List<Long> iscCompResultIds = getIscCompResultByEntityId(entityId);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ctsy_bd_comp_result_det");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 创建一个查询过滤器
        parameter.getListFilterParameter().setFilter(new QFilter(ISC_RES_ID, "in", iscCompResultIds));
        // 打开单据的列表界面
        this.getView().showForm(parameter);
    }

    /**
     * Opens the detail list for all results of the focused tenant's compensations, with no time
     * window. Without a focused node the filter is comp = -1.
     */
    private void showFailHistoryFrom() {
        TreeView tenantTree = this.getControl(TREE_VIEW);
        Map<String, Object> focusNodes = tenantTree.getTreeState().getFocusNode();
        QFilter allErrorCompIdFilter;
        if (null == focusNodes) {
            allErrorCompIdFilter = new QFilter("comp", "=", -1L);
        } else {
            Long currentTenantId = Long.valueOf(focusNodes.get("id").toString());
            QFilter[] tenantFilter = {new QFilter("tenantid", "=", currentTenantId)};
            // Resolves the tenant's triggers to ISC compensation ids, then to the ids of
            // ctsy_data_comp rows whose data_comp is one of them; those ids are the "comp" values
            // used on detail rows.
            DynamicObjectCollection ctsyTriggers = QueryServiceHelper
                .query("ctsy_dist_trigger", CtsyUtils.getSelectField("tenantid", "compensation"), tenantFilter);
            Set<Long> iscCompIds = ctsyTriggers.stream().map(ctsyTrigger -> ctsyTrigger.getLong("compensation")).collect(Collectors.toSet());
            QFilter[] iscCompIdFilter = {new QFilter("data_comp", "in", iscCompIds)};
            DynamicObjectCollection dataCompCol = QueryServiceHelper
                .query("ctsy_data_comp", CtsyUtils.getSelectField("id"), iscCompIdFilter);
            Set<Long> compIds = dataCompCol.stream().map(dataComp -> dataComp.getLong("id")).collect(Collectors.toSet());
            allErrorCompIdFilter = new QFilter("comp", "in", compIds);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ctsy_bd_comp_result_det");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 创建一个查询过滤器
        parameter.getListFilterParameter().setFilter(allErrorCompIdFilter);
        // 打开单据的列表界面
        this.getView().showForm(parameter);
    }

    /**
     * Produces piechartap1 through piechartap10 in slot order, matching the slots filled by
     * drawTop10BaseDataComp and cleared by cleanTop10BaseData.
     */
    private static List<String> getTop10FailKeys() {
        List<String> top10FailKeys = new ArrayList<>(10);
        for (int i = 1; i <= 10; i++) {
            top10FailKeys.add(String.format(PIE_CHART_AP, i));
        }
        return top10FailKeys;
    }

    /** 显示监控设置界面 */
    private void showSettingsForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ctsy_monitor_setting");
        TreeView tenantTree = this.getView().getControl(TREE_VIEW);
        Map<String, Object> focusNodes = tenantTree.getTreeState().getFocusNode();
        // With no focused node a tip is shown and nothing opens.
        if (CollectionUtils.isEmpty(focusNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个租户。", "CtsyCompMonitorPlugin_0", "bos-base-formplugin", new Object[0]));
            return;
        }
        String tenantName = String.valueOf(focusNodes.get("text"));
        String caption = String
            .format(ResManager.loadKDString("对比监控设置(%s)", "CtsyCompMonitorPlugin_1", "bos-base-formplugin", new Object[0]),
                tenantName);
        formShowParameter.setCaption(caption);
        Map<String, Object> param = new HashMap<>(1);
        String tenantId = String.valueOf(focusNodes.get("id"));
        param.put("tenantid", tenantId);
        formShowParameter.setCustomParams(param);
        formShowParameter.setShowClose(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "setting_close_callback"));
        this.getView().showForm(formShowParameter);
    }

    /** 刷新当前时间 */
    private void refreshCurrentTime() {
        Date date = new Date(System.currentTimeMillis());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = dateFormat.format(date);
        Label currentTime = this.getControl("current_time");
        currentTime.setText(now);
    }

    /**
     * Initial load. The tree is built first so a tenant node is focused before
     * initTenantTotalAndTop10 reads the focus, and the slots are reset before they are drawn.
     * Afterwards the day1 label gets the highlight style.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection tenants = getAllSubTenants();
        initTreeView(tenants);
        cleanTop10BaseData();
        initTenantTotalAndTop10(tenants);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("fc", "#276FF5");
        this.getView().updateControlMetadata("day1", styleMap);
        this.getView().updateView("day1");
    }

    /**
     * Enabled tenants whose type is not the GROUP type, with id, number and name; the result's
     * order fixes the order of tree nodes and cards.
     */
    private static DynamicObjectCollection getAllSubTenants() {
        QFilter[] qFilters =
            {new QFilter("enable", "=", true), new QFilter("tenanttype", "!=", TenantType.GROUP.getType())};
        return QueryServiceHelper.query("ctsy_tenant", CtsyUtils.getSelectField("id", "number", "name"), qFilters);
    }

    /**
     * Adds the root node, then one child per tenant, expands the root and focuses the first
     * tenant. With no tenants only the root is added and nothing is focused.
     */
    private void initTreeView(DynamicObjectCollection tenants) {
        TreeView tenantTree = this.getControl(TREE_VIEW);
        tenantTree.addNode(new TreeNode("", TENANT_TREE_ROOT_NODE_ID, TENANT_TREE_ROOT_NODE_NAME));
        if (!tenants.isEmpty()) {
            List<TreeNode> treeNodes = new ArrayList<>(tenants.size());
            for (DynamicObject tenant : tenants) {
                treeNodes.add(new TreeNode(TENANT_TREE_ROOT_NODE_ID, tenant.getString("id"), tenant.getString("name")));
            }
            tenantTree.addNodes(treeNodes);
            tenantTree.expand(TENANT_TREE_ROOT_NODE_ID);
            tenantTree.focusNode(treeNodes.get(0));
        }
    }

    /**
     * Computes and draws everything for the current window. Triggers of all listed tenants are
     * mapped to ctsy compensation ids, results in the window are summed per tenant for the cards,
     * and per entity for the focused tenant's chart slots. The result list is then filtered to the
     * focused tenant and its list-only entities.
     */
    private void initTenantTotalAndTop10(DynamicObjectCollection tenants) {
        List<Long> tenantIds = tenants.stream().map(tenant -> tenant.getLong("id")).collect(Collectors.toList());
        // No tenants means nothing to draw; the cards, slots and list keep their previous state.
        if (tenantIds.isEmpty()) {
            return;
        }
        TreeView tenantTree = this.getControl(TREE_VIEW);
        Map<String, Object> focusNodes = tenantTree.getTreeState().getFocusNode();
        if (null == focusNodes) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个租户。", "CtsyCompMonitorPlugin_0", "bos-base-formplugin", new Object[0]));
            return;
        }
        Long currentTenantId = Long.valueOf(focusNodes.get("id").toString());
        QFilter[] tenantFilter = {new QFilter("tenantid", "in", tenantIds)};
        // Triggers link a tenant to an ISC compensation id in "compensation"; ctsy_data_comp rows
        // carry that ISC id in data_comp and their own id, which is what result rows reference.
        DynamicObjectCollection ctsyTriggers = QueryServiceHelper
            .query("ctsy_dist_trigger", CtsyUtils.getSelectField("tenantid", "compensation"), tenantFilter);
        Set<Long> iscCompIds = ctsyTriggers.stream().map(ctsyTrigger -> ctsyTrigger.getLong("compensation")).collect(Collectors.toSet());
        QFilter[] iscCompIdFilter = {new QFilter("data_comp", "in", iscCompIds)};
        DynamicObjectCollection dataCompCol = QueryServiceHelper
            .query("ctsy_data_comp", CtsyUtils.getSelectField("id", "data_comp"), iscCompIdFilter);
        Map<Long, Long> iscDataCompId2CtsyCompId = new HashMap<>(dataCompCol.size());
        for (DynamicObject dataComp : dataCompCol) {
            iscDataCompId2CtsyCompId.put(dataComp.getLong("data_comp"), dataComp.getLong("id"));
        }
        // 收集需要补偿的所有的基础资料 利用list保持补偿的更新顺序
        Map<Long, List<Long>> tenantId2CompIds = new HashMap<>(ctsyTriggers.size());
        // 每个补偿都是只属于一个租户
        Map<Long, Long> compId2Tenant = new HashMap<>(ctsyTriggers.size());
        // Builds per-tenant lists of ctsy compensation ids and the reverse map; the reverse map
        // lets each result row be credited to a tenant.
        for (DynamicObject ctsyTrigger : ctsyTriggers) {
            Long tenantId = ctsyTrigger.getLong("tenantid");
            Long iscCompId = ctsyTrigger.getLong("compensation");
            Long ctsyCompId = iscDataCompId2CtsyCompId.get(iscCompId);
            tenantId2CompIds.putIfAbsent(tenantId, new ArrayList<>(10));
            List<Long> compIds = tenantId2CompIds.get(tenantId);
            compIds.add(ctsyCompId);
            compId2Tenant.put(ctsyCompId, tenantId);
        }
        // 处理执行结果
        long timeRange = Long.parseLong(this.getModel().getValue(TIME_RANGE).toString());
        Date beginTime = new Date(System.currentTimeMillis() - timeRange * 24 * 60 * 60 * 1000L);
        Date endTime = new Date(System.currentTimeMillis());
        QFilter beginFilter = new QFilter(ENTRY_ENTITY_START_TIME, ">=", beginTime);
        QFilter endFilter = new QFilter(ENTRY_ENTITY_START_TIME, "<=", endTime);
        QFilter compIdFilter = new QFilter("data_comp", "in", compId2Tenant.keySet());
        QFilter[] compResultFilter = {compIdFilter, beginFilter, endFilter};
        // Results limited to the mapped compensations and to entries started inside the window;
        // one row comes back per matching entry.
        DynamicObjectCollection bdCompResults = QueryServiceHelper
            .query("ctsy_bd_comp_result", CtsyUtils
                .getSelectField("data_comp", ENTRY_ENTITY, ENTRY_TOTAL, ENTRY_ENTITY_SUCCESS, ENTRY_ENTITY_FAIL, ENTITY_ID), compResultFilter);
        // 利用tenantId 初始化 00
        Map<Long, Long> tenantId2Success = new HashMap<>(tenantIds.size());
        Map<Long, Long> tenantId2Fail = new HashMap<>(tenantIds.size());
        for (Long tenantId : tenantIds) {
            tenantId2Success.put(tenantId, 0L);
            tenantId2Fail.put(tenantId, 0L);
        }
        // TOP10补偿
        QFilter[] currentTenantFilter = {new QFilter("tenantid", "=", currentTenantId)};
        // 当前租户的基础资料补偿设置(前N)
        DynamicObject compSetting = BusinessDataServiceHelper.loadSingle("ctsy_comp_setting",
                CtsyUtils.getSelectField("bd_comp_settings_entity", "bd_comp_settings_entity.ctsy_domain", "bd_comp_settings_entity.top"), currentTenantFilter);
        Set<String> topEntityIds;
        Map<String, String> entityId2Name;
        Map<String, Long> entityId2total;
        Map<String, Long> entityId2success;
        Map<String, Long> entityId2fail;
        Set<String> listEntityIds;
        // Without a settings record the tip is shown, the slots are reset and the entity
        // structures stay empty, so only the tenant card totals are computed and the list filter
        // matches no entity.
        if (null == compSetting) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前租户没有设置对比定时任务。", "CtsyCompMonitorPlugin_2", "bos-base-formplugin", new Object[0]));
            cleanTop10BaseData();
            // 没有设置时仍统计租户维度的数据
            topEntityIds = Collections.emptySet();
            entityId2Name = Collections.emptyMap();
            entityId2total = Collections.emptyMap();
            entityId2success = Collections.emptyMap();
            entityId2fail = Collections.emptyMap();
            listEntityIds = Collections.emptySet();
        } else {
            DynamicObjectCollection bdCompSettingEntityCol =
                compSetting.getDynamicObjectCollection("bd_comp_settings_entity");

            // Entities for chart slots, in the rank order the rows are stored in; settings rows with
            // no domain are dropped.
            List<DynamicObject> domainObjList = bdCompSettingEntityCol.stream()
                    .filter(bdCompSettingEntity -> !"0".equals(bdCompSettingEntity.getString("top")))
                    .map(bdCompSettingEntity -> bdCompSettingEntity.getDynamicObject("ctsy_domain"))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Entity numbers whose results are shown only in the result list, not in a chart slot.
            listEntityIds = bdCompSettingEntityCol.stream()
                    .filter(bdCompSettingEntity -> "0".equals(bdCompSettingEntity.getString("top")))
                    .map(bdCompSettingEntity -> bdCompSettingEntity.getDynamicObject("ctsy_domain"))
                    .filter(Objects::nonNull)
                    .map(domain -> domain.getString("number"))
                    .collect(Collectors.toSet());
            topEntityIds = new LinkedHashSet<>(domainObjList.size());
            entityId2Name = new HashMap<>(domainObjList.size());
            // The slot label uses the domain name, falling back to the entity's display name from
            // metadata when the name is empty.
            for (DynamicObject domain : domainObjList) {
                String entityId = domain.getString("number");
                String entityName = domain.getString("name");
                if (StringUtils.isEmpty(entityName)) {
                    entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
                }
                topEntityIds.add(entityId);
                entityId2Name.put(entityId, entityName);
            }
            // Each chart entity starts at zero, so a configured entity with no results in the
            // window still draws a slot with 0 values.
            entityId2total = new HashMap<>(topEntityIds.size());
            entityId2success = new HashMap<>(topEntityIds.size());
            entityId2fail = new HashMap<>(topEntityIds.size());
            for (String entityId : topEntityIds) {
                entityId2total.put(entityId, 0L);
                entityId2success.put(entityId, 0L);
                entityId2fail.put(entityId, 0L);
            }
        }
        // 只统计TOP N的
        for (DynamicObject bdCompResult : bdCompResults) {
            Long compId = bdCompResult.getLong("data_comp");
            Long tenantId = compId2Tenant.get(compId);
            String entityId = bdCompResult.getString(ENTITY_ID);
            Long total = bdCompResult.getLong(ENTRY_TOTAL);
            Long success = bdCompResult.getLong(ENTRY_ENTITY_SUCCESS);
            Long fail = bdCompResult.getLong(ENTRY_ENTITY_FAIL);
            if (currentTenantId.equals(tenantId) && topEntityIds.contains(entityId)) {
                entityId2total.put(entityId, entityId2total.get(entityId) + total);
                entityId2success.put(entityId, entityId2success.get(entityId) + success);
                entityId2fail.put(entityId, entityId2fail.get(entityId) + fail);
            }
            // 所有的补偿结果都要同步到租户维度的数据
            tenantId2Success.put(tenantId, tenantId2Success.get(tenantId) + success);
            tenantId2Fail.put(tenantId, tenantId2Fail.get(tenantId) + fail);
        }
        // 绘制所有的租户
        drawAllTenantComp(tenants, tenantId2Success, tenantId2Fail);
        // 绘制失败流水号
        drawAllFailRecord(tenantId2CompIds.get(currentTenantId));
        // 绘制TOP N图形
        drawTop10BaseDataComp(topEntityIds, entityId2Name, entityId2total, entityId2success, entityId2fail);
        // 绘制补充记录
        BillList billList = this.getView().getControl(COMP_RESULT_LIST);
        List<QFilter> listFilters = billList.getQueryFilterParameter().getQFilters();
        listFilters.clear();
        listFilters.add(new QFilter("tenantid", "=", currentTenantId));
        listFilters.add(new QFilter(ENTITY_ID, "in", listEntityIds));
        billList.refresh();
    }

    /**
     * Counts detail rows of the given compensations whose status is "0" or "3" and shows the count
     * in the FAIL_RECORD label. A null or empty list shows 0 without querying.
     */
    private void drawAllFailRecord(List<Long> compIds) {
        long allFailNumber;
        if (CollectionUtils.isEmpty(compIds)) {
            allFailNumber = 0;
        } else {
            QFilter[] qFilters = {new QFilter("comp", "in", compIds), new QFilter("status", "in", new Object[] {"0", "3"})};
            allFailNumber = ORM.create().count(CtsyCompMonitorPlugin.class.getName(), "ctsy_bd_comp_result_det", qFilters);
        }
        String text = String
            .format(ResManager.loadKDString("待处理失败记录(%s)", "CtsyCompMonitorPlugin_3", "bos-base-formplugin", new Object[0]), allFailNumber);
        Label label = this.getControl(FAIL_RECORD);
        label.setText(text);
        // Pushes the label change to the client, since this can run outside a normal view update.
        label.getView().sendFormAction(this.getView());
    }

    /**
     * Fills slots 1, 2, 3 … in the rank order of the entity set: hidden entity id field,
     * name, success and total labels, and pie chart. Slots past the set's size are left as they
     * were, which is why callers reset them first.
     */
    private void drawTop10BaseDataComp(Set<String> entityIds, Map<String, String> entityId2Name, Map<String, Long> entityId2total,
        Map<String, Long> entityId2success, Map<String, Long> entityId2fail) {
        int i = 1;
        for (String entityId : entityIds) {
            Long total = entityId2total.get(entityId);
            Long success = entityId2success.get(entityId);
            String entityIdLabelKey = String.format("top%s_entity_id", i + "");
            this.getModel().setValue(entityIdLabelKey, entityId);
            String entityLabelKey = String.format("top%s_entity", i + "");
            Label entityLabel = this.getControl(entityLabelKey);
            String entityName = entityId2Name.get(entityId);
            entityLabel.setText(entityName);
            String successLabelKey = String.format("top%s_success", i + "");
            Label successLabel = this.getControl(successLabelKey);
            successLabel.setText(success.toString());
            String totalLabelKey = String.format("top%s_total", i + "");
            Label totalLabel = this.getControl(totalLabelKey);
            totalLabel.setText(total.toString());
            Long fail = entityId2fail.get(entityId);
            String pieChartKey = String.format(PIE_CHART_AP, i + "");
            setPicture(pieChartKey, success, fail);
            i++;
        }
    }

    /**
     * Rebuilds the tenant cards from scratch: all existing rows are removed, then one row is
     * created per tenant in the order of tenants. Success and fail come from the tenant maps,
     * keyed by the same tenant id.
     */
    private void drawAllTenantComp(DynamicObjectCollection tenants, Map<Long, Long> tenantId2Success,
        Map<Long, Long> tenantId2Fail) {
        DynamicObjectCollection tenantCol = this.getView().getModel().getEntryEntity(TENANT_CARD);
        // Indexes 0 to size-1 are collected before clearing, because the collection is empty
        // afterwards and the model still needs those indexes to delete the rows.
        int[] indexArr = new int[tenantCol.size()];
        for (int i = 0; i < tenantCol.size(); i++) {
            indexArr[i] = i;
        }
        tenantCol.clear();
        this.getView().getModel().deleteEntryRows(TENANT_CARD, indexArr);
        CardEntry cardEntry = this.getView().getControl(TENANT_CARD);
        this.getView().getModel().batchCreateNewEntryRow(TENANT_CARD, tenants.size());
        for (int i = 0; i < tenants.size(); i++) {
            DynamicObject tenant = tenants.get(i);
            Long tenantId = tenant.getLong("id");
            cardEntry.getModel().setValue(TENANT_ID, tenantId, i);
            cardEntry.getModel().setValue("tenant_name", tenant.getString("name"), i);
            cardEntry.getModel().setValue("success_send", tenantId2Success.get(tenantId), i);
            cardEntry.getModel().setValue("fail_send", tenantId2Fail.get(tenantId), i);
        }
    }

    /**
     * Resets all ten slots to the placeholder name, zero labels and an empty pie, sets the failure
     * label to 0 and reloads the list.
     */
    private void cleanTop10BaseData() {
        for (int i = 1; i <= 10; i++) {
            String picKey = String.format(PIE_CHART_AP, i);
            setPicture(picKey, 0L, 0L);
            String entityLabelKey = String.format("top%s_entity", i + "");
            Label entityLabel = this.getControl(entityLabelKey);
            entityLabel.setText(ResManager.loadKDString("基础资料", "CtsyCompMonitorPlugin_4", "bos-base-formplugin", new Object[0]));
            String successLabelKey = String.format("top%s_success", i + "");
            Label successLabel = this.getControl(successLabelKey);
            successLabel.setText("0");
            String totalLabelKey = String.format("top%s_total", i + "");
            Label totalLabel = this.getControl(totalLabelKey);
            totalLabel.setText("0");

        }
        // 重置失败记录数
        drawAllFailRecord(Collections.emptyList());

        BillList billList = this.getView().getControl(COMP_RESULT_LIST);
        // 重新加载列表数据
        billList.refresh();
    }

    /**
     * 根据成功数量/失败数量 绘制饼图
     *
     * @param key
     * @param success
     * @param fail
     */
    private void setPicture(String key, Long success, Long fail) {
        PieChart pieChart = this.getControl(key);
        // 清理旧数据
        pieChart.clearData();
        pieChart.clearGraphic();
        pieChart.refresh();
        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        pieChart.setShowTooltip(false);
        pieChart.setShowLegend(false);
        pieChart.setLegendPropValue("left", "left");
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("失败数量", "CtsyCompMonitorPlugin_5", "bos-base-formplugin",
                new Object[0]));
        ItemValue[] items = getDefaultPieData(success, fail);
        pieChart.setName(new LocaleString(fail.toString()));
        series.setData(items);
        series.setPropValue("name", ResManager.loadKDString("失败数量", "CtsyCompMonitorPlugin_5", "bos-base-formplugin", new Object[0]));
        series.setPropValue("type", "pie");
        series.setPropValue("avoidLabelOverlap", Boolean.FALSE);
        // Inner and outer radius of 70% and 80% draw the slice as a thin ring; labels and label
        // lines are hidden by the shared map with "show" false.
        series.setRadius("70%", "80%");
        series.setType(ChartType.pie);
        series.setRoseType(RoseType.radius);
        Map<String, Object> map = new HashMap<>(10);
        map.put("show", false);
        series.setPropValue("labelLine", map);
        series.setPropValue("label", map);
        pieChart.refresh();
    }

    /**
     * Returns exactly one item: a fail slice with the fail count when fail is above zero, else a
     * success slice with the success count. For success 12 and fail 0 the chart shows a single
     * success slice valued 12; for success 12 and fail 3 it shows only a fail slice valued 3.
     */
    private ItemValue[] getDefaultPieData(Long success, Long fail) {
        ItemValue[] items = new ItemValue[1];
        if (null != fail && fail > 0) {
            ItemValue failItem = new ItemValue(ResManager.loadKDString("失败", "CtsyCompMonitorPlugin_7", "bos-base-formplugin", new Object[0]),
                new BigDecimal(fail));
            items[0] = failItem;
            failItem.setColor("#FF5257");
        } else {
            ItemValue successItem = new ItemValue(ResManager.loadKDString("成功", "CtsyCompMonitorPlugin_6", "bos-base-formplugin", new Object[0]),
                new BigDecimal(success));
            items[0] = successItem;
            successItem.setColor("#40BD6E");
        }
        return items;
    }

    /**
     * Switching tenant resets all slots before redrawing, because the new tenant may configure
     * fewer chart entities than the previous one and drawTop10BaseDataComp leaves extra slots
     * untouched.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.refreshCurrentTime();
        DynamicObjectCollection tenants = getAllSubTenants();
        cleanTop10BaseData();
        initTenantTotalAndTop10(tenants);
    }

    /**
     * Double-click keeps the interface's default behaviour.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeDoubleClick(evt);
    }

    /**
     * Handles list toolbar operations on the row saved by listRowClick; if no row has been clicked
     * the operations do nothing here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        if ("view_log".equals(operate.getOperateKey())) {
            String currentClickRowId = this.getView().getPageCache().get(CURRENT_CLICK_ROW_ID);
            if (null != currentClickRowId) {
                // Reads the comprsid values of the clicked result's entries; null and "0" values
                // are dropped, and the execution detail list opens only when at least one remains.
                DynamicObjectCollection resCol = QueryServiceHelper.query("ctsy_bd_comp_result", ENTRY_ENTITY_ISC_COMPID,
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(currentClickRowId))});
                List<String> iscCompResultId = resCol.stream().map(result -> result.getString(ENTRY_ENTITY_ISC_COMPID))
                    .filter(resId -> null != resId && !"0".equals(resId)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(iscCompResultId)) {
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("isc_data_comp_exe_det");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 创建一个查询过滤器
                    parameter.getListFilterParameter().setFilter(new QFilter("data_comp_exe", "in", iscCompResultId));
                    // 打开单据的列表界面
                    this.getView().showForm(parameter);
                }
            }
        } else if ("retry".equals(operate.getOperateKey())) {
            String currentClickRowId = this.getView().getPageCache().get(CURRENT_CLICK_ROW_ID);
            if (null != currentClickRowId) {
                // For retry the non-zero comprsid values go to the service, and its
                // OperationResult is shown to the user.
                DynamicObjectCollection resCol = QueryServiceHelper.query("ctsy_bd_comp_result", ENTRY_ENTITY_ISC_COMPID,
                        new QFilter[] {new QFilter("id", "=", Long.valueOf(currentClickRowId))});
                Set<Long> iscCompResultId = resCol.stream().map(result -> result.getLong(ENTRY_ENTITY_ISC_COMPID)).filter(resId -> !resId.equals(0L))
                        .collect(Collectors.toSet());
                // 重试
                CtsyBaseDataCompService ctsyBaseDataCompService = new CtsyBaseDataCompService();
                OperationResult operationResult = ctsyBaseDataCompService.retryCompByResultIds(iscCompResultId);
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * Saves the clicked row's primary key in the page cache, only when the key is a Long, for
     * later actions on the same page.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        if (null != listSelectedRow && listSelectedRow.getPrimaryKeyValue() instanceof Long) {
            String dataId = listSelectedRow.getPrimaryKeyValue().toString();
            this.getView().getPageCache().put(CURRENT_CLICK_ROW_ID, dataId);
        }
    }


    /**
     * Collects the comprsid values of the focused tenant's results for one entity inside the
     * current window, keeping duplicates. With no focused node it queries with tenant id -1.
     */
    private List<Long> getIscCompResultByEntityId(String entityId) {
        TreeView tenantTree = this.getControl(TREE_VIEW);
        Map<String, Object> focusNodes = tenantTree.getTreeState().getFocusNode();
        long currentTenantId;
        if (CollectionUtils.isEmpty(focusNodes)) {
            currentTenantId = -1L;
        } else {
            currentTenantId = Long.parseLong(focusNodes.get("id").toString());
        }
        // 根据租户找到需要补偿的所有基础资料,当前租户下所有需要补偿的基础资料
        QFilter[] tenantFilter = {new QFilter("tenantid", "=", currentTenantId)};
        DynamicObjectCollection ctsyTriggers = QueryServiceHelper
                .query("ctsy_dist_trigger", CtsyUtils.getSelectField("tenantid", "compensation"), tenantFilter);
        Set<Long> iscCompIds = ctsyTriggers.stream().map(ctsyTrigger -> ctsyTrigger.getLong("compensation")).collect(Collectors.toSet());
        QFilter[] iscCompIdFilter = {new QFilter("data_comp", "in", iscCompIds)};
        DynamicObjectCollection dataCompCol = QueryServiceHelper
                .query("ctsy_data_comp", CtsyUtils.getSelectField("id", "data_comp"), iscCompIdFilter);
        Map<Long, Long> iscDataCompId2CtsyCompId = new HashMap<>(dataCompCol.size());
        for (DynamicObject dataComp : dataCompCol) {
            iscDataCompId2CtsyCompId.put(dataComp.getLong("data_comp"), dataComp.getLong("id"));
        }
        // 收集需要补偿的所有的基础资料 利用list保持补偿的更新顺序
        Map<Long, List<Long>> tenantId2Comps = new HashMap<>(ctsyTriggers.size());
        // 每个补偿都是只属于一个租户
        Map<Long, Long> compId2Tenant = new HashMap<>(ctsyTriggers.size());
        for (DynamicObject ctsyTrigger : ctsyTriggers) {
            Long tenantId = ctsyTrigger.getLong("tenantid");
            Long iscCompId = ctsyTrigger.getLong("compensation");
            Long ctsyCompId = iscDataCompId2CtsyCompId.get(iscCompId);
            tenantId2Comps.putIfAbsent(tenantId, new ArrayList<>(10));
            List<Long> compIds = tenantId2Comps.get(tenantId);
            compIds.add(ctsyCompId);
            compId2Tenant.put(ctsyCompId, tenantId);
        }
        QFilter compIdFilter = new QFilter("data_comp", "in", compId2Tenant.keySet());
        QFilter entityFilter = new QFilter(ENTITY_ID, "=", entityId);
        long timeRange = Long.parseLong(this.getModel().getValue(TIME_RANGE).toString());
        Date beginTime = new Date(System.currentTimeMillis() - timeRange * 24 * 60 * 60 * 1000L);
        Date endTime = new Date(System.currentTimeMillis());
        QFilter beginFilter = new QFilter(ENTRY_ENTITY_START_TIME, ">=", beginTime);
        QFilter endFilter = new QFilter(ENTRY_ENTITY_START_TIME, "<=", endTime);
        QFilter[] resultFilters = {compIdFilter, entityFilter, beginFilter, endFilter};
        DynamicObjectCollection bdCompResults = QueryServiceHelper
                .query("ctsy_bd_comp_result", CtsyUtils.getSelectField("data_comp", ENTRY_ENTITY, ENTRY_TOTAL, ENTRY_ENTITY_SUCCESS, ENTRY_ENTITY_FAIL, ENTITY_ID, ENTRY_ENTITY_ISC_COMPID), resultFilters);
        return bdCompResults.stream().map(bdCompResult -> bdCompResult.getLong(ENTRY_ENTITY_ISC_COMPID)).collect(Collectors.toList());
    }
    /**
     * Like getIscCompResultByEntityId but for any tenant id and all entities, returning distinct
     * comprsid values. Triggers whose compensation is 0, or whose id has no ctsy_data_comp row or
     * maps to 0, are skipped.
     */
    private Set<Long> getIscCompResultByTenantId(Long tenantId) {

        // 根据租户找到需要补偿的所有基础资料,当前租户下所有需要补偿的基础资料
        QFilter[] tenantFilter = {new QFilter("tenantid", "=", tenantId)};
        DynamicObjectCollection ctsyTriggers = QueryServiceHelper
                .query("ctsy_dist_trigger", CtsyUtils.getSelectField("tenantid", "compensation"), tenantFilter);
        Set<Long> iscCompIds = ctsyTriggers.stream().map(ctsyTrigger -> ctsyTrigger.getLong("compensation")).collect(Collectors.toSet());
        QFilter[] iscCompIdFilter = {new QFilter("data_comp", "in", iscCompIds)};
        DynamicObjectCollection dataCompCol = QueryServiceHelper
                .query("ctsy_data_comp", CtsyUtils.getSelectField("id", "data_comp"), iscCompIdFilter);
        Map<Long, Long> iscDataCompId2CtsyCompId = new HashMap<>(dataCompCol.size());
        for (DynamicObject dataComp : dataCompCol) {
            iscDataCompId2CtsyCompId.put(dataComp.getLong("data_comp"), dataComp.getLong("id"));
        }
        // 收集需要补偿的所有的基础资料 利用list保持补偿的更新顺序
        Map<Long, List<Long>> tenantId2Comps = new HashMap<>(ctsyTriggers.size());
        // 每个补偿都是只属于一个租户
        Map<Long, Long> compId2Tenant = new HashMap<>(ctsyTriggers.size());
        for (DynamicObject ctsyTrigger : ctsyTriggers) {
            Long tenantIdTemp = ctsyTrigger.getLong("tenantid");
            long iscCompId = ctsyTrigger.getLong("compensation");
            Long ctsyCompId = iscDataCompId2CtsyCompId.get(iscCompId);
            // The tenant's empty list is registered before the skip check, so the tenant still
            // gets an entry even when all its triggers are skipped.
            tenantId2Comps.putIfAbsent(tenantIdTemp, new ArrayList<>(10));
            if (0L == iscCompId || null == ctsyCompId || 0L == ctsyCompId) {
                continue;
            }
            List<Long> compIds = tenantId2Comps.get(tenantIdTemp);

            compIds.add(ctsyCompId);
            compId2Tenant.put(ctsyCompId, tenantIdTemp);
        }
        QFilter compIdFilter = new QFilter("data_comp", "in", compId2Tenant.keySet());
        long timeRange = Long.parseLong(this.getModel().getValue(TIME_RANGE).toString());
        Date beginTime = new Date(System.currentTimeMillis() - timeRange * 24 * 60 * 60 * 1000L);
        Date endTime = new Date(System.currentTimeMillis());
        QFilter beginFilter = new QFilter(ENTRY_ENTITY_START_TIME, ">=", beginTime);
        QFilter endFilter = new QFilter(ENTRY_ENTITY_START_TIME, "<=", endTime);
        QFilter[] resultFilters = {compIdFilter, beginFilter, endFilter};
        DynamicObjectCollection bdCompResults = QueryServiceHelper
                .query("ctsy_bd_comp_result", CtsyUtils.getSelectField("data_comp", ENTRY_ENTITY, ENTRY_TOTAL, ENTRY_ENTITY_SUCCESS, ENTRY_ENTITY_FAIL, ENTITY_ID, ENTRY_ENTITY_ISC_COMPID), resultFilters);
        return bdCompResults.stream().map(bdCompResult -> bdCompResult.getLong(ENTRY_ENTITY_ISC_COMPID)).collect(Collectors.toSet());
    }

    /**
     * Only the fail_count column is handled. It uses the row cached by listRowClick and opens the
     * detail list filtered to that result's non-zero comprsid values from entries inside the
     * window.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if (FAIL_COUNT.equals(fieldName)) {
            String currentClickRowId = this.getView().getPageCache().get(CURRENT_CLICK_ROW_ID);
            if (null != currentClickRowId) {
                long timeRange = Long.parseLong(this.getModel().getValue(TIME_RANGE).toString());
                Date beginTime = new Date(System.currentTimeMillis() - timeRange * 24 * 60 * 60 * 1000L);
                Date endTime = new Date(System.currentTimeMillis());
                QFilter beginFilter = new QFilter(ENTRY_ENTITY_START_TIME, ">=", beginTime);
                QFilter endFilter = new QFilter(ENTRY_ENTITY_START_TIME, "<=", endTime);
                DynamicObjectCollection resCol = QueryServiceHelper.query("ctsy_bd_comp_result", ENTRY_ENTITY_ISC_COMPID,
                        new QFilter[] {new QFilter("id", "=", Long.valueOf(currentClickRowId)), beginFilter, endFilter});
                Set<Long> iscCompResultId = resCol.stream().map(result -> result.getLong(ENTRY_ENTITY_ISC_COMPID))
                        .filter(resId -> 0L != resId).collect(Collectors.toSet());
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("ctsy_bd_comp_result_det");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 创建一个查询过滤器
                parameter.getListFilterParameter().setFilter(new QFilter(ISC_RES_ID, "in", iscCompResultId));
                // 打开单据的列表界面
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Reloads all figures after the settings form closes, since the chart and list entities may
     * have changed; the slots are reset first, as the settings may now name fewer chart entities.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("setting_close_callback".equals(event.getActionId())) {
            this.refreshCurrentTime();
            DynamicObjectCollection tenants = getAllSubTenants();
            cleanTop10BaseData();
            initTenantTotalAndTop10(tenants);
        }
    }

    /**
     * Rewrites the list filters for the focused tenant. Count columns are computed, so any user
     * filter on them is taken out and replaced by an id filter built from entry sums. With no
     * focus or no settings record a tenantid = -1 filter is added instead.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        TreeView tenantTree = this.getControl(TREE_VIEW);
        Map<String, Object> focusNodes = tenantTree.getTreeState().getFocusNode();
        if (CollectionUtils.isEmpty(focusNodes)) {
            e.getQFilters().add(new QFilter("tenantid", "=", -1));
            return;
        }
        Long currentTenantId = Long.valueOf(focusNodes.get("id").toString());
        QFilter tenantFilter = new QFilter("tenantid", "=", currentTenantId);
        // 当前租户的基础资料补偿设置(前N)
        DynamicObject compSetting = BusinessDataServiceHelper.loadSingle("ctsy_comp_setting",
            CtsyUtils.getSelectField("bd_comp_settings_entity", "bd_comp_settings_entity.ctsy_domain", "bd_comp_settings_entity.top"),
            new QFilter[] {tenantFilter});
        if (null == compSetting) {
            e.getQFilters().add(new QFilter("tenantid", "=", -1));
            return;
        }
        List<QFilter> qFilters = e.getQFilters();
        // If a tenantid = -1 filter is already present the method stops and leaves the filters as
        // they are.
        List<QFilter> nullFilters = qFilters.stream()
            .filter(filter -> "tenantid".equals(filter.getProperty()) && -1 == Long.parseLong(filter.getValue().toString()))
            .collect(Collectors.toList());
        if (!nullFilters.isEmpty()) {
            return;
        }
        // Each count filter is kept before removal because getIDFilter needs its operator and
        // value.
        QFilter failCountFilter =
            qFilters.stream().filter(filter -> FAIL_COUNT.equals(filter.getProperty())).findFirst().orElseGet(() -> null);
        QFilter successCountFilter =
            qFilters.stream().filter(filter -> SUCCESS_COUNT.equals(filter.getProperty())).findFirst().orElseGet(() -> null);
        QFilter countFilter = qFilters.stream().filter(filter -> COUNT.equals(filter.getProperty())).findFirst().orElseGet(() -> null);
        qFilters.removeIf(f -> null != f && FAIL_COUNT.equals(f.getProperty()));
        qFilters.removeIf(f -> null != f && SUCCESS_COUNT.equals(f.getProperty()));
        qFilters.removeIf(f -> null != f && COUNT.equals(f.getProperty()));
        DynamicObjectCollection bdCompSettingEntityCol = compSetting.getDynamicObjectCollection("bd_comp_settings_entity");
        Set<String> listEntityIds = bdCompSettingEntityCol.stream()
                .filter(bdCompSettingEntity -> "0".equals(bdCompSettingEntity.getString("top")))
                .map(bdCompSettingEntity -> bdCompSettingEntity.getDynamicObject("ctsy_domain"))
                .filter(Objects::nonNull)
                .map(domain -> domain.getString("number"))
                .collect(Collectors.toSet());
        // The tenant and list-only entity filters match the ones set by initTenantTotalAndTop10,
        // so the list shows the same rows either way.
        qFilters.add(new QFilter("tenantid", "=", currentTenantId));
        qFilters.add(new QFilter(ENTITY_ID, "in", listEntityIds));
        if (null == failCountFilter && null == successCountFilter && null == countFilter) {
            return;
        }
        QFilter idFilter = getIDFilter(tenantFilter, failCountFilter, successCountFilter, countFilter);
        qFilters.add(idFilter);
    }

    /**
     * Turns the count filters into an "id in" filter. Entry sums are built per result header in
     * the window, each present filter gives its own matching id set, and the first present filter
     * forms the base QFilter. The others are ANDed onto it, the flags keeping the base filter from
     * being ANDed a second time. E.g. fail_count > 2 with a result whose entries have fail 1 and 3
     * gives a sum of 4, so that id is kept.
     */
    private QFilter getIDFilter(QFilter tenantFilter, QFilter failCountFilter, QFilter successCountFilter, QFilter countFilter) {
        long timeRange = Long.parseLong(this.getModel().getValue(TIME_RANGE).toString());
        Date beginTime = new Date(System.currentTimeMillis() - timeRange * 24 * 60 * 60 * 1000L);
        Date endTime = new Date(System.currentTimeMillis());
        QFilter beginFilter = new QFilter(ENTRY_ENTITY_START_TIME, ">=", beginTime);
        QFilter endFilter = new QFilter(ENTRY_ENTITY_START_TIME, "<=", endTime);
        // 所有的执行结果
        DynamicObjectCollection dataIdCol = QueryServiceHelper.query("ctsy_bd_comp_result", "id",
            new QFilter[] {tenantFilter, beginFilter, endFilter});
        List<Long> dataIds = dataIdCol.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        String selectProps = CtsyUtils.getSelectField("id", ENTRY_TOTAL, ENTRY_ENTITY_SUCCESS, ENTRY_ENTITY_FAIL);
        DynamicObjectCollection entryCol = QueryServiceHelper.query("ctsy_bd_comp_result", selectProps,
            new QFilter[] {new QFilter("id", "in", dataIds), beginFilter, endFilter});
        Map<Long, Long> id2total = new HashMap<>(entryCol.size());
        Map<Long, Long> id2success = new HashMap<>(entryCol.size());
        Map<Long, Long> id2fail = new HashMap<>(entryCol.size());
        // 按单据汇总分录数量
        for (DynamicObject entry : entryCol) {
            Long dataId = entry.getLong("id");
            long totalCol = Long.parseLong(entry.get(ENTRY_TOTAL).toString());
            long successCol = Long.parseLong(entry.get(ENTRY_ENTITY_SUCCESS).toString());
            long failCol = Long.parseLong(entry.get(ENTRY_ENTITY_FAIL).toString());
            id2total.putIfAbsent(dataId, 0L);
            id2success.putIfAbsent(dataId, 0L);
            id2fail.putIfAbsent(dataId, 0L);
            id2total.put(dataId, id2total.get(dataId) + totalCol);
            id2success.put(dataId, id2success.get(dataId) + successCol);
            id2fail.put(dataId, id2fail.get(dataId) + failCol);
        }
        // 每个筛选器绑定的dataId
        Set<Long> failCountDataIds = getDataIdSet(failCountFilter, dataIds, id2fail);
        Set<Long> successDataIds = getDataIdSet(successCountFilter, dataIds, id2success);
        Set<Long> totalDataIds = getDataIdSet(countFilter, dataIds, id2total);
        QFilter qFilter;
        boolean hasFailCountFilter = false;
        boolean hasSuccessCountFilter = false;
        boolean hasCountFilter = false;
        if (null != failCountFilter) {
            hasFailCountFilter = true;
            qFilter = new QFilter("id", "in", failCountDataIds);
        } else if (null != successCountFilter) {
            hasSuccessCountFilter = true;
            qFilter = new QFilter("id", "in", successDataIds);
        } else if (null != countFilter) {
            hasCountFilter = true;
            qFilter = new QFilter("id", "in", totalDataIds);
        } else {
            qFilter = new QFilter("id", "in", dataIds);
        }
        if (null != failCountFilter && !hasFailCountFilter) {
            qFilter.and(new QFilter("id", "in", failCountDataIds));
        }
        if (null != successCountFilter && !hasSuccessCountFilter) {
            qFilter.and(new QFilter("id", "in", successDataIds));
        }
        if (null != countFilter && !hasCountFilter) {
            qFilter.and(new QFilter("id", "in", totalDataIds));
        }
        // Runs the combined filter, and an empty result becomes {-1} so the final "in" filter
        // always has at least one value.
        DynamicObjectCollection resultCol = QueryServiceHelper.query("ctsy_bd_comp_result", "id",
            new QFilter[] {qFilter});
        Set<Long> idSet = resultCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(idSet)) {
            idSet.add(-1L);
        }
        return new QFilter("id", "in", idSet);
    }

    /**
     * Returns the ids whose summed value satisfies the filter's operator and value. Ids without a
     * sum never match, and when nothing matches, the filter is null or its value is not an Integer
     * or Long, the set is {-1}.
     */
    private Set<Long> getDataIdSet(QFilter countFilter, List<Long> dataIds, Map<Long, Long> id2total) {
        Set<Long> totalDataIds = new HashSet<>(dataIds.size());
        Long filterValue = getFilterValue(countFilter);
        if (null != countFilter && null != filterValue) {
            for (Long tempId : dataIds) {
                Long tempTotal = id2total.get(tempId);
                boolean isPresent = null != tempTotal && match(filterValue, countFilter.getCP(), tempTotal);
                if (isPresent) {
                    totalDataIds.add(tempId);
                }
            }
        }
        if (CollectionUtils.isEmpty(totalDataIds)) {
            totalDataIds.add(-1L);
        }
        return totalDataIds;
    }

    /**
     * Applies a comparison operator with the row sum on the left, e.g. ">" with filter value 2 and
     * sum 4 gives true. "<>" and "!=" are treated alike, and any other operator matches nothing.
     */
    private boolean match(long filterValue, String cp, long tempTotal) {
        switch (cp) {
            case "=":
                return tempTotal == filterValue;
            case "<>":
            case "!=":
                return tempTotal != filterValue;
            case "<=":
                return tempTotal <= filterValue;
            case ">=":
                return tempTotal >= filterValue;
            case "<":
                return tempTotal < filterValue;
            case ">":
                return tempTotal > filterValue;
            default:
                return false;
        }
    }

    /**
     * Only Integer or Long filter values give a number; any other value type gives null, which
     * getDataIdSet treats as no match.
     */
    private Long getFilterValue(QFilter countFilter) {
        if (null == countFilter) {
            return null;
        }
        Long filterValue;
        if (countFilter.getValue() instanceof Integer || countFilter.getValue() instanceof Long) {
            filterValue = Long.valueOf(countFilter.getValue().toString());
        } else {
            filterValue = null;
        }
        return filterValue;
    }

    /**
     * Data provider for the result list that fills the computed count, success_count and
     * fail_count fields of each page and applies sorting on them, since the database cannot order
     * by these fields.
     */
    static class CtsyMonitorListDataProvider extends ListDataProvider {
        private final long timeRange;

        public CtsyMonitorListDataProvider(long timeRange) {
            this.timeRange = timeRange;
        }

        /**
         * Loads the page normally, then sums entry total, success and fail per header id over
         * entries started inside the window fixed when the provider was created. Rows with no
         * entries in that window get null in the three fields.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataCol = super.getData(start, limit);
            Date beginTime = new Date(System.currentTimeMillis() - timeRange * 24 * 60 * 60 * 1000L);
            Date endTime = new Date(System.currentTimeMillis());
            QFilter beginFilter = new QFilter(ENTRY_ENTITY_START_TIME, ">=", beginTime);
            QFilter endFilter = new QFilter(ENTRY_ENTITY_START_TIME, "<=", endTime);
            List<Long> dataIds = dataCol.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            String selectProps = CtsyUtils.getSelectField("id", ENTRY_TOTAL, ENTRY_ENTITY_SUCCESS, ENTRY_ENTITY_FAIL);
            DynamicObjectCollection entryCol = QueryServiceHelper.query("ctsy_bd_comp_result", selectProps,
                new QFilter[] {new QFilter("id", "in", dataIds), beginFilter, endFilter});
            Map<Long, Long> id2total = new HashMap<>(entryCol.size());
            Map<Long, Long> id2success = new HashMap<>(entryCol.size());
            Map<Long, Long> id2fail = new HashMap<>(entryCol.size());
            // 按单据汇总分录数量
            for (DynamicObject entry : entryCol) {
                Long dataId = entry.getLong("id");
                long totalCol = Long.parseLong(entry.get(ENTRY_TOTAL).toString());
                long successCol = Long.parseLong(entry.get(ENTRY_ENTITY_SUCCESS).toString());
                long failCol = Long.parseLong(entry.get(ENTRY_ENTITY_FAIL).toString());
                id2total.putIfAbsent(dataId, 0L);
                id2success.putIfAbsent(dataId, 0L);
                id2fail.putIfAbsent(dataId, 0L);
                id2total.put(dataId, id2total.get(dataId) + totalCol);
                id2success.put(dataId, id2success.get(dataId) + successCol);
                id2fail.put(dataId, id2fail.get(dataId) + failCol);
            }
            for (DynamicObject data : dataCol) {
                data.set(COUNT, id2total.get(data.getLong("id")));
                data.set(SUCCESS_COUNT, id2success.get(data.getLong("id")));
                data.set(FAIL_COUNT, id2fail.get(data.getLong("id")));
            }
            // 排序
            DynamicObjectCollection sortedCol = new DynamicObjectCollection();
            // Sort clauses are split on commas and compared as whole strings such as "count desc";
            // clauses on other columns fall through and keep the database order. The last clause
            // sorts first, so each earlier clause takes precedence over the later ones.
            String allSort = this.getQueryBuilder().getOrderBys();
            String[] sortArr = allSort.split(",");
            for (int i = sortArr.length - 1; i >= 0; i--) {
                String sort = sortArr[i];
                if (StringUtils.isEmpty(sort)) {
                    continue;
                }
                switch (sort) {
                    case "count asc":
                        columnSortAsc(dataCol, sortedCol, COUNT);
                        break;
                    case "count desc":
                        columnSortDesc(dataCol, sortedCol, COUNT);
                        break;
                    case "success_count asc":
                        columnSortAsc(dataCol, sortedCol, SUCCESS_COUNT);
                        break;
                    case "success_count desc":
                        columnSortDesc(dataCol, sortedCol, SUCCESS_COUNT);
                        break;
                    case "fail_count asc":
                        columnSortAsc(dataCol, sortedCol, FAIL_COUNT);
                        break;
                    case "fail_count desc":
                        columnSortDesc(dataCol, sortedCol, FAIL_COUNT);
                        break;
                    default:
                }
            }
            // When no clause names a computed column the page is returned in database order.
            return sortedCol.isEmpty() ? dataCol : sortedCol;
        }

        /**
         * Orders the rows (those of sortedCol once a clause has sorted them) by the column's value
         * parsed as a long, an empty value counting as 0, largest first, and puts them in sortedCol.
         */
        private static void columnSortDesc(DynamicObjectCollection dataCol, DynamicObjectCollection sortedCol, String columnKey) {
            List<DynamicObject> rows = new ArrayList<>(sortedCol.isEmpty() ? dataCol : sortedCol);
            sortedCol.clear();
            rows.stream().sorted((o1, o2) -> (int)(Long.parseLong(Objects.toString(o2.get(columnKey), "0")) - Long.parseLong(Objects.toString(o1.get(columnKey), "0"))))
                .forEach(sortedCol::add);
        }

        /**
         * Same as columnSortDesc but smallest first.
         */
        private static void columnSortAsc(DynamicObjectCollection dataCol, DynamicObjectCollection sortedCol, String columnKey) {
            List<DynamicObject> rows = new ArrayList<>(sortedCol.isEmpty() ? dataCol : sortedCol);
            sortedCol.clear();
            rows.stream().sorted((o1, o2) -> (int)(Long.parseLong(Objects.toString(o1.get(columnKey), "0")) - Long.parseLong(Objects.toString(o2.get(columnKey), "0"))))
                .forEach(sortedCol::add);
        }
    }
}
