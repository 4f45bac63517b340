/*
 * Drives the ctsy_comp_monitor page of one tenant and the lists it opens, on data built by
 * MonitorData. That data is comparisons whose runs give a total, a success count and failed record
 * ids, plus domains chosen as key or compare objects in the monitor's setting. The checks cover
 * the tenant card totals, the pies and labels of each key object slot, and the pending failure
 * count. They also cover the compare object result list with its filters and sorts, the day
 * windows, and the marking or retrying of failures. Each test uses its own tenant code, so the
 * rows of one test stay out of the counts of another.
 */
package kd.bos.base.ctsy.formplugin;

import static kd.bos.base.ctsy.formplugin.MonitorData.comparison;
import static kd.bos.base.ctsy.formplugin.MonitorData.domain;
import static kd.bos.base.ctsy.formplugin.MonitorData.executed;
import static kd.bos.base.ctsy.formplugin.MonitorData.run;
import static kd.bos.base.ctsy.formplugin.MonitorData.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.Fixtures.Session;
import standin.View;

/** The comparison monitor page and the failed results list it opens, driven as the console drives them. */
class CtsyCompMonitorPluginTest {

    /** Opens the monitor on the tenant and gives it a setting: key objects (ids joined by commas, in rank order), compare objects, daily. */
    private static Session monitor(DynamicObject tenant, Object keyObjects, Object... compareObjects) {
        // The final close returns to the monitor, which then shows the saved setting that the
        // tests read right after.
        return new Session().run("open ctsy_comp_monitor", "node " + tenant.getPkValue(), "click setting_btn",
                "set top10basedata " + keyObjects, "set comp_base_data " + Arrays.stream(compareObjects).map(String::valueOf)
                        .collect(Collectors.joining(",")), "set frequency 1", "op save", "close");
    }

    private static String text(View view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    /** The tenant's card: success and fail totals. */
    private static List<Long> card(View view, DynamicObject tenant) {
        // The card row is found by tenant_id as a string, and get() throws if the tenant has no
        // card.
        DynamicObject card = view.getModel().getEntryEntity("tenant_card").stream()
                .filter(row -> String.valueOf(tenant.getPkValue()).equals(row.getString("tenant_id"))).findFirst().get();
        return Arrays.asList(card.getLong("success_send"), card.getLong("fail_send"));
    }

    private static String pie(View view, int slot) {
        PieChart chart = view.getControl("piechartap" + slot);
        // Gives the chart name and its first series, e.g. "2 [失败=2]" for a key object with two
        // failures.
        return chart.getName().getLocaleValue() + " " + Arrays.toString(chart.getSeries().get(0).getData());
    }

    /** The rows of a list shown on the view, each as "entityid count success fail", or its ids for another list. */
    private static List<String> rows(View view, String list) {
        // Only result rows carry entityid, so a failure or log list is read as its ids.
        return ((BillList) view.getControl(list)).getData().stream().map(row -> row.containsProperty("entityid")
                ? row.get("entityid") + " " + row.get("count") + " " + row.get("success_count") + " " + row.get("fail_count")
                : String.valueOf(row.get("id"))).collect(Collectors.toList());
    }

    @Test
    void theMonitorShowsTheTenantsTotalsKeyObjectsPendingFailuresAndCompareObjects() {
        DynamicObject tenant = tenant("MON1");
        // Ranked against their hash order, which puts sch_task first.
        Object first = domain("isc_job_inst", "重点对象MON1");
        Object keys = first + "," + domain("sch_task", "第二对象MON1");
        Object compared = domain("isc_data_source", "对比对象MON1");
        DynamicObject keyComp = comparison(tenant, "MON1-K", "isc_job_inst");
        // The three runs give 8+3+5=16 successes and 2+1+1=4 failures, which are the card's two
        // totals.
        run(keyComp, 1L, 0, 10, 8, "k1", "k2");
        run(comparison(tenant, "MON1-S", "sch_task"), 3L, 0, 4, 3, "s1");
        run(comparison(tenant, "MON1-L", "isc_data_source"), 2L, 0, 6, 5, "l1");

        Session session = new Session().run("open ctsy_comp_monitor", "node " + tenant.getPkValue());
        // Before any setting exists the page shows the tip that no schedule is set, yet the card
        // already totals every comparison.
        assertTrue(session.view().tips.contains("当前租户没有设置对比定时任务。"));
        assertEquals(Arrays.asList(16L, 4L), card(session.view(), tenant));
        session = monitor(tenant, keys, compared);
        View view = session.view();
        assertEquals(Arrays.asList(16L, 4L), card(view, tenant));
        // Slot 1 is the first ranked key object, isc_job_inst with k1 and k2, and slot 2 is
        // sch_task with s1. Their labels give successes and totals: 8 of 10 and 3 of 4.
        assertEquals(Arrays.asList("2 [失败=2]", "1 [失败=1]"), Arrays.asList(pie(view, 1), pie(view, 2)));
        assertEquals(Arrays.asList("重点对象MON1", "8", "10", "第二对象MON1", "3", "4"), Arrays.asList(text(view, "top1_entity"),
                text(view, "top1_success"), text(view, "top1_total"), text(view, "top2_entity"), text(view, "top2_success"),
                text(view, "top2_total")));
        // All four failed ids count as pending, whether they belong to key or compare objects.
        assertEquals("待处理失败记录(4)", text(view, "fail_record"));
        // Only the compare object is listed, with a total of 6, 5 successes and 6-5=1 failure.
        assertEquals(Arrays.asList("isc_data_source 6 5 1"), rows(view, "comp_result_list"));

        // Saving with only the first key object sets slot 2 back to the label 基础资料 and the total
        // 0.
        session.run("click setting_btn", "set top10basedata " + first, "op save", "close");
        assertEquals(Arrays.asList("重点对象MON1", "基础资料", "0"), Arrays.asList(text(view, "top1_entity"),
                text(view, "top2_entity"), text(view, "top2_total")), "a slot no longer set is reset");
    }

    @Test
    void pendingFailuresAreMarkedPassedOrRetriedFromTheFailureList() {
        DynamicObject tenant = tenant("MON5");
        // The execution has a total of 3, one success and the failures f1 and f2; its id finds
        // their detail rows, sorted by id.
        long exe = executed(tenant, "MON5-K", "isc_job_inst", 3, 1, "f1", "f2");
        Session session = monitor(tenant, domain("isc_job_inst", "重点对象MON5"));
        List<String> failed = QueryServiceHelper.query("ctsy_bd_comp_result_det", "id", new QFilter[]{new QFilter("iscresid", "=", exe)},
                "id").stream().map(r -> r.getString("id")).collect(Collectors.toList());

        session.run("click fail_record", "op mark_passed", "op batch_retry");
        assertEquals(failed, rows(session.view(), "billlistap"));
        // With no row selected, both operations stop at the same tip.
        assertEquals(Arrays.asList("请选择要执行的数据。", "请选择要执行的数据。"), session.view().tips);
        session.run("select " + failed.get(0), "op mark_passed", "select " + failed.get(1), "op batch_retry");
        assertEquals(Arrays.asList("标记通过 success pks=[" + failed.get(0) + "]", "批量重试 success pks=[" + failed.get(1) + "]"),
                session.view().messages);
        // "1" is the service's passed status and "2" is its retried status.
        assertEquals(Arrays.asList("1", "2"), QueryServiceHelper.query("ctsy_bd_comp_result_det", "status",
                new QFilter[]{new QFilter("iscresid", "=", exe)}, "id").stream().map(r -> r.getString("status")).collect(Collectors.toList()));
        session.run("close", "click refresh_btn");
        // Neither status counts as pending, so after the refresh the count drops from 2 to 0.
        assertEquals("待处理失败记录(0)", text(session.view(), "fail_record"));
    }

    @Test
    void cardsPiesAndTheirDrillDownsFollowTheChosenWindow() {
        DynamicObject tenant = tenant("MON2");
        DynamicObject comp = comparison(tenant, "MON2-K", "sch_task");
        run(comp, 21L, 0, 4, 3, "n1");
        // Run 21 falls in the default window, while run 22, with 2 as its third argument, only
        // counts once the three-day window is chosen.
        run(comp, 22L, 2, 5, 1, "o1", "o2", "o3", "o4");
        Session session = monitor(tenant, domain("sch_task", "重点对象MON2"));
        View view = session.view();
        assertEquals(Arrays.asList(3L, 1L), card(view, tenant));
        assertEquals(Arrays.asList("1 [失败=1]", "4"), Arrays.asList(pie(view, 1), text(view, "top1_total")));
        // The pending count ignores the window: n1 plus o1 to o4 give 5.
        assertEquals("待处理失败记录(5)", text(view, "fail_record"));
        session.run("click piechartap1");
        // The pie drills down to the single failure of run 21.
        assertEquals(1, rows(session.view(), "billlistap").size());

        session.run("close", "click day3");
        // Three days add run 22: successes become 3+1=4, failures 1+4=5, and top1 becomes 4 of
        // 4+5=9.
        assertEquals(Arrays.asList(4L, 5L), card(view, tenant));
        assertEquals(Arrays.asList("5 [失败=5]", "4", "9"), Arrays.asList(pie(view, 1), text(view, "top1_success"), text(view, "top1_total")));
        // The chosen day label turns #276FF5 and the previous one goes back to #212121.
        assertEquals("#276FF5", view.controlMetadata.get("day3").get("fc"));
        assertEquals("#212121", view.controlMetadata.get("day1").get("fc"));
        int row = view.getModel().getEntryEntity("tenant_card").stream().map(r -> r.getString("tenant_id")).collect(Collectors.toList())
                .indexOf(String.valueOf(tenant.getPkValue()));
        // The card drill-down follows the window too and lists all five failures.
        session.run("card tenant_card " + row);
        assertEquals(5, rows(session.view(), "billlistap").size());
    }

    @Test
    void theResultListIsFilteredAndSortedOnTheComputedCounts() {
        DynamicObject tenant = tenant("MON3");
        run(comparison(tenant, "MON3-A", "isc_database_link"), 31L, 0, 9, 6, "a1", "a2", "a3");
        run(comparison(tenant, "MON3-B", "isc_metadata_schema"), 32L, 0, 2, 2);
        run(comparison(tenant, "MON3-C", "isc_data_copy_execution"), 33L, 2, 7, 7);
        // Run 33 lies outside the default window, and the domain id of its object is kept so the
        // test can delete it later.
        Object dropped = domain("isc_data_copy_execution", "MON3-C");
        Session session = monitor(tenant, domain("isc_job_mutex", "MON3-K"), domain("isc_database_link", "MON3-A"),
                domain("isc_metadata_schema", "MON3-B"), dropped);
        String list = " comp_result_list";

        // A fail_count filter keeps only isc_database_link, whose 9-6=3 is the only positive
        // count.
        session.run("filter fail_count > 0" + list);
        assertEquals(Arrays.asList("isc_database_link 9 6 3"), rows(session.view(), list.trim()));
        // An empty filter clears the previous one. count >= 2 then keeps B and A but not C, whose
        // counts are empty in this window, and count ascending puts 2 before 9.
        session.run("filter" + list, "filter count >= 2" + list, "sort count asc in" + list);
        assertEquals(Arrays.asList("isc_metadata_schema 2 2 0", "isc_database_link 9 6 3"), rows(session.view(), list.trim()));
        session.run("filter" + list, "sort fail_count desc,count asc in" + list);
        // Sorting by fail_count descending and then count ascending puts A's 3 first, C's empty
        // row next and B's 0 last.
        assertEquals(Arrays.asList("isc_database_link 9 6 3", "isc_data_copy_execution null null null", "isc_metadata_schema 2 2 0"),
                rows(session.view(), list.trim()));
        session.run("click day3");
        // In the three-day window C has counts 7, 7 and 0.
        assertTrue(rows(session.view(), list.trim()).contains("isc_data_copy_execution 7 7 0"));

        DeleteServiceHelper.delete("ctsy_domain", new QFilter[]{new QFilter("id", "=", dropped)});
        session.run("click refresh_btn");
        // C leaves the list once its domain is deleted and the page is refreshed.
        assertEquals(Arrays.asList("isc_database_link 9 6 3", "isc_metadata_schema 2 2 0"), rows(session.view(), list.trim()));
    }

    @Test
    void aResultRowOpensItsFailuresAndLogAndIsRetried() {
        DynamicObject tenant = tenant("MON4");
        long exe = executed(tenant, "MON4-L", "isc_data_source", 5, 3, "r1", "r2");
        Session session = monitor(tenant, domain("isc_job_inst", "MON4-K"), domain("isc_data_source", "MON4-L"));
        Object result = ((BillList) session.view().getControl("comp_result_list")).getData().get(0).get("id");

        // The link on the fail_count cell opens the two failed records, r1 and r2.
        session.run("link fail_count " + result + " comp_result_list");
        assertEquals(2, rows(session.view(), "billlistap").size());
        session.run("close", "op view_log");
        // view_log opens the execution's detail log list, which has one row.
        assertEquals("isc_data_comp_exe_det", session.view().getEntity());
        assertEquals(1, rows(session.view(), "billlistap").size());
        session.run("close", "op retry");
        // Retry reports the execution id, and afterwards a second execution of MON4-L exists.
        assertEquals("[ success pks=[" + exe + "]]", session.view().messages.toString());
        assertEquals(2, QueryServiceHelper.query("isc_data_comp_exe", "id",
                new QFilter[]{new QFilter("data_comp.number", "=", "MON4-L")}).size());
    }
}
