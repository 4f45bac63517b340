/*
 * Stores a tenant's data-comparison monitoring settings and keeps a matching scheduled job in step
 * with them. When the form binds, beforeBindData loads the tenant's saved record and splits its
 * rows into the comparison list and the ranked key-object list. On the save operation,
 * beforeDoOperation validates the fields and builds the setting record. It then goes through
 * getSchemaId, which creates or updates the schedule first, and enableOrDisableSchedule, which
 * switches the schedule on or off. Only after both succeed is the setting record saved. The two F7
 * pickers are linked: records already chosen as key objects are filtered out of the comparison
 * picker, and the key-object picker gets a plugin that caps the selection.
 */
package kd.bos.base.ctsy.formplugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 租户数据比对监控设置
 *
 */
public class CtsyCompMonitorSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log LOGGER = LogFactory.getLog(CtsyCompMonitorSettingPlugin.class);

    private final static String COMP_BASE_DATA = "comp_base_data";
    private final static String TOP10_BASE_DATA = "top10basedata";
    private final static String CTSY_COMP_SETTING = "ctsy_comp_setting";
    private final static String IS_HAS_RIGHT = "ishasright";
    /**
     * Value passed under the ishasright option on every save, enable and disable run from this
     * plugin.
     */
    private final static String IS_HAS_RIGHT_TRUE = "true";
    /**
     * Number of the schedule job that getSchemaId looks up and attaches to the schedule; the save
     * is cancelled if no job has this number.
     */
    private final static String SCHEDULE_JOB_NUMBER = "bos_CTSY_BASE_DATA_COMP_JOB_SKDJ_S";
    private final static String SCH_SCHEDULE = "sch_schedule";
    private final static String TOP = "top";
    private final static String CTSY_DOMAIN = "ctsy_domain";
    /**
     * Field on each row of a multi-basedata value that holds the referenced record.
     */
    private final static String FBASEDATAID = "fbasedataid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both pickers route through beforeF7Select, which tells them apart by property name.
        MulBasedataEdit compBaseData = getView().getControl(COMP_BASE_DATA);
        compBaseData.addBeforeF7SelectListener(this);

        MulBasedataEdit top10baseData = getView().getControl(TOP10_BASE_DATA);
        top10baseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Excluding the current key-object ids means a record cannot be picked as both a
        // comparison object and a key object.
        if (COMP_BASE_DATA.equals(evt.getProperty().getName())) {
            List<Long> exceptionalIds = getExceptionalIds();
            if (CollectionUtils.isNotEmpty(exceptionalIds)) {
                evt.getCustomQFilters().add(new QFilter("id", "not in", exceptionalIds));
                getView().updateView(COMP_BASE_DATA);
            }
        } else if (TOP10_BASE_DATA.equals(evt.getProperty().getName())) {
            // The added list plugin rejects confirming more than 10 selected rows.
            evt.getFormShowParameter().addCustPlugin("kd.bos.base.ctsy.formplugin.CtsyCompMonitorSettingTopBaseDataPlugin");
        }
    }

    /**
     * Maps each key-object row to the id of its referenced record. With no key objects it returns
     * an empty list, so beforeF7Select adds no filter.
     */
    private List<Long> getExceptionalIds() {
        DynamicObjectCollection top10baseData = (DynamicObjectCollection) getModel().getValue(TOP10_BASE_DATA);
        return top10baseData.stream()
            .map(obj -> obj.getDynamicObject(FBASEDATAID))
            .map(dynamicObject -> dynamicObject.getLong("id"))
            .collect(Collectors.toList());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the save operation is handled; every other operation passes through untouched.
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            boolean pass = validateParam(args);
            if (!pass) {
                return;
            }

            // 获取当前租户id
            Long tenantId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("tenantid"));
            // 重点监控对象（前10条）
            DynamicObjectCollection top10baseDataCol = (DynamicObjectCollection) getModel().getValue(TOP10_BASE_DATA);
            // 基础对比对象
            DynamicObjectCollection baseDataCol = (DynamicObjectCollection) getModel().getValue(COMP_BASE_DATA);
            // 监控频率
            Integer frequency = Integer.valueOf(getModel().getValue("frequency").toString());
            // 执行时间
            int executeTime = Integer.parseInt(getModel().getValue("execute_time").toString());

            // A frequency of -1 means the schedule should be off; any other value, for example 3,
            // means it should run.
            boolean enableConfig = -1 != Integer.parseInt(getModel().getValue("frequency").toString());

            // Returns the tenant's existing record, or a new one, so one tenant keeps a single
            // setting record.
            DynamicObject dataCompSetting = getDataCompSetting(tenantId);
            dataCompSetting.set("tenantid", tenantId);
            dataCompSetting.set("frequency", frequency);
            dataCompSetting.set("execute_time", executeTime);

            Date now = new Date(System.currentTimeMillis());
            // Creation time and creator are written only on first save; later saves update only
            // the modify fields.
            if (null == dataCompSetting.get("createtime")) {
                dataCompSetting.set("createtime", now);
            }
            dataCompSetting.set("modifytime", now);

            long currentUserId = RequestContext.get().getCurrUserId();
            if (null == dataCompSetting.get("creator")) {
                dataCompSetting.set("creator", currentUserId);
            }
            dataCompSetting.set("modifier", currentUserId);

            // The schedule is saved before the setting record so that its id can be stored in
            // schemaid. A null result means getSchemaId already reported the problem, and the
            // setting is not saved.
            String schemaId = getSchemaId(dataCompSetting, args);
            if (StringUtils.isEmpty(schemaId)) {
                return;
            }

            dataCompSetting.set("schemaid", schemaId);
            // Detail rows are rebuilt from scratch on each save. Comparison objects get top 0, and
            // key objects get ranks 1, 2, 3… in selection order. setDataCompSettingToPage relies
            // on top 0 to split them back apart.
            DynamicObjectCollection dataCol = dataCompSetting.getDynamicObjectCollection("bd_comp_settings_entity");
            dataCol.clear();
            for (DynamicObject baseData : baseDataCol) {
                DynamicObject data = dataCol.addNew();
                // 基础资料
                data.set(CTSY_DOMAIN, baseData.get(FBASEDATAID));
                // 排名
                data.set(TOP, 0);
            }

            int top = 1;
            for (DynamicObject baseData : top10baseDataCol) {
                DynamicObject data = dataCol.addNew();
                data.set(CTSY_DOMAIN, baseData.get(FBASEDATAID));
                data.set(TOP, top);
                top++;
            }

            // If switching the schedule fails, args is already cancelled and the setting record is
            // left unsaved.
            if (!enableOrDisableSchedule(args, enableConfig, schemaId)) {
                return;
            }

            boolean isSaved = saveDataCompSetting(dataCompSetting, args);
            if (isSaved) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CtsyCompMonitorSettingPlugin_0", "bos-base-formplugin"));
            }
        }
    }

    /**
     * 是否启用调度
     */
    private boolean enableOrDisableSchedule(BeforeDoOperationEventArgs args, boolean enableConfig, String schemaId) {
        // Status "1" is enabled and "0" disabled, the same values getSchemaId writes. Enable or
        // disable runs only when the wanted state differs from the stored one; otherwise the step
        // counts as a success.
        DynamicObject scheduleObj = QueryServiceHelper.queryOne(SCH_SCHEDULE, "status", new QFilter[]{new QFilter("id", "=", schemaId)});
        if (enableConfig && "0".equals(scheduleObj.get("status"))) {
            return enableConfig(schemaId, args);
        } else if (!enableConfig && "1".equals(scheduleObj.get("status"))) {
            return disableConfig(schemaId, args);
        } else {
            return true;
        }
    }

    /**
     * 保存数据对比设置
     */
    private boolean saveDataCompSetting(DynamicObject dataCompSetting, BeforeDoOperationEventArgs args) {
        // A failed save shows the result, cancels the operation and returns false, so no success
        // notice is shown.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", CTSY_COMP_SETTING, new DynamicObject[] { dataCompSetting }, operateOption);
        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult);
            args.setCancel(true);
            LOGGER.error("CtsyCompMonitorSettingPlugin saveDataCompSetting fail:" + operationResult.getMessage());
        }
        return operationResult.isSuccess();
    }

    /**
     * 验证参数
     */
    private boolean validateParam(BeforeDoOperationEventArgs args) {
        // Checks run in order, and only the first failure is reported. Each failure shows a tip,
        // cancels the operation and returns false. An execute_time of -1 counts as unset.
        DynamicObjectCollection top10baseDataCol = (DynamicObjectCollection) getModel().getValue(TOP10_BASE_DATA);
        Object frequency = getModel().getValue("frequency");
        Object executeTime = getModel().getValue("execute_time");
        if (CollectionUtils.isEmpty(top10baseDataCol)) {
            getView().showTipNotification(ResManager.loadKDString("“重点监控对象”不能为空。", "CtsyCompMonitorSettingPlugin_2", "bos-base-formplugin"));
            args.setCancel(true);
            return false;
        } else if (null == frequency) {
            getView().showTipNotification(ResManager.loadKDString("“监控频率”不能为空。", "CtsyCompMonitorSettingPlugin_3", "bos-base-formplugin"));
            args.setCancel(true);
            return false;
        } else if (null == executeTime || executeTime.equals(-1)) {
            getView().showTipNotification(ResManager.loadKDString("“执行时间”不能为空。", "CtsyCompMonitorSettingPlugin_4", "bos-base-formplugin"));
            args.setCancel(true);
            return false;
        } else {
            String tenantIdStr = (String) getView().getFormShowParameter().getCustomParam("tenantid");
            if (StringUtils.isEmpty(tenantIdStr)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个租户。", "CtsyCompMonitorSettingPlugin_6", "bos-base-formplugin"));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * 获得调度schemaid
     */
    private String getSchemaId(DynamicObject dataCompSetting, BeforeDoOperationEventArgs args) {
        // 获取当前租户编码，用于生成schema编码
        Long tenantId = dataCompSetting.getLong("tenantid");
        // The tenant record supplies the number that names the schedule and the name shown in its
        // title.
        QFilter[] tenantFilter = { new QFilter("id", "=", tenantId) };
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", CtsyUtils.getSelectField("id", "number", "name"), tenantFilter);

        String tenantNumber = tenant.getString("number");
        // For example, tenant number T01 gives schedule number CTSY_BD_COMP_SCHEMA_T01, so each
        // tenant has one schedule that can be found by number.
        String schemaNumber = String.format("CTSY_BD_COMP_SCHEMA_%s", tenantNumber);
        // 已有schemaid时按id查找调度计划，否则按编码查找，找不到则新建
        DynamicObject schemaTemp;
        // A setting that already points to a schedule reuses it by id. A new setting looks for one
        // by number, so an earlier schedule for the tenant is still reused. A new schedule is
        // created only when both lookups find nothing.
        if (null != dataCompSetting.get("schemaid")) {
            String schemaId = dataCompSetting.getDynamicObject("schemaid").getString("id");
            QFilter[] idFilter = { new QFilter("id", "=", schemaId) };
            schemaTemp = BusinessDataServiceHelper.loadSingle(SCH_SCHEDULE, idFilter);
        } else {
            QFilter[] numberFilter = { new QFilter("number", "=", schemaNumber) };
            schemaTemp = BusinessDataServiceHelper.loadSingle(SCH_SCHEDULE, numberFilter);
        }
        DynamicObject schema = (null != schemaTemp) ? schemaTemp : BusinessDataServiceHelper.newDynamicObject(SCH_SCHEDULE);
        // 调度名称
        String tenantName = tenant.getString("name");
        String schemaName = String.format(ResManager.loadKDString("多租户数据对比调度计划（%s）", "CtsyCompMonitorSettingPlugin_7", "bos-base-formplugin"), tenantName);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentTime = new Date(System.currentTimeMillis());
        // 执行时间
        String executeTime = dataCompSetting.getString("execute_time");
        // 根据执行时间秒值构建LocalTime
        LocalTime localTime = LocalTime.ofSecondOfDay(Long.parseLong(executeTime));
        // 调度作业
        QFilter[] scheduleJobFilter = { new QFilter("number", "=", SCHEDULE_JOB_NUMBER) };
        DynamicObject scheduleJob = BusinessDataServiceHelper.loadSingle("sch_job", scheduleJobFilter);
        // Without the job the schedule cannot be built, so the operation is cancelled with the
        // message and null is returned.
        if (null == scheduleJob) {
            String jobNotExists = ResManager.loadKDString("“多租户数据对比调度作业”不存在。", "CtsyCompMonitorSettingPlugin_8", "bos-base-formplugin");
            getView().showTipNotification(jobNotExists);
            args.setCancel(true);
            args.setCancelMessage(jobNotExists);
            return null;
        }
        schema.set("number", schemaNumber);
        schema.set("name", schemaName);
        schema.set("job", scheduleJob);
        try {
            // Formatting and then parsing drops the milliseconds, so the start time is the current
            // time to the second.
            schema.set("starttime", df.parse(df.format(currentTime)));
            schema.set("endtime", df.parse("2099-12-31 23:59:59"));
        } catch (ParseException e) {
            LOGGER.error("CtsyCompMonitorSettingPlugin getSchemaId ormat error.");
            return null;
        }
        schema.set("isv", "kingdee");
        // 构建定时调度cron表达式
        int hour = localTime.getHour();
        int min = localTime.getMinute();
        int second = localTime.getSecond();
        int frequency = dataCompSetting.getInt("frequency");
        String cron = String.format("%s %s %s */%s * ?", second, min, hour, frequency);
        DynamicObjectCollection jobCol = schema.getDynamicObjectCollection("entryentity");
        // Clearing first leaves the schedule with exactly one job entry, however often it is
        // saved.
        jobCol.clear();
        DynamicObject jobEntry = jobCol.addNew();
        jobEntry.set("jobnumber", scheduleJob.get("id"));// 调度作业
        String repeatMode = "def";
        schema.set("cyclenum", 1);
        schema.set("repeatmode", repeatMode);// 计划模式
        schema.set("plan", cron);// cron表达式

        // Status is set only on a schedule without one, which is a newly created schedule.
        // Existing schedules keep their status, and enableOrDisableSchedule changes it afterwards.
        if (StringUtils.isEmpty(schema.getString("status"))) {
            boolean enableConfig = -1 != Integer.parseInt(getModel().getValue("frequency").toString());
            schema.set("status", enableConfig == true ? "1" : "0");// 状态
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", SCH_SCHEDULE, new DynamicObject[] { schema }, operateOption);

        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult);
            args.setCancel(true);
            LOGGER.error("CtsyCompMonitorSettingPlugin getSchemaId save sch_schedule error:" + operationResult.getMessage());
            return null;
        }

        // Only one schedule is saved, so the first success id is that schedule's id.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        return successPkIds.get(0).toString();
    }

    /**
     * 启用调度计划
     */
    private boolean enableConfig(final String schemaId, BeforeDoOperationEventArgs args) {
        // Enables the schedule by id. On failure it shows the result, cancels the save and returns
        // false.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult operationResult = OperationServiceHelper.executeOperate("enable", SCH_SCHEDULE, new Object[] { schemaId }, operateOption);
        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult);
            args.setCancel(true);
            LOGGER.error("CtsyCompMonitorSettingPlugin enableConfig fail:" + operationResult.getMessage());
        }
        return operationResult.isSuccess();
    }

    /**
     * 禁用调度计划
     */
    private boolean disableConfig(final String schemaId, BeforeDoOperationEventArgs args) {
        // Counterpart of enableConfig that runs the disable operation with the same failure
        // handling.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult operationResult = OperationServiceHelper.executeOperate("disable", SCH_SCHEDULE, new Object[] { schemaId }, operateOption);
        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult);
            args.setCancel(true);
            LOGGER.error("CtsyCompMonitorSettingPlugin disableConfig fail:" + operationResult.getMessage());
        }
        return operationResult.isSuccess();
    }

    /**
     * 获得当前租户的数据对比基础配置信息
     */
    private DynamicObject getDataCompSetting(Long tenantId) {
        // A light query for the id runs first, and the full record is loaded by that id only when
        // it exists.
        QFilter[] qFilters = { new QFilter("tenantid", "=", tenantId) };
        DynamicObject dataCompSetting = QueryServiceHelper.queryOne(CTSY_COMP_SETTING, "id", qFilters);
        if (null != dataCompSetting) {
            dataCompSetting = BusinessDataServiceHelper.loadSingle(dataCompSetting.getLong("id"), CTSY_COMP_SETTING);
        }
        if (null == dataCompSetting) {
            dataCompSetting = BusinessDataServiceHelper.newDynamicObject(CTSY_COMP_SETTING);
        }
        return dataCompSetting;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Without a tenantid no record is loaded, and the form keeps its defaults.
        String tenantIdStr = (String) getView().getFormShowParameter().getCustomParam("tenantid");
        // 需要查询的字段
        String selectProps =
            CtsyUtils.getSelectField("id", "tenantid", "schemaid", "frequency", "execute_time", "createtime", "creator", "modifytime", "modifier", "bd_comp_settings_entity",
                "bd_comp_settings_entity.ctsy_domain", "bd_comp_settings_entity.top");
        // Only the listed fields are loaded, including the detail rows and their domain and rank.
        if (null != tenantIdStr) {
            Long tenantId = Long.valueOf(tenantIdStr);
            QFilter[] qFilters = { new QFilter("tenantid", "=", tenantId) };
            DynamicObject dataCompSetting = BusinessDataServiceHelper.loadSingle(CTSY_COMP_SETTING, selectProps, qFilters);
            if (null != dataCompSetting) {
                setDataCompSettingToPage(dataCompSetting);
            }
        }

        Object executeTime = getModel().getValue("execute_time");
        // An unset execute_time (null or -1) is shown as 0, which is midnight.
        if (null == executeTime || -1 == Integer.parseInt(executeTime.toString())) {
            getModel().setValue("execute_time", 0);
        }
    }

    /**
     * 将数据对比信息设置到界面
     */
    private void setDataCompSettingToPage(DynamicObject dataCompSetting) {

        // Rows whose domain reference is null are skipped. Rows keep their stored order, so key
        // objects come back in the order they were ranked at save.
        DynamicObjectCollection baseDataCol = dataCompSetting.getDynamicObjectCollection("bd_comp_settings_entity");

        List<Object> top10BaseDataIds = new ArrayList<>(baseDataCol.size());

        List<Object> baseDataIds = new ArrayList<>(baseDataCol.size());

        for (DynamicObject baseDataEntity : baseDataCol) {
            if (null != baseDataEntity.getDynamicObject(CTSY_DOMAIN)) {
                Long baseDataDomainId = baseDataEntity.getDynamicObject(CTSY_DOMAIN).getLong("id");

                if (baseDataEntity.getInt(TOP) == 0) {
                    baseDataIds.add(baseDataDomainId);
                } else {
                    top10BaseDataIds.add(baseDataDomainId);
                }
            }
        }

        // The multi-basedata fields are filled from arrays of referenced ids.
        getModel().setValue(TOP10_BASE_DATA, top10BaseDataIds.toArray());
        getModel().setValue(COMP_BASE_DATA, baseDataIds.toArray());
        getModel().setValue("frequency", dataCompSetting.get("frequency"));
        getModel().setValue("execute_time", dataCompSetting.get("execute_time"));
    }
}
