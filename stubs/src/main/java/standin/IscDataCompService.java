/*
 * Host stand-in: the integration platform's comparison service (app iscb), which is a server that
 * commands other machines and is not rebuilt. start records a run of an isc_data_comp over a time
 * window (an isc_data_comp_exe with one isc_data_comp_exe_det per compared record, and the
 * isc_job_inst that runs it), counts the compared entity's records changed in the window, and
 * reports the run to the service its callback_info names. It compares nothing itself, so it
 * reports no failures.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IscDataCompService {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public Map<String, Object> start(String number, Map<String, Object> params) {
        DynamicObject[] found = Orm.load("isc_data_comp", new QFilter[]{new QFilter("number", "=", number)}, null);
        if (found.length == 0) {
            return reply(false, "集成对比方案不存在：" + number, null);
        }
        DynamicObject comp = found[0];
        if (!comp.getBoolean("enable")) {
            return reply(false, "集成对比方案未启用：" + number, null);
        }
        Date rangeStart = parse(params.get("startTime"));
        Date rangeEnd = parse(params.get("endTime"));
        Date now = new Date();
        List<Object> compared = changedRecords(comp, rangeStart, rangeEnd);

        DynamicObject execution = new DynamicObject(Meta.requireType("isc_data_comp_exe"));
        execution.set("number", "DC" + Db.genLongId());
        execution.set("data_comp", comp);
        execution.set("start_time", rangeStart);
        execution.set("end_time", rangeEnd);
        execution.set("total", (long) compared.size());
        execution.set("success", (long) compared.size());
        execution.set("fail", 0L);
        execution.set("state", "FINISHED");
        Orm.save(new DynamicObject[]{execution});
        List<DynamicObject> details = new ArrayList<>();
        for (Object id : compared) {
            DynamicObject detail = new DynamicObject(Meta.requireType("isc_data_comp_exe_det"));
            detail.set("data_comp_exe", execution);
            detail.set("data_id", String.valueOf(id));
            detail.set("result", "SUCCESS");
            details.add(detail);
        }
        Orm.save(details.toArray(new DynamicObject[0]));
        DynamicObject job = new DynamicObject(Meta.requireType("isc_job_inst"));
        job.set("title", "数据对比：" + comp.getString("name"));
        job.set("param", String.valueOf(execution.getPkValue()));
        job.set("type2", "DATA_COMP");
        job.set("state", "FINISHED");
        Orm.save(new DynamicObject[]{job});

        callBack(comp, runFigures(comp, execution, now, compared.size()));
        return reply(true, "", execution.getString("number"));
    }

    /**
     * The report of a run, as the callback service receives it: dataCompNumber, executionId,
     * executionNumber, startTime (when the run started), rangeStart and rangeEnd (its window),
     * total, success, fail, and failDataIds (the ids of the records that differ).
     */
    private static Map<String, Object> runFigures(DynamicObject comp, DynamicObject execution, Date now, int total) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("dataCompNumber", comp.getString("number"));
        run.put("executionId", execution.getPkValue());
        run.put("executionNumber", execution.getString("number"));
        run.put("startTime", format.format(now));
        run.put("rangeStart", format.format(execution.getDate("start_time")));
        run.put("rangeEnd", format.format(execution.getDate("end_time")));
        run.put("total", (long) total);
        run.put("success", (long) total);
        run.put("fail", 0L);
        run.put("failDataIds", new ArrayList<>());
        return run;
    }

    private static void callBack(DynamicObject comp, Map<String, Object> run) {
        String info = comp.getString("callback_info");
        if (info == null || info.isEmpty()) {
            return;
        }
        JSONObject target = JSON.parseObject(info);
        DispatchServiceHelper.invokeBizService(target.getString("cloudId"), target.getString("appId"),
                target.getString("serviceName"), target.getString("methodName"), run);
    }

    /** The ids of the compared entity's records changed in the window (none when it has no modifytime). */
    private static List<Object> changedRecords(DynamicObject comp, Date start, Date end) {
        DynamicObject copy = comp.getDynamicObject("data_copy");
        DynamicObject schema = copy == null ? null : copy.getDynamicObject("target_schema");
        String entity = schema == null ? null : schema.getString("full_name");
        if (entity == null || Meta.type(entity) == null || Meta.type(entity).findProperty("modifytime") == null) {
            return new ArrayList<>();
        }
        return Orm.ids(entity, new QFilter[]{new QFilter("modifytime", ">=", start), new QFilter("modifytime", "<=", end)}, null, -1);
    }

    private static Date parse(Object text) {
        try {
            return new SimpleDateFormat(FORMAT).parse(String.valueOf(text));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a time: " + text);
        }
    }

    private static Map<String, Object> reply(boolean success, String msg, String executionNumber) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        reply.put("msg", msg);
        reply.put("executionNumber", executionNumber);
        return reply;
    }
}
