/*
 * Host stand-in: the integration platform's data copy service (app iscb), a server that commands
 * other machines and is not rebuilt. It works on its own entities: a connection test signs in to
 * the link's server over HTTP, a deployment is recorded on the link, triggers are enabled and
 * disabled, and a start or a synchronous run is recorded as an isc_data_copy_execution of the
 * trigger with its parameters.
 */
package standin;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.HttpClientUtils;

public class IscDataCopyService {

    /** Signs in to the link's server with the link's app and user: an app token, then a login. */
    public Map<String, Object> testConnection(String linkNumber) {
        DynamicObject link = link(linkNumber);
        if (link == null) {
            return reply(false, "连接不存在：" + linkNumber);
        }
        String base = link.getString("http_protocal") + "://" + link.getString("server_ip") + ":"
                + link.getString("server_port") + link.getString("web_app");
        Map<String, Object> ask = new LinkedHashMap<>();
        ask.put("appId", link.getString("appid"));
        ask.put("appSecuret", link.getString("appsecret_new"));
        ask.put("tenantid", link.getString("tenant"));
        ask.put("accountId", link.getString("account"));
        ask.put("language", "zh_CN");
        try {
            JSONObject token = JSON.parseObject(HttpClientUtils.postjson(base + "/api/getAppToken.do", null, JSON.toJSONString(ask)));
            if (token.getJSONObject("data") == null) {
                return reply(false, token.getString("message"));
            }
            ask.put("apptoken", token.getJSONObject("data").getString("app_token"));
            ask.put("user", link.getString("user"));
            ask.put("usertype", "UserName");
            JSONObject login = JSON.parseObject(HttpClientUtils.postjson(base + "/api/login.do", null, JSON.toJSONString(ask)));
            return login.getJSONObject("data") == null ? reply(false, login.getString("message")) : reply(true, "连接成功。");
        } catch (IOException | RuntimeException e) {
            return reply(false, e.toString());
        }
    }

    /** Records the deployment (address of this host, permission mode) on the link. */
    public Map<String, Object> deployConnection(Map<String, Object> deployment) {
        DynamicObject link = link(String.valueOf(deployment.get("number")));
        if (link == null) {
            return reply(false, "连接不存在：" + deployment.get("number"));
        }
        if (!String.valueOf(deployment.get("password")).equals(link.getString("appsecret_new"))) {
            return reply(false, "密码与连接的应用密钥不一致。");
        }
        Map<String, Object> deployed = new LinkedHashMap<>(deployment);
        deployed.remove("password");
        link.set("deployed", JSON.toJSONString(deployed));
        Orm.save(new DynamicObject[]{link});
        return reply(true, "部署成功。");
    }

    private static DynamicObject link(String number) {
        DynamicObject[] found = Orm.load("isc_database_link", new QFilter[]{new QFilter("number", "=", number)}, null);
        return found.length == 0 ? null : found[0];
    }

    private static Map<String, Object> reply(boolean success, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        reply.put("message", message);
        return reply;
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
