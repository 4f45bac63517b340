package kd.bos.base.ctsy.formplugin;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Fixtures;

/** Comparison data of the monitor's tests: tenants, domains, comparisons of a tenant and their runs. */
final class MonitorData {
    private static final String CALLBACK = "{\"cloudId\":\"bos\",\"appId\":\"ctsy\",\"serviceName\":\"ICtsyBaseService\","
            + "\"methodName\":\"callbackForComparisonResult\"}";

    private MonitorData() {
    }

    static DynamicObject tenant(String number) {
        return Fixtures.saved("ctsy_tenant", "number", number, "name", "租户" + number, "tenanttype", "1", "enable", "1");
    }

    /** A domain of the entity with this name; answers its id. */
    static Object domain(String entity, String name) {
        return Fixtures.saved("ctsy_domain", "number", entity, "name", name).getPkValue();
    }

    /** An enabled comparison of the entity for the tenant, linked through a trigger; answers its integration scheme. */
    static DynamicObject comparison(DynamicObject tenant, String number, String entity) {
        DynamicObject isc = Fixtures.saved("isc_data_comp", "number", number, "name", number, "enable", "1", "callback_info", CALLBACK);
        Fixtures.saved("ctsy_data_comp", "number", number, "enable", "1", "group", tenant.getPkValue(), "comp_object", entity,
                "data_comp", isc.getPkValue());
        Fixtures.saved("ctsy_dist_trigger", "tenantid", tenant.getPkValue(), "compensation", isc.getPkValue());
        return isc;
    }

    /** A comparison of the entity for the tenant, run today over a recorded execution; answers the execution's id. */
    static long executed(DynamicObject tenant, String number, String entity, long total, long success, String... failIds) {
        DynamicObject isc = comparison(tenant, number, entity);
        long exe = execution(isc);
        run(isc, exe, 0, total, success, failIds);
        return exe;
    }

    /** An execution of the scheme over the last day, with one compared record; answers its id. */
    private static long execution(DynamicObject isc) {
        DynamicObject exe = Fixtures.saved("isc_data_comp_exe", "number", "EXE-" + isc.getString("number"), "data_comp", isc.getPkValue(),
                "start_time", daysAgo(1), "end_time", new Date());
        Fixtures.saved("isc_data_comp_exe_det", "data_comp_exe", exe.getPkValue(), "data_id", "d1", "result", "FAIL");
        return (Long) exe.getPkValue();
    }

    /** A run of the scheme reported through the comparison callback, started the given days ago. */
    static void run(DynamicObject isc, long executionId, int daysAgo, long total, long success, String... failIds) {
        Map<String, Object> run = new HashMap<>();
        run.put("dataCompNumber", isc.getString("number"));
        run.put("executionId", executionId);
        run.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(daysAgo(daysAgo)));
        run.put("total", total);
        run.put("success", success);
        run.put("fail", total - success);
        run.put("failDataIds", Arrays.asList(failIds));
        DispatchServiceHelper.invokeBizService("bos", "ctsy", "ICtsyBaseService", "callbackForComparisonResult", run);
    }

    static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000 - (days == 0 ? 0 : 60000));
    }
}
