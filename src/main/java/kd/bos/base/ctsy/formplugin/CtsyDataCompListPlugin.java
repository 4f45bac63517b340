/*
 * List plugin for data comparison schemes that adds two operations. "exec_comp" checks the single
 * selected scheme and its linked integration scheme are enabled, then opens a modal range form.
 * Its close callback formats the returned dates and submits the run to the integration service
 * "IscDataCompService". If the reply leads to exactly one job instance, the job executor form
 * opens. Otherwise only a success tip shows. "comp_result" opens the execution-record list
 * filtered by the linked integration scheme, first reusing an already open main tab with the same
 * filter when one is found.
 */
package kd.bos.base.ctsy.formplugin;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 数据对比方案列表插件
 */
public class CtsyDataCompListPlugin extends AbstractTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(CtsyDataCompListPlugin.class);

    // 系统类型
    private static final String SYS_TYPE = "bos-base-formplugin";
    // 执行明细实体标识
    private static final String ENTITY_ISC_COMP_EXE = "isc_data_comp_exe";
    // 主Tab
    private static final String APP_MIAN_TAB = "appmiantab";
    // 主页面子Tab控件
    private static final String CTRL_SUBMAINTAB = "_submaintab_";
    /**
     * Form id used to host the execution-record list in showCompResult.
     */
    private static final String BOS_LIST = "bos_list";
    // 执行比对
    private static final String OP_EXE_COMP = "exec_comp";
    // 查看结果
    private static final String OP_COMP_RESULT = "comp_result";
    // 集成比对方案属性
    private static final String PROP_ISC_COMP = "data_comp";

    @Override
    public void initialize() {
        super.initialize();
        // The standard new, edit and delete buttons are hidden on every load of this list.
        List<String> hidden = Arrays.asList("btnnew", "btnedit", "btndel");
        getView().setVisible(Boolean.FALSE, hidden.toArray(new String[3]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Both custom operations act only after the platform reports the operation itself
        // succeeded.
        if (null == operationResult || !operationResult.isSuccess()) {
            return;
        }
        String opKey = args.getOperateKey();
        if (OP_EXE_COMP.equals(opKey)) {
            BillList billList = getControl("billlistap");
            Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
            // Execution needs exactly one selected row. Zero or several rows stop here with a tip.
            if (pks.length != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一个对比方案执行对比。",
                                "CtsyDataCompListPlugin_4", SYS_TYPE, new Object[0]));
                return;
            }
            // 对比方案与集成对比方案都需存在且已启用
            QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", pks[0])
            };
            // One query reads the scheme's own enable flag and the linked integration scheme's
            // flag through the "data_comp" reference. The order of the checks decides which tip
            // the user sees.
            DynamicObject comp = QueryServiceHelper.queryOne("ctsy_data_comp",
                    "enable, data_comp.enable", filters);
            if (null == comp) {
                getView().showTipNotification(
                        ResManager.loadKDString("对比方案已经不存在。",
                                "CtsyDataCompListPlugin_11", SYS_TYPE, new Object[0]));
                return;
            }
            if (!comp.getBoolean("enable")) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先启用对比方案。",
                                "CtsyDataCompListPlugin_5", SYS_TYPE, new Object[0]));
                return;
            }
            if (!comp.getBoolean("data_comp.enable")) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先启用集成的对比方案。",
                                "CtsyDataCompListPlugin_10", SYS_TYPE, new Object[0]));
                return;
            }
            // 先设置执行时间范围，默认最近一天
            FormShowParameter param = new FormShowParameter();
            // Opened modally with a close callback keyed by OP_EXE_COMP. The comparison itself
            // starts only in closedCallBack, once the range is known.
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("ctsy_comp_exeset");
            param.setCloseCallBack(new CloseCallBack(this, OP_EXE_COMP));
            getView().showForm(param);
        } else if (OP_COMP_RESULT.equals(opKey)) {
            // Passes the operation result, because showCompResult takes the scheme id from its
            // success ids rather than the grid selection.
            showCompResult(operationResult);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (Objects.equals(actionId, OP_EXE_COMP)) {
            Object returnData = event.getReturnData();
            // Anything other than a Map, such as null when the form is closed without returning
            // data, is ignored.
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> dateRange = (Map<String, Object>) returnData;
            // A missing flag becomes the text "null", which parses as false. Only a flag whose
            // text is "true", in any case, continues.
            if (!Boolean.parseBoolean(Objects.toString(dateRange.get("execute")))) {
                return;
            }
            Object start = dateRange.get("start");
            if (null == start) {
                getView().showErrorNotification(
                        ResManager.loadKDString("获取对比日期范围的开始时间失败。",
                                "CtsyDataCompListPlugin_2", SYS_TYPE, new Object[0]));
                return;
            }
            Object end = dateRange.get("end");
            if (null == end) {
                getView().showErrorNotification(
                        ResManager.loadKDString("获取对比日期范围的结束时间失败。",
                                "CtsyDataCompListPlugin_3", SYS_TYPE, new Object[0]));
                return;
            }
            // The values are cast to Date, so the range form must return Date objects under
            // "start" and "end".
            executeComp((Date) start, (Date) end);
        }
    }

    /**
     * Renders the instant in the system default zone with the pattern yyyy-MM-dd HH:mm:ss, the
     * text form sent as startTime and endTime.
     */
    private String getFormatDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private void executeComp(Date start, Date end) {
        BillList billList = getControl("billlistap");
        // The selection is read again because the modal round trip carries only dates, not the
        // scheme id. It may have changed meanwhile, so the single-row rule is checked again.
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        if (pks.length != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一个对比方案执行对比。",
                            "CtsyDataCompListPlugin_4", SYS_TYPE, new Object[0]));
            return;
        }
        // The integration scheme is identified to the service by its number, read through the
        // data_comp reference.
        String compNum = PROP_ISC_COMP + ".number";
        QFilter[] filters = new QFilter[]{
            new QFilter("id", "=", pks[0])
        };
        DynamicObject comp = QueryServiceHelper.queryOne("ctsy_data_comp",
                compNum, filters);
        if (null != comp && null != comp.getString(compNum)) {
            Map<String, Object> rangeParams = new HashMap<>(2);
            rangeParams.put("startTime", getFormatDate(start));
            rangeParams.put("endTime", getFormatDate(end));
            // Argument order for the remote "start" method: integration scheme number first, then
            // the map holding startTime and endTime.
            Object[] params = {comp.getString(compNum), rangeParams};
            try {
                // Any exception from the remote call or the cast of its reply is logged and shown
                // as one generic failure message.
                Map<String, Object> apiRes = (Map<String, Object>) DispatchServiceHelper
                        .invokeBizService("isc", "iscb",
                        "IscDataCompService", "start", params);
                if (null == apiRes) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("提交任务失败，请联系管理员。",
                                    "CtsyDataCompListPlugin_9", SYS_TYPE, new Object[0]));
                } else {
                    exeCompTis(apiRes, rangeParams);
                }
            } catch (Exception e) {
                LOGGER.error("执行对比失败...", e);
                getView().showErrorNotification(
                        ResManager.loadKDString("执行对比失败，请联系管理员。",
                                "CtsyDataCompListPlugin_6", SYS_TYPE, new Object[0]));
            }
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("集成对比方案不存在。",
                            "CtsyDataCompListPlugin_1", SYS_TYPE, new Object[0]));
        }
    }

    /**
     * Reads the service reply in steps. A missing "success" key, or one not parsed as true, ends
     * with an error that uses "msg" when present. On success, the reply's "executionNumber" leads
     * to an execution record and then to a job instance. If any step does not give exactly one
     * match, only the success tip is shown.
     */
    private void exeCompTis(Map<String, Object> data, Map<String, Object> rangeParams) {
        Object success = data.get("success");
        String failMsg = ResManager.loadKDString("执行对比失败，请联系管理员。",
                "CtsyDataCompListPlugin_6", SYS_TYPE, new Object[0]);
        if (null == success) {
            getView().showErrorNotification(failMsg);
            return;
        }
        // The flag is compared by its text, so both Boolean true and the string "true" count as
        // success.
        boolean isSuccess = Boolean.parseBoolean(Objects.toString(success));
        if (!isSuccess) {
            getView().showErrorNotification(
                    null == data.get("msg") ? failMsg : data.get("msg").toString());
            return;
        }
        String successMsg = ResManager.loadKDString("提交任务成功，稍后请通过对比结果查看对比详情。",
                "CtsyDataCompListPlugin_7", SYS_TYPE, new Object[0]);
        Object executionNumber = data.get("executionNumber");
        if (null == executionNumber) {
            getView().showSuccessNotification(successMsg);
            return;
        }
        // 根据执行明细id获取作业明细id,通过业务参数与类型关联起来
        List<Object> compExePks = QueryServiceHelper.queryPrimaryKeys(getClass().getName(),
                ENTITY_ISC_COMP_EXE,
                new QFilter[]{new QFilter("number", "=", executionNumber)}, "", -1);
        if (compExePks.size() != 1) {
            getView().showSuccessNotification(successMsg);
            return;
        }
        // Job instances are linked through their "param" field holding the execution record's
        // primary key as a string, and through type2 set to DATA_COMP.
        DynamicObjectCollection collection = QueryServiceHelper.query("isc_job_inst",
                "id, title",
                new QFilter[]{
                    new QFilter("param", "=", String.valueOf(compExePks.get(0))),
                    new QFilter("type2", "=", "DATA_COMP")
                }, "");
        if (collection.size() != 1) {
            getView().showSuccessNotification(successMsg);
            return;
        }
        DynamicObject inst = collection.get(0);
        showJobInst(rangeParams, inst);
    }

    /**
     * The executor form receives jobId plus the startTime and endTime strings as custom
     * parameters. Its caption is the job title, or a default caption when the title is null.
     */
    private void showJobInst(Map<String, Object> rangeParams, DynamicObject inst) {
        Map<String, Object> paramsMap = new HashMap<>(3);
        paramsMap.put("jobId", inst.get("id"));
        paramsMap.putAll(rangeParams);
        FormShowParameter ps = new FormShowParameter();
        ps.setFormId("isc_job_executor");
        ps.setCustomParams(paramsMap);
        String title = inst.getString("title");
        ps.setCaption(null == title ? ResManager.loadKDString("数据对比",
                "CtsyDataCompListPlugin_8", SYS_TYPE, new Object[0]) : title);
        ps.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(ps);
    }

    private void showCompResult(OperationResult operationResult) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Result viewing also needs exactly one successful primary key.
        if (successPkIds.size() != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一个对比方案进行查询。",
                            "CtsyDataCompListPlugin_0", SYS_TYPE, new Object[0]));
            return;
        }
        DynamicObject comp = QueryServiceHelper.queryOne("ctsy_data_comp",
                PROP_ISC_COMP + ".id",
                new QFilter[]{
                    new QFilter("id", "=", successPkIds.get(0))
                });
        // The same single filter list is used both to look for an existing tab and to build a new
        // list, so the two stay comparable in existTabPage.
        List<QFilter> filters = Collections.singletonList(new QFilter("data_comp", "=",
                comp.get("data_comp.id")));
        // 打开现有tab
        if (openTabIfExist(filters)) {
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(ENTITY_ISC_COMP_EXE);
        param.setFormId(BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        // Opened as a new main-page tab, which is what openTabIfExist later searches for.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    /**
     * Looks for an open tab only when a main view exists and differs from this view. The app view
     * is fetched from the session by app id plus main page id, without plugins, and its
     * "_submaintab_" control must be a Tab.
     */
    private boolean openTabIfExist(List<QFilter> filters) {
        // 当前页面不是主页面时，才查找已打开的tab
        IFormView mainView = getView().getMainView();
        if (mainView == null || mainView.getPageId().equals(getView().getPageId())) {
            return false;
        }
        IFormView appView = SessionManager.getCurrent().getViewNoPlugin(getView().getFormShowParameter().getAppId() + mainView.getPageId());
        if (appView == null) {
            return false;
        }
        Control control = appView.getControl(CTRL_SUBMAINTAB);
        return control instanceof Tab && existTabPage(getView(), appView, (Tab) control, filters);
    }

    /**
     * Walks the tabs, skipping the main app tab and pages without a view. It keeps only list pages
     * for the execution-record entity that have a filter parameter with as many filters as
     * requested. For those, the filters are compared position by position on property, comparison
     * operator and value.
     */
    private static boolean existTabPage(IFormView view, IFormView appView, Tab control, List<QFilter> filters) {
        for (Control tabPage : control.getItems()) {
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            if (null != lv && !APP_MIAN_TAB.equals(tabPageKey)) {
                FormShowParameter formShowParameter = lv.getFormShowParameter();
                if (!(formShowParameter instanceof ListShowParameter)) {
                    continue;
                }
                ListShowParameter parameter = (ListShowParameter) formShowParameter;
                String formId = parameter.getBillFormId();
                if (!ENTITY_ISC_COMP_EXE.equals(formId)) {
                    continue;
                }
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (listFilterParameter == null) {
                    continue;
                }
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                if (filters.size() != qFilters.size()) {
                    continue;
                }
                // 判断过滤条件是不是一致
                for (int i = 0; i < qFilters.size(); i++) {
                    QFilter qFilter = qFilters.get(i);
                    QFilter filter = filters.get(i);
                    // 属性
                    boolean sameProperty = qFilter.getProperty().equals(filter.getProperty());
                    boolean sameCp = qFilter.getCP().equals(filter.getCP());
                    if (sameProperty && sameCp && eq(qFilter.getValue(), filter.getValue())) {
                        // 激活已打开的Tab
                        control.activeTab(tabPageKey);
                        view.sendFormAction(appView);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists are compared element by element over src's length, by position. Long, String and
     * Integer values are equal only when both sides have the same type and equals holds, so Long 5
     * against Integer 5 gives false. Every other type pair gives false.
     */
    private static boolean eq(Object src, Object tar) {
        if (src instanceof List && tar instanceof List) {
            List srcList = (List) src;
            List tarList = (List) tar;
            for (int i = 0; i < srcList.size(); i++) {
                if (tarList.isEmpty() || !srcList.get(i).equals(tarList.get(i))) {
                    return false;
                }
            }
            return true;
        } else if (src instanceof Long && tar instanceof Long) {
            return src.equals(tar);
        } else if (src instanceof String && tar instanceof String) {
            return src.equals(tar);
        } else if (src instanceof Integer && tar instanceof Integer) {
            return src.equals(tar);
        }
        return false;
    }
}
