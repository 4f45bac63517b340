/*
 * The comparison results of the multi-tenant comparison schemes (ctsy_data_comp). callBack records
 * one run reported by the integration service: the run's figures go into an entry row of the
 * scheme's ctsy_bd_comp_result, and each failed record becomes a pending ctsy_bd_comp_result_det
 * row. Pending failures can be marked passed, or their runs started again through the integration
 * service over the same time window. generateRulesByDistId builds the comparison schemes of saved
 * distribution schemes with the save plug-in's own logic. The class keeps no state.
 */
package kd.bos.base.ctsy.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.ctsy.opplugin.CtsyDistributSchemeSavePlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 多租户基础资料对比结果服务
 */
public class CtsyBaseDataCompService {

    private static final Log LOGGER = LogFactory.getLog(CtsyBaseDataCompService.class);
    private static final String SYS_TYPE = "bos-base-formplugin";
    private static final String RESULT = "ctsy_bd_comp_result";
    private static final String RESULT_DETAIL = "ctsy_bd_comp_result_det";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 待处理 */
    private static final String STATUS_PENDING = "0";
    /** 已标记通过 */
    private static final String STATUS_PASSED = "1";
    /** 已重试 */
    private static final String STATUS_RETRIED = "2";
    /** 重试失败，仍待处理 */
    private static final String STATUS_RETRY_FAILED = "3";

    /**
     * 记录一次对比执行的结果。The map carries the run as the integration service reports it:
     * dataCompNumber, executionId, startTime, rangeStart, rangeEnd, total, success, fail and
     * failDataIds. A run of a comparison scheme that no ctsy_data_comp mirrors is only logged.
     */
    public void callBack(Map<String, Object> callbackParams) {
        String compNumber = (String) callbackParams.get("dataCompNumber");
        long executionId = toLong(callbackParams.get("executionId"));
        DynamicObject[] comps = BusinessDataServiceHelper.load("ctsy_data_comp", "id,comp_object,group,data_comp",
                new QFilter[]{new QFilter("data_comp.number", "=", compNumber)});
        if (comps.length == 0) {
            LOGGER.warn("callBack: no ctsy_data_comp for the comparison scheme " + compNumber);
            return;
        }
        Date startTime = parseDate(callbackParams.get("startTime"));
        List<DynamicObject> details = new ArrayList<>(16);
        for (DynamicObject comp : comps) {
            long compId = comp.getLong("id");
            DynamicObject result = BusinessDataServiceHelper.loadSingle(RESULT, "id",
                    new QFilter[]{new QFilter("data_comp", "=", compId)});
            if (result == null) {
                result = BusinessDataServiceHelper.newDynamicObject(RESULT);
                result.set("data_comp", compId);
                DynamicObject compObject = comp.getDynamicObject("comp_object");
                result.set("entityid", compObject == null ? null : compObject.getString("number"));
                result.set("tenantid", comp.getLong("group"));
            }
            DynamicObject run = result.getDynamicObjectCollection("entryentity").addNew();
            run.set("comprsid", executionId);
            run.set("starttime", startTime);
            run.set("total", toLong(callbackParams.get("total")));
            run.set("success", toLong(callbackParams.get("success")));
            run.set("fail", toLong(callbackParams.get("fail")));
            SaveServiceHelper.save(new DynamicObject[]{result});

            Object failDataIds = callbackParams.get("failDataIds");
            for (Object dataId : failDataIds instanceof Collection ? (Collection<?>) failDataIds : new ArrayList<>(0)) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(RESULT_DETAIL);
                detail.set("comp", compId);
                detail.set("iscresid", executionId);
                detail.set("dataid", String.valueOf(dataId));
                detail.set("status", STATUS_PENDING);
                details.add(detail);
            }
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * 标记通过：pending rows ("0" or "3") become passed and are saved at once; other rows are
     * reported as errors.
     */
    public OperationResult markByResultDetailIds(Set<Long> resultDetailIds) {
        OperationResult result = new OperationResult();
        Map<Object, DynamicObject> details = BusinessDataServiceHelper.loadFromCache(resultDetailIds.toArray(), RESULT_DETAIL);
        List<DynamicObject> marked = new ArrayList<>(details.size());
        for (Long detailId : resultDetailIds) {
            DynamicObject detail = details.get(detailId);
            if (detail == null) {
                result.addErrorInfo(error(detailId, ResManager.loadKDString("对比失败记录已不存在。",
                        "CtsyBaseDataCompService_0", SYS_TYPE)));
            } else if (!isPending(detail)) {
                result.addErrorInfo(error(detailId, ResManager.loadKDString("只有待处理的对比失败记录才能标记通过。",
                        "CtsyBaseDataCompService_1", SYS_TYPE)));
            } else {
                detail.set("status", STATUS_PASSED);
                marked.add(detail);
                result.getSuccessPkIds().add(detailId);
            }
        }
        SaveServiceHelper.save(marked.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 批量重试：the runs behind the pending rows are started again; a row whose run started is
     * marked retried, one whose run did not start stays pending as a failed retry.
     */
    public OperationResult retryCompByResultDetailIds(Set<Long> resultDetailIds) {
        OperationResult result = new OperationResult();
        Map<Object, DynamicObject> details = BusinessDataServiceHelper.loadFromCache(resultDetailIds.toArray(), RESULT_DETAIL);
        Map<Long, List<DynamicObject>> runs = new LinkedHashMap<>(details.size());
        for (Long detailId : resultDetailIds) {
            DynamicObject detail = details.get(detailId);
            if (detail == null || !isPending(detail)) {
                result.addErrorInfo(error(detailId, ResManager.loadKDString("只有待处理的对比失败记录才能重试。",
                        "CtsyBaseDataCompService_2", SYS_TYPE)));
                continue;
            }
            runs.computeIfAbsent(detail.getLong("iscresid"), k -> new ArrayList<>(4)).add(detail);
        }
        List<DynamicObject> changed = new ArrayList<>(details.size());
        for (Map.Entry<Long, List<DynamicObject>> run : runs.entrySet()) {
            String failure = startAgain(run.getKey());
            for (DynamicObject detail : run.getValue()) {
                detail.set("status", failure == null ? STATUS_RETRIED : STATUS_RETRY_FAILED);
                changed.add(detail);
                if (failure == null) {
                    result.getSuccessPkIds().add(detail.getPkValue());
                } else {
                    result.addErrorInfo(error(detail.getPkValue(), failure));
                }
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 重试对比：each execution is started again over its own time window; the result names the
     * executions started and the ones that failed.
     */
    public OperationResult retryCompByResultIds(Set<Long> comprsids) {
        OperationResult result = new OperationResult();
        if (comprsids.isEmpty()) {
            result.addErrorInfo(error(null, ResManager.loadKDString("没有可重试的对比执行记录。",
                    "CtsyBaseDataCompService_3", SYS_TYPE)));
        }
        for (Long comprsid : comprsids) {
            String failure = startAgain(comprsid);
            if (failure == null) {
                result.getSuccessPkIds().add(comprsid);
            } else {
                result.addErrorInfo(error(comprsid, failure));
            }
        }
        return result;
    }

    /**
     * 生成对比方案：for each saved distribution scheme whose object has modifytime, the comparison
     * schemes per tenant are built as the scheme's save builds them.
     */
    public void generateRulesByDistId(Set<Object> distIds) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load(distIds.toArray(),
                EntityMetadataCache.getDataEntityType("ctsy_distribut_scheme"));
        for (DynamicObject scheme : schemes) {
            DynamicObject entity = scheme.getDynamicObject("distributionobject");
            if (entity != null && EntityMetadataCache.getDataEntityType(entity.getString("number"))
                    .findProperty("modifytime") != null) {
                new CtsyDistributSchemeSavePlugin().saveIscCompensationScheme(new DynamicObject[]{scheme});
            }
        }
    }

    /**
     * Starts the comparison behind an execution again over that execution's window; answers null
     * when the run started, else why it did not.
     */
    @SuppressWarnings("unchecked")
    private String startAgain(Long comprsid) {
        DynamicObject execution = QueryServiceHelper.queryOne("isc_data_comp_exe", "data_comp.number,start_time,end_time",
                new QFilter[]{new QFilter("id", "=", comprsid)});
        if (execution == null || execution.getString("data_comp.number") == null) {
            return String.format(ResManager.loadKDString("对比执行记录%s不存在。", "CtsyBaseDataCompService_4", SYS_TYPE), comprsid);
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        Map<String, Object> range = new HashMap<>(2);
        range.put("startTime", format.format(execution.getDate("start_time")));
        range.put("endTime", format.format(execution.getDate("end_time")));
        try {
            Map<String, Object> reply = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "IscDataCompService", "start", execution.getString("data_comp.number"), range);
            if (reply != null && Boolean.parseBoolean(Objects.toString(reply.get("success")))) {
                return null;
            }
            return reply == null || reply.get("msg") == null ? ResManager.loadKDString("提交任务失败，请联系管理员。",
                    "CtsyBaseDataCompService_5", SYS_TYPE) : reply.get("msg").toString();
        } catch (KDBizException e) {
            LOGGER.error("retry comparison " + comprsid, e);
            return e.getMessage();
        }
    }

    private static boolean isPending(DynamicObject detail) {
        String status = detail.getString("status");
        return STATUS_PENDING.equals(status) || STATUS_RETRY_FAILED.equals(status);
    }

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setPkValue(pk);
        info.setMessage(message);
        return info;
    }

    private static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    private static Date parseDate(Object value) {
        try {
            return value == null ? new Date() : new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
