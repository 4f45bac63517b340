/*
 * Host stand-in: a tenant's remote host (another account's host), a JDK HttpServer on localhost at
 * the port of the setting http.port. It answers the data centers of the settings
 * (/auth/getAllDatacenters.do), issues app tokens (/api/getAppToken.do) for its data centers and,
 * for an app token it issued and a known user, access tokens (/api/login.do); with an access token
 * it issued, /kapi/v2/ctsy/getCtsyTenant and /kapi/v2/ctsy/getDistributionScheme are answered by
 * the project's ICtsyBaseService under the request context of the token's account. Any path
 * prefix (a tenant's web_app) is accepted before these paths.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyBaseService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * handle parses any POST body as JSON and picks the endpoint by the end of the path. It writes
 * every reply as UTF-8 JSON, and a RuntimeException becomes status 500 with errorCode "500".
 * Tokens are random UUIDs held in memory, each mapped to a request context. An app token is
 * removed by the first login that presents it, even when that login then fails on an unknown user.
 * Access tokens are never removed. kapi sets the token's context on the handling thread before
 * calling the service and wraps the result under errorCode "0".
 */
public final class HostServer {
    private static final Map<String, RequestContext> APP_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, RequestContext> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private HostServer() {
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(Settings.get("http.port"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HostServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The data centers this host offers: the setting datacenters, "accountId:name,...". */
    public static List<Map<String, String>> dataCenters() {
        List<Map<String, String>> centers = new ArrayList<>();
        for (String entry : Settings.get("datacenters").split(",")) {
            String[] parts = entry.trim().split(":", 2);
            if (parts.length == 2) {
                Map<String, String> center = new LinkedHashMap<>();
                center.put("accountId", parts[0].trim());
                center.put("accountName", parts[1].trim());
                centers.add(center);
            }
        }
        return centers;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object reply;
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? JSON.parseObject(read(exchange.getRequestBody())) : null;
            if (path.endsWith("/auth/getAllDatacenters.do")) {
                reply = dataCenters();
            } else if (path.endsWith("/api/getAppToken.do")) {
                reply = appToken(body);
            } else if (path.endsWith("/api/login.do")) {
                reply = login(body);
            } else if (path.contains("/kapi/v2/ctsy/")) {
                reply = kapi(path.substring(path.lastIndexOf('/') + 1), exchange.getRequestHeaders().getFirst("accesstoken"), body);
            } else {
                status = 404;
                reply = failure("404", "no such path: " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = failure("500", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object appToken(JSONObject body) {
        String accountId = body == null ? null : body.getString("accountId");
        if (dataCenters().stream().noneMatch(c -> c.get("accountId").equals(accountId))) {
            return failure("1001", "数据中心不存在：" + accountId);
        }
        RequestContext context = RequestContext.fromSettings();
        context.setAccountId(accountId);
        context.setTenantId(body.getString("tenantid"));
        return token("app_token", context, APP_TOKENS);
    }

    private static Object login(JSONObject body) {
        RequestContext context = body == null ? null : APP_TOKENS.remove(String.valueOf(body.getString("apptoken")));
        if (context == null) {
            return failure("1002", "app token 无效");
        }
        QFilter[] filters = {new QFilter("username", "=", body.getString("user"))};
        DynamicObject[] users = Orm.load("bos_user", filters, null);
        if (users.length == 0) {
            return failure("1003", "用户不存在：" + body.getString("user"));
        }
        context.setCurrUserId((Long) users[0].getPkValue());
        return token("access_token", context, ACCESS_TOKENS);
    }

    private static Object kapi(String api, String accessToken, JSONObject body) {
        RequestContext context = accessToken == null ? null : ACCESS_TOKENS.get(accessToken);
        if (context == null) {
            return failure("401", "access token 无效");
        }
        RequestContext.set(context);
        JSONObject params = body == null || body.getJSONObject("paramMap") == null ? new JSONObject() : body.getJSONObject("paramMap");
        ICtsyBaseService service = (ICtsyBaseService) Services.find("ctsy", "ICtsyBaseService");
        Map<String, Object> data = new LinkedHashMap<>();
        if ("getCtsyTenant".equals(api)) {
            List<Long> orgIds = params.getJSONArray("orgIds") == null ? new ArrayList<>() : params.getJSONArray("orgIds").toJavaList(Long.class);
            for (Map.Entry<Long, CtsyTenant> entry : service.getCtsyTenant(orgIds).entrySet()) {
                Map<String, String> tenant = new LinkedHashMap<>();
                tenant.put("tenantId", entry.getValue().getTenantId());
                tenant.put("accountId", String.valueOf(entry.getValue().getAccountId()));
                tenant.put("tenanttype", entry.getValue().getTenantType());
                data.put(String.valueOf(entry.getKey()), tenant);
            }
        } else if ("getDistributionScheme".equals(api)) {
            List<String> entityIds = params.getJSONArray("entityIds") == null ? new ArrayList<>() : params.getJSONArray("entityIds").toJavaList(String.class);
            data.putAll(service.hasDistributionScheme(params.getString("tenantId"), entityIds));
        } else {
            return failure("404", "no such api: " + api);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errorCode", "0");
        reply.put("data", data);
        return reply;
    }

    private static Object token(String name, RequestContext context, Map<String, RequestContext> issued) {
        String token = UUID.randomUUID().toString();
        issued.put(token, context);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(name, token);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errorCode", "0");
        reply.put("data", data);
        return reply;
    }

    private static Object failure(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errorCode", code);
        reply.put("message", message);
        reply.put("data", null);
        return reply;
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
