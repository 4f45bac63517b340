/*
 * Host stand-in (SDK): calls the management center's API. The stand-in's management center answers
 * the database instance list of a data center of the settings (datacenters) from the routes of the
 * settings (db.routes).
 */
package kd.bos.dc.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Settings;

public class MCApiUtil {

    public static String callMcApiService(String path, String contentType, HashMap<String, String> header,
                                          HashMap<String, Object> params, int timeout) {
        if (!"/kapi/app/mc/GetDbInstanceListService".equals(path)) {
            throw new UnsupportedOperationException("MCApiUtil.callMcApiService " + path);
        }
        JSONObject reply = new JSONObject();
        if (!("," + Settings.get("datacenters")).contains("," + params.get("dataCenterId") + ":")) {
            reply.put("errorcode", 404);
            reply.put("message", "no data center " + params.get("dataCenterId"));
            return reply.toJSONString();
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> route : AccountUtils.routes().entrySet()) {
            JSONObject instance = new JSONObject();
            instance.put("number", route.getKey());
            instance.put("name", route.getValue());
            data.add(instance);
        }
        reply.put("errorcode", 100);
        reply.put("data", data);
        return reply.toJSONString();
    }
}
