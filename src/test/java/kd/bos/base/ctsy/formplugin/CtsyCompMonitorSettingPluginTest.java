/*
 * Drives the monitor's setting dialog through console commands and checks what a save stores: the
 * tenant's ctsy_comp_setting rows and a sch_schedule named after the tenant, whose cron plan comes
 * from the frequency and the execution time. The helpers read the schedule and the setting back
 * from storage, so the tests assert on saved data rather than on the form. The tests cover a save
 * followed by a reload, refused input, turning the schedule off and on again through the
 * frequency, and a scheduled run. That run starts comparisons for enabled objects and skips one
 * that keeps its own distribution trigger.
 */
package kd.bos.base.ctsy.formplugin;

import static kd.bos.base.ctsy.formplugin.MonitorData.comparison;
import static kd.bos.base.ctsy.formplugin.MonitorData.domain;
import static kd.bos.base.ctsy.formplugin.MonitorData.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;

/** The monitor's settings and the schedule they keep, and the comparison that schedule runs. */
class CtsyCompMonitorSettingPluginTest {

    /**
     * Opens the monitor, selects the tenant's tree node and clicks the setting button, so the
     * dialog opens bound to that tenant; the second test opens ctsy_monitor_setting directly and
     * so has no tenant.
     */
    private static Session settings(DynamicObject tenant) {
        return new Session().run("open ctsy_comp_monitor", "node " + tenant.getPkValue(), "click setting_btn");
    }

    /**
     * Looks the schedule up by the fixed prefix plus the tenant number, so tenant SET3 gives
     * CTSY_BD_COMP_SCHEMA_SET3; the result is null when no schedule was written.
     */
    private static DynamicObject schedule(DynamicObject tenant) {
        return QueryServiceHelper.queryOne("sch_schedule", "id,status,plan,job.number",
                new QFilter[]{new QFilter("number", "=", "CTSY_BD_COMP_SCHEMA_" + tenant.getString("number"))});
    }

    /** The setting's objects as "domain top", in order, and its frequency. */
    private static List<String> setting(DynamicObject tenant) {
        // The query yields one row per entry, and each becomes its domain and its top rank joined
        // by a space.
        List<String> values = QueryServiceHelper.query("ctsy_comp_setting", "frequency,bd_comp_settings_entity.ctsy_domain,"
                + "bd_comp_settings_entity.top", new QFilter[]{new QFilter("tenantid", "=", tenant.getPkValue())}).stream()
                .map(r -> r.get("bd_comp_settings_entity.ctsy_domain") + " " + r.get("bd_comp_settings_entity.top"))
                .collect(Collectors.toList());
        // The frequency is appended last, so it sits at index 1 with one entry and at index 3 with
        // three entries.
        values.add(String.valueOf(QueryServiceHelper.queryOne("ctsy_comp_setting", "frequency",
                new QFilter[]{new QFilter("tenantid", "=", tenant.getPkValue())}).get("frequency")));
        return values;
    }

    @Test
    void savingTheSettingsKeepsTheTenantsScheduleAndRankedObjects() {
        DynamicObject tenant = tenant("SET1");
        Object compared = domain("isc_data_source", "SET1-A");
        Object first = domain("isc_job_inst", "SET1-B");
        Object second = domain("sch_task", "SET1-C");
        // Two key objects are chosen first, and the comparison picker is opened afterwards so that
        // its filter can be checked.
        Session session = settings(tenant).run("f7 top10basedata", "select " + first + "," + second, "click btnok",
                "f7 comp_base_data");
        // The comparison picker leaves out the objects already chosen as key objects, so one
        // object cannot appear in both lists.
        assertTrue(session.output().contains("[picker] comp_base_data filter=[id not in [" + first + ", " + second + "]]"),
                session.output());
        // The execution time counts seconds into the day: 3723 is 1 hour, 2 minutes and 3 seconds.
        session.run("select " + compared, "ok", "set frequency 3", "set execute_time 3723", "op save");

        assertEquals(Arrays.asList("保存成功。"), session.view().successes);
        DynamicObject schedule = schedule(tenant);
        // The plan is a cron with seconds first, so 3723 seconds gives "3 2 1" and frequency 3
        // gives every third day; status 1 means the schedule is enabled.
        assertEquals(Arrays.asList("1", "3 2 1 */3 * ?", "bos_CTSY_BASE_DATA_COMP_JOB_SKDJ_S"),
                Arrays.asList(schedule.get("status"), schedule.get("plan"), schedule.get("job.number")));
        // The compared object is stored with top 0, and the key objects take ranks 1 and 2 in the
        // order they were selected.
        assertEquals(Arrays.asList(compared + " 0", first + " 1", second + " 2", "3"), setting(tenant));
        // Closing and reopening the dialog shows that the values below come from the saved setting
        // and not from the form that was kept open.
        session.run("close", "click setting_btn");
        assertEquals(Arrays.asList(first, second), session.view().getModel().getDataEntity().getDynamicObjectCollection("top10basedata")
                .stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("3", 3723), Arrays.asList(session.view().getModel().getValue("frequency"),
                session.view().getModel().getValue("execute_time")));
    }

    @Test
    void missingFieldsMoreThanTenKeyObjectsAndAMissingJobAreRefused() {
        Object key = domain("isc_job_inst", "SET2-K");
        // Each save stops at the next empty field in turn. An execution_time of -1 counts as empty
        // while 0 is accepted, so the fourth save passes the field checks and fails only because
        // no tenant is bound.
        Session session = new Session().run("open ctsy_monitor_setting", "op save", "set top10basedata " + key, "set frequency null",
                "op save", "set frequency 1", "set execute_time -1", "op save", "set execute_time 0", "op save");
        assertEquals(Arrays.asList("“重点监控对象”不能为空。", "“监控频率”不能为空。", "“执行时间”不能为空。", "请选择一个租户。"),
                session.view().tips);

        DynamicObject tenant = tenant("SET2");
        List<String> eleven = new ArrayList<>();
        // Eleven distinct objects, one more than the limit of ten.
        for (int i = 0; i < 11; i++) {
            eleven.add(String.valueOf(domain("isc_job_inst", "SET2-" + i)));
        }
        session = settings(tenant).run("f7 top10basedata", "select " + String.join(",", eleven), "click btnok");
        assertEquals(Arrays.asList("最多只能选10个基础资料。"), session.view().tips);
        session.run("select " + String.join(",", eleven.subList(0, 10)), "click btnok", "set frequency 1");
        assertEquals(10, session.view().getModel().getDataEntity().getDynamicObjectCollection("top10basedata").size());

        // The job row is read before it is deleted, so the finally block can put it back with the
        // same id, number, name and task class for the other tests.
        DynamicObject job = QueryServiceHelper.queryOne("sch_job", "id,number,name,taskclassname",
                new QFilter[]{new QFilter("number", "=", "bos_CTSY_BASE_DATA_COMP_JOB_SKDJ_S")});
        DeleteServiceHelper.delete("sch_job", new QFilter[]{new QFilter("id", "=", job.get("id"))});
        try {
            session.run("op save");
        } finally {
            Fixtures.saved("sch_job", "id", job.get("id"), "number", job.get("number"), "name", job.get("name"),
                    "taskclassname", job.get("taskclassname"));
        }
        // A save made while the scheduler job is missing is cancelled, and neither the schedule
        // nor the setting row is written.
        assertTrue(session.output().contains("[cancelled] save: “多租户数据对比调度作业”不存在。"), session.output());
        assertNull(schedule(tenant));
        assertNull(QueryServiceHelper.queryOne("ctsy_comp_setting", "id", new QFilter[]{new QFilter("tenantid", "=", tenant.getPkValue())}));
    }

    @Test
    void aFrequencyOfMinusOneDisablesTheScheduleAndAnotherEnablesItAgain() {
        DynamicObject tenant = tenant("SET3");
        Session session = settings(tenant).run("set top10basedata " + domain("isc_job_inst", "SET3-K"), "set frequency 1", "op save");
        // The id is kept so the next steps can show that the same schedule row is updated rather
        // than replaced.
        Object id = schedule(tenant).get("id");

        // Frequency -1 keeps the schedule row but sets its status to 0, and the -1 is stored in
        // the setting unchanged.
        session.run("set frequency -1", "op save");
        assertEquals(Arrays.asList(id, "0"), Arrays.asList(schedule(tenant).get("id"), schedule(tenant).get("status")));
        assertEquals("-1", setting(tenant).get(1));
        // Any other frequency enables the same row again and rewrites its plan; execution time was
        // never set here, so the time fields come out as 0 0 0.
        session.run("set frequency 7", "op save");
        assertEquals(Arrays.asList(id, "1", "0 0 0 */7 * ?"), Arrays.asList(schedule(tenant).get("id"), schedule(tenant).get("status"),
                schedule(tenant).get("plan")));
        // Saving twice more still leaves exactly one schedule with the tenant's number.
        assertEquals(1, QueryServiceHelper.query("sch_schedule", "id",
                new QFilter[]{new QFilter("number", "=", "CTSY_BD_COMP_SCHEMA_SET3")}).size());
    }

    /** A comparison that a distribution trigger already runs is left out. */
    @Test
    void theScheduleStartsTheEnabledComparisonsOfTheSetObjectsOverItsWindow() {
        DynamicObject tenant = tenant("SET4");
        DynamicObject keyComp = comparison(tenant, "SET4-K", "isc_database_link");
        DynamicObject listComp = comparison(tenant, "SET4-L", "isc_data_copy_execution");
        DynamicObject off = comparison(tenant, "SET4-OFF", "isc_data_copy_execution");
        DynamicObject distributed = comparison(tenant, "SET4-DIST", "isc_database_link");
        // The triggers of three comparisons are removed, which leaves only the fourth,
        // "distributed", with a link of its own.
        DeleteServiceHelper.delete("ctsy_dist_trigger", new QFilter[]{new QFilter("compensation", "in",
                Arrays.asList(keyComp.getPkValue(), listComp.getPkValue(), off.getPkValue()))});
        // The disabled comparison checks that the schedule skips objects whose comparison is
        // turned off.
        DynamicObject offComp = BusinessDataServiceHelper.loadSingle("ctsy_data_comp", "enable",
                new QFilter[]{new QFilter("number", "=", "SET4-OFF")});
        offComp.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{offComp});
        settings(tenant).run("set top10basedata " + domain("isc_database_link", "SET4-K"),
                "set comp_base_data " + domain("isc_data_copy_execution", "SET4-L"), "set frequency 2", "op save");

        // System.err is swapped for a buffer that catches the start log of the deletion task, and
        // it is restored in finally so that a failing run cannot leave later tests writing into
        // the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        Session session;
        try {
            session = new Session().run("schedule CTSY_BD_COMP_SCHEMA_SET4", "task kd.bos.base.ctsy.task.CtsyBaseDataCompResultDelTask");
        } finally {
            System.setErr(err);
        }
        // One scheduled run produces exactly one sch_task for this schedule.
        assertTrue(session.output().contains("[task] kd.bos.base.ctsy.task.CtsyBaseDataCompTask done"), session.output());
        assertEquals(1, QueryServiceHelper.query("sch_task", "id", new QFilter[]{new QFilter("schedule.number", "=",
                "CTSY_BD_COMP_SCHEMA_SET4")}).size());
        for (DynamicObject comp : Arrays.asList(keyComp, listComp)) {
            DynamicObject exe = QueryServiceHelper.queryOne("isc_data_comp_exe", "start_time,end_time",
                    new QFilter[]{new QFilter("data_comp", "=", comp.getPkValue())});
            // Frequency 2 makes the window two days long: 2 × 24 × 3600 × 1000 = 172,800,000 ms
            // between start and end.
            assertEquals(2 * 24 * 3600 * 1000L, exe.getDate("end_time").getTime() - exe.getDate("start_time").getTime());
        }
        assertTrue(QueryServiceHelper.query("isc_data_comp_exe", "id", new QFilter[]{new QFilter("data_comp", "in",
                Arrays.asList(off.getPkValue(), distributed.getPkValue()))}).isEmpty());
        assertTrue(new String(log.toByteArray(), StandardCharsets.UTF_8).contains("多租户数据对比历史数据删除任务执行开始。"));
    }
}
