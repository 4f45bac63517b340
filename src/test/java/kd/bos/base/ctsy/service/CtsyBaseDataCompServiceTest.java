/*
 * Exercises CtsyBaseDataCompService both through the callback that comparison runs invoke and
 * through its methods directly. comparison() builds a tenant, a schema, a data copy, an
 * isc_data_comp whose callback_info names callbackForComparisonResult, and its ctsy_data_comp
 * mirror. run() builds a callback payload. A callback writes a ctsy_bd_comp_result for the
 * comparison, with an entry per execution and one pending detail per failed id. The tests check
 * that recording, a real start of IscDataCompService calling back, marking failures passed only
 * once, and retries, including the refusals.
 */
package kd.bos.base.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures;

/** The comparison service: comparison runs recorded, failures marked passed or retried. */
class CtsyBaseDataCompServiceTest {

    /**
     * The JSON names the cloud, app, service and method the integration comparison calls when it
     * finishes, so a started run reaches this service's callback.
     */
    private static final String CALLBACK = "{\"cloudId\":\"bos\",\"appId\":\"ctsy\",\"serviceName\":\"ICtsyBaseService\","
            + "\"methodName\":\"callbackForComparisonResult\"}";

    /** A comparison of bos_org for a new tenant, mirrored in ctsy_data_comp; answers the ctsy_data_comp. */
    private static DynamicObject comparison(String number) {
        // Each comparison gets its own tenant, number plus "-T", so results and details are
        // grouped apart.
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", number + "-T", "tenantid", "tn-" + number);
        DynamicObject schema = Fixtures.saved("isc_metadata_schema", "number", number, "full_name", "bos_org", "type", "ENTITY");
        DynamicObject copy = Fixtures.saved("isc_data_copy", "number", number, "target_schema", schema.getPkValue());
        DynamicObject isc = Fixtures.saved("isc_data_comp", "number", number, "name", number, "enable", "1",
                "data_copy", copy.getPkValue(), "callback_info", CALLBACK);
        return Fixtures.saved("ctsy_data_comp", "number", number, "enable", "1", "group", tenant.getPkValue(),
                "comp_object", "bos_org", "data_comp", isc.getPkValue());
    }

    /**
     * Total and success are fixed at 5 and 3, but fail is the number of ids passed, so run(77L,
     * "a", "b") reports fail 2. dataCompNumber defaults to CMP-C4, and the other tests overwrite
     * it.
     */
    private static Map<String, Object> run(long executionId, Object... failDataIds) {
        Map<String, Object> run = new HashMap<>();
        run.put("dataCompNumber", "CMP-C4");
        run.put("executionId", executionId);
        run.put("startTime", "2026-01-02 03:04:05");
        run.put("total", 5L);
        run.put("success", 3L);
        run.put("fail", (long) failDataIds.length);
        run.put("failDataIds", Arrays.asList(failDataIds));
        return run;
    }

    /**
     * Ordered by dataid so the positions used in the assertions are stable.
     */
    private static DynamicObjectCollection details(DynamicObject comp) {
        return QueryServiceHelper.query("ctsy_bd_comp_result_det", "id,iscresid,dataid,status",
                new QFilter[]{new QFilter("comp", "=", comp.getPkValue())}, "dataid");
    }

    @Test
    void aCallbackIsRecordedAsAResultRowAndPendingFailures() {
        DynamicObject comp = comparison("CMP-C4");
        DispatchServiceHelper.invokeBizService("bos", "ctsy", "ICtsyBaseService", "callbackForComparisonResult", run(77L, "a", "b"));

        DynamicObject result = BusinessDataServiceHelper.loadSingle("ctsy_bd_comp_result", "id",
                new QFilter[]{new QFilter("data_comp", "=", comp.getPkValue())});
        assertEquals("bos_org", result.getString("entityid"));
        // The result's tenant is copied from the comparison's group.
        assertEquals(comp.getDynamicObject("group").getPkValue(), result.getLong("tenantid"));
        DynamicObject entry = result.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(Arrays.asList(77L, 5L, 3L, 2L), Arrays.asList(entry.getLong("comprsid"), entry.getLong("total"),
                entry.getLong("success"), entry.getLong("fail")));
        DynamicObjectCollection failures = details(comp);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(failures.get(0).getString("dataid"), failures.get(1).getString("dataid")));
        // Every failure starts as status "0", pending, and carries the execution id 77 as
        // iscresid.
        assertTrue(failures.stream().allMatch(f -> "0".equals(f.getString("status")) && f.getLong("iscresid") == 77L));
    }

    @Test
    void aRunOfTheIntegrationServiceCallsBackWithItsFigures() {
        DynamicObject comp = comparison("CMP-RUN");
        // An org with a current modify time gives the run at least one record inside its wide
        // window.
        Fixtures.saved("bos_org", "number", "CMP-RUN-ORG", "modifytime", new java.util.Date());
        Map<String, Object> range = new HashMap<>();
        range.put("startTime", "2000-01-01 00:00:00");
        range.put("endTime", "2099-01-01 00:00:00");
        @SuppressWarnings("unchecked")
        Map<String, Object> reply = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                "IscDataCompService", "start", "CMP-RUN", range);

        // The reply's executionNumber is the key used to find the execution the run recorded.
        assertEquals(Boolean.TRUE, reply.get("success"));
        DynamicObject execution = QueryServiceHelper.queryOne("isc_data_comp_exe", "id,total",
                new QFilter[]{new QFilter("number", "=", reply.get("executionNumber"))});
        DynamicObjectCollection runs = QueryServiceHelper.query("ctsy_bd_comp_result", "entryentity.comprsid,entryentity.total",
                new QFilter[]{new QFilter("data_comp", "=", comp.getPkValue())});
        assertEquals(1, runs.size());
        assertEquals(execution.getLong("id"), runs.get(0).getLong("entryentity.comprsid"));
        assertTrue(execution.getLong("total") >= 1L);
        // The callback carried the execution's own total into the result entry.
        assertEquals(execution.getLong("total"), runs.get(0).getLong("entryentity.total"));
    }

    @Test
    void pendingFailuresAreMarkedPassedOnce() {
        DynamicObject comp = comparison("CMP-C5");
        Map<String, Object> run = run(88L, "x");
        run.put("dataCompNumber", "CMP-C5");
        new CtsyBaseDataCompService().callBack(run);
        Set<Long> ids = Collections.singleton(details(comp).get(0).getLong("id"));

        // A pending detail is marked passed, status "1".
        OperationResult marked = new CtsyBaseDataCompService().markByResultDetailIds(ids);
        assertTrue(marked.isSuccess());
        assertEquals("1", details(comp).get(0).getString("status"));
        // A second mark is refused because the detail is no longer pending.
        OperationResult again = new CtsyBaseDataCompService().markByResultDetailIds(ids);
        assertFalse(again.isSuccess());
        assertEquals("只有待处理的对比失败记录才能标记通过。", again.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void retriesStartTheRunAgainOverItsWindowOrSayWhyNot() {
        DynamicObject comp = comparison("CMP-RETRY");
        Map<String, Object> range = new HashMap<>();
        range.put("startTime", "2026-01-01 00:00:00");
        range.put("endTime", "2026-01-02 00:00:00");
        Map<?, ?> reply = (Map<?, ?>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscDataCompService", "start", "CMP-RETRY", range);
        long execution = QueryServiceHelper.queryOne("isc_data_comp_exe", "id",
                new QFilter[]{new QFilter("number", "=", reply.get("executionNumber"))}).getLong("id");
        Map<String, Object> failed = run(execution, "r1");
        failed.put("dataCompNumber", "CMP-RETRY");
        // The callback ties the failure to the real execution id, so the retry can find that
        // execution's window.
        new CtsyBaseDataCompService().callBack(failed);

        OperationResult retried = new CtsyBaseDataCompService().retryCompByResultDetailIds(
                new HashSet<>(Collections.singleton(details(comp).get(0).getLong("id"))));
        assertTrue(retried.isSuccess());
        // A retried detail gets status "2", and the retry starts a second execution with the same
        // start time.
        assertEquals("2", details(comp).get(0).getString("status"));
        DynamicObjectCollection windows = QueryServiceHelper.query("isc_data_comp_exe", "start_time",
                new QFilter[]{new QFilter("data_comp.number", "=", "CMP-RETRY")});
        assertEquals(2, windows.size());
        assertEquals(windows.get(0).getDate("start_time"), windows.get(1).getDate("start_time"));

        // An unknown result id fails with a message naming it, and an empty set also fails.
        OperationResult unknown = new CtsyBaseDataCompService().retryCompByResultIds(new LinkedHashSet<>(Arrays.asList(-5L)));
        assertFalse(unknown.isSuccess());
        assertEquals("对比执行记录-5不存在。", unknown.getAllErrorInfo().get(0).getMessage());
        assertFalse(new CtsyBaseDataCompService().retryCompByResultIds(Collections.emptySet()).isSuccess());
    }
}
