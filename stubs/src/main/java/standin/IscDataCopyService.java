/*
 * Host stand-in: the integration platform's data copy service (app iscb), a server that commands
 * other machines and is not rebuilt. It works on its own entities: triggers are enabled and
 * disabled, and a start or a synchronous run is recorded as an isc_data_copy_execution of the
 * trigger with its parameters.
 */
package standin;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class IscDataCopyService {

    public Map<String, Object> testConnection(String linkNumber) {
        throw new UnsupportedOperationException("ISCDataCopyService.testConnection");
    }

    public Map<String, Object> deployConnection(Map<String, Object> deployment) {
        throw new UnsupportedOperationException("ISCDataCopyService.deployConnection");
    }

    public void enableTrigger(String triggerNumber) {
        DynamicObject trigger = trigger(triggerNumber);
        if (trigger.getBoolean("enable")) {
            throw new KDBizException("启用 数据已为可用状态。");
        }
        trigger.set("enable", "1");
        Orm.save(new DynamicObject[]{trigger});
    }

    public void disableTrigger(String triggerNumber) {
        DynamicObject trigger = trigger(triggerNumber);
        if (!trigger.getBoolean("enable")) {
            throw new KDBizException("禁用 数据已为禁用状态。");
        }
        trigger.set("enable", "0");
        Orm.save(new DynamicObject[]{trigger});
    }

    public Map<String, Object> start(String triggerNumber, Map<String, Object> params, Object options) {
        return execute(triggerNumber, params, false);
    }

    public Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> params) {
        return execute(triggerNumber, params, true);
    }

    private static Map<String, Object> execute(String triggerNumber, Map<String, Object> params, boolean sync) {
        DynamicObject trigger = trigger(triggerNumber);
        if (!trigger.getBoolean("enable")) {
            throw new KDBizException("触发器未启用：" + triggerNumber);
        }
        DynamicObject execution = new DynamicObject(Meta.requireType("isc_data_copy_execution"));
        execution.set("number", "DCE" + Db.genLongId());
        execution.set("data_copy_schama", trigger.get("data_copy"));
        execution.set("trigger", trigger);
        execution.set("params", JSON.toJSONString(params));
        execution.set("sync", sync);
        execution.set("starttime", new Date());
        Orm.save(new DynamicObject[]{execution});
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("executionNumber", execution.getString("number"));
        return reply;
    }

    private static DynamicObject trigger(String number) {
        DynamicObject[] found = Orm.load("isc_data_copy_trigger", new QFilter[]{new QFilter("number", "=", number)}, null);
        if (found.length == 0) {
            throw new KDBizException("触发器不存在：" + number);
        }
        return found[0];
    }
}
