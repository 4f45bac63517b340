/*
 * Drives the data comparison list and its run and result dialogs, and checks how each operation
 * carries over to the integration records. Comparisons are built with the form tests' chain and
 * saveComparison. The helpers read both sides: enable joins the two enable flags, and executions
 * counts the runs. The tests cover enabling, disabling and deleting on both sides, how a save
 * finds its scheme, partial failure, runs over a date range, and reuse of result tabs.
 */
package kd.bos.base.ctsy.formplugin;

import static kd.bos.base.ctsy.formplugin.CtsyDataCompFormPluginTest.chain;
import static kd.bos.base.ctsy.formplugin.CtsyDataCompFormPluginTest.isc;
import static kd.bos.base.ctsy.formplugin.CtsyDataCompFormPluginTest.saveComparison;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.View;

/** Operations, runs and results from the data comparison list. */
class CtsyDataCompListPluginTest {

    /**
     * Uses queryOne(...).getLong, so the comparison must exist when this is called.
     */
    private static long id(String number) {
        return QueryServiceHelper.queryOne("ctsy_data_comp", "id", new QFilter[]{new QFilter("number", "=", number)}).getLong("id");
    }

    /**
     * Joins the comparison's enable flag with its scheme's, so "11" means both are enabled and
     * "00" both disabled; the result is null once the comparison row is gone.
     */
    private static String enable(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("ctsy_data_comp", "enable", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.getString("enable") + isc(number).getString("enable");
    }

    /**
     * Counts the execution records of the comparison's integration scheme.
     */
    private static int executions(String number) {
        return QueryServiceHelper.query("isc_data_comp_exe", "id",
                new QFilter[]{new QFilter("data_comp", "=", isc(number).getLong("id"))}).size();
    }

    private static FormShowParameter lastShown(View view) {
        return view.shownForms.get(view.shownForms.size() - 1);
    }

    @Test
    void listOperationsMirrorOntoTheIntegrationSchemes() {
        long[] chain = chain("DO1");
        Session session = saveComparison(saveComparison(new Session(), "DO1", chain[2]), "DO2", chain[2]);
        // A distribution trigger pointing at DO1's scheme shows how deleting the scheme affects a
        // trigger linked to it.
        Fixtures.saved("ctsy_dist_trigger", "number", "DO1-L", "tenantid", chain[0], "compensation", isc("DO1").getLong("id"));
        // One operation on the selected rows changes the comparisons and their schemes together.
        session.run("list ctsy_data_comp", "select " + id("DO1") + "," + id("DO2"), "op disable");
        assertEquals(Arrays.asList("00", "00"), Arrays.asList(enable("DO1"), enable("DO2")));
        session.run("op enable");
        assertEquals(Arrays.asList("11", "11"), Arrays.asList(enable("DO1"), enable("DO2")));

        session.run("op delete");
        assertNull(isc("DO1"));
        assertNull(isc("DO2"));
        // The trigger stays in place and only its compensation is reset to 0.
        assertEquals(0L, QueryServiceHelper.queryOne("ctsy_dist_trigger", "compensation",
                new QFilter[]{new QFilter("number", "=", "DO1-L")}).getLong("compensation"));
        assertTrue(QueryServiceHelper.query("ctsy_data_comp", "id", new QFilter[]{new QFilter("number", "in", Arrays.asList("DO1", "DO2"))}).isEmpty());
    }

    @Test
    void savingFindsTheSchemeByIdThenByNumberAndOperationsDropOnlyWhatFailed() {
        long[] chain = chain("DS1");
        // A disabled scheme already exists with the number DS1.
        DynamicObject existing = Fixtures.saved("isc_data_comp", "number", "DS1", "enable", "0");
        // A comparison with no stored scheme id finds the scheme by its number and reuses it
        // without changing its disabled flag.
        Session session = saveComparison(new Session(), "DS1", chain[2]);
        assertEquals(existing.getPkValue(), isc("DS1").getLong("id"));
        assertEquals("0", isc("DS1").getString("enable"));
        // After the rename the scheme is found by its stored id, so the existing scheme moves to
        // the new number instead of a new one being created.
        session.run("open ctsy_data_comp " + id("DS1"), "set number DS1B", "op save");
        assertEquals(existing.getPkValue(), isc("DS1B").getLong("id"));

        saveComparison(session, "DS2", chain[2]);
        session.run("list ctsy_data_comp", "select " + id("DS1B") + "," + id("DS2"), "op enable");
        assertEquals(Arrays.asList("11", "11"), Arrays.asList(enable("DS1B"), enable("DS2")),
                "a scheme already enabled is not a failed one");

        // An execution on the scheme makes deleting it fail. Only DS1B stays, still enabled, while
        // DS2 is deleted on both sides.
        Fixtures.saved("isc_data_comp_exe", "number", "DS1-RUN", "data_comp", existing.getPkValue());
        session.run("op delete");
        assertTrue(session.view().getLastResult().getAllErrorInfo().stream()
                .anyMatch(e -> "集成云数据对比方案删除失败。".equals(e.getMessage())));
        assertEquals("11", enable("DS1B"));
        assertNull(enable("DS2"));

        // Once the mutex is removed, the batch save has to create it; both rows must end up
        // sharing one mutex rather than getting one each.
        QFilter[] mutex = {new QFilter("number", "=", "ISCB_CTSY_DIST_JOBMUTEX")};
        DeleteServiceHelper.delete("isc_job_mutex", mutex);
        DynamicObject[] batch = {BusinessDataServiceHelper.newDynamicObject("ctsy_data_comp"),
                BusinessDataServiceHelper.newDynamicObject("ctsy_data_comp")};
        batch[0].set("number", "DS3");
        batch[1].set("number", "DS4");
        OperationServiceHelper.executeOperate("save", "ctsy_data_comp", batch, OperateOption.create());
        assertEquals(1, QueryServiceHelper.query("isc_job_mutex", "id", mutex).size(), "one mutex shared by the batch");
        assertEquals(isc("DS3").getString("job_mutex.number"), isc("DS4").getString("job_mutex.number"));
    }

    @Test
    void aComparisonRunsOverTheChosenRangeAndItsResultsOpen() {
        long[] chain = chain("DE1");
        Session session = saveComparison(new Session(), "DE1", chain[2]);
        // Range item 7 gives a window of seven days.
        View list = session.run("list ctsy_data_comp", "select " + id("DE1"), "op enable", "op exec_comp",
                "set datarangeitem 7", "op execute").view();

        FormShowParameter job = lastShown(list);
        assertEquals("isc_job_executor", job.getFormId());
        // The executor form receives the job instance id, and the instance's param holds the
        // execution id as a string.
        DynamicObject inst = QueryServiceHelper.queryOne("isc_job_inst", "param", new QFilter[]{new QFilter("id", "=", job.getCustomParam("jobId"))});
        DynamicObject execution = QueryServiceHelper.queryOne("isc_data_comp_exe", "data_comp,start_time,end_time",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(inst.getString("param")))});
        assertEquals(isc("DE1").getLong("id"), execution.getLong("data_comp"));
        // Dividing the window by 86,400,000 ms per day gives 7.
        assertEquals(7L, (execution.getDate("end_time").getTime() - execution.getDate("start_time").getTime()) / 86_400_000L);

        session.run("op comp_result");
        ListShowParameter results = (ListShowParameter) lastShown(list);
        assertEquals("isc_data_comp_exe", results.getBillFormId());
        // The results list is filtered on the comparison's integration scheme id.
        assertEquals(isc("DE1").getLong("id"), results.getListFilterParameter().getQFilters().get(0).getValue());
    }

    @Test
    void runsStartOnlyForOneEnabledComparisonOverAtMostThirtyDays() {
        long[] chain = chain("DE2");
        Session session = saveComparison(saveComparison(new Session(), "DE2", chain[2]), "DE3", chain[2]);
        // The first run has nothing selected, the second and the result query have two rows
        // selected, and each needs exactly one; after that the single DE2 is refused until it is
        // enabled.
        View list = session.run("list ctsy_data_comp", "op exec_comp", "select " + id("DE2") + "," + id("DE3"), "op exec_comp",
                "op comp_result", "select " + id("DE2"), "op exec_comp").view();
        assertEquals(Arrays.asList("请选择一个对比方案执行对比。", "请选择一个对比方案执行对比。", "请选择一个对比方案进行查询。",
                "请先启用对比方案。"), list.tips);
        OperateOption option = OperateOption.create();
        session.run("op enable");
        // Disabling only the integration scheme gets its own tip, so both sides are checked before
        // a run.
        OperationServiceHelper.executeOperate("disable", "isc_data_comp", new Object[]{isc("DE2").getLong("id")}, option);
        session.run("op exec_comp");
        assertEquals("请先启用集成的对比方案。", list.tips.get(4));

        OperationServiceHelper.executeOperate("enable", "isc_data_comp", new Object[]{isc("DE2").getLong("id")}, option);
        View dialog = session.run("op exec_comp").view();
        // The date fields start disabled; range item 0, used next, takes explicit start and end
        // dates.
        assertEquals(Boolean.FALSE, dialog.enabled.get("daterange"));
        // Executing with no dates is refused, and a 31-day span is then refused for going over the
        // 30-day limit.
        session.run("set datarangeitem 0", "op execute", "set startdate 2026-01-01", "set enddate 2026-02-01", "op execute");
        assertEquals(Arrays.asList("请设置对比的时间范围。", "自定义时间范围超过30天。"), dialog.tips);
        // A 30-day span passes the checks, and nothing runs until execute is pressed.
        session.run("op close", "op exec_comp", "set datarangeitem 0", "set startdate 2026-01-01", "set enddate 2026-01-31");
        assertEquals(0, executions("DE2"));
        // Disabling the scheme while the dialog is open is caught at execute time, and the error
        // shows on the list.
        OperationServiceHelper.executeOperate("disable", "isc_data_comp", new Object[]{isc("DE2").getLong("id")}, option);
        session.run("op execute");
        assertEquals("集成对比方案未启用：DE2", list.errors.get(0));
        OperationServiceHelper.executeOperate("enable", "isc_data_comp", new Object[]{isc("DE2").getLong("id")}, option);
        session.run("op exec_comp", "set datarangeitem 0", "set startdate 2026-01-01", "set enddate 2026-01-31", "op execute");
        assertEquals(1, executions("DE2"));
    }

    @Test
    void resultsReuseTheOpenTabOfTheSameComparisonOnly() {
        long[] chain = chain("DR1");
        Session session = saveComparison(saveComparison(new Session(), "DR1", chain[2]), "DR2", chain[2]);
        View home = session.run("home").view();
        ListShowParameter finished = new ListShowParameter();
        finished.setBillFormId("isc_data_comp_exe");
        // A results tab on the same form that filters on state instead of the comparison is opened
        // in a main tab, and it must not be taken for the comparison's own results.
        finished.getListFilterParameter().setQFilters(new ArrayList<>(Collections.singletonList(new QFilter("state", "=", "FINISHED"))));
        finished.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        home.showForm(finished);
        View list = session.run("list ctsy_data_comp").view();
        Tab tabs = home.getControl("_submaintab_");

        // "use" sends the following commands back to the list view, found by its index among the
        // open views.
        session.run("use " + View.openViews().indexOf(list), "select " + id("DR1"), "op comp_result");
        // A new tab is opened for DR1 next to the state-filtered one.
        assertEquals(4, tabs.getItems().size(), "a tab filtered on another field is not the comparison's");
        String first = tabs.getItems().get(3).getKey();
        // Asking again for the same comparison adds no tab and makes its existing tab the current
        // one.
        session.run("use " + View.openViews().indexOf(list), "op comp_result");
        assertEquals(4, tabs.getItems().size());
        assertEquals(first, tabs.getCurrentTab());
        session.run("use " + View.openViews().indexOf(list), "select " + id("DR2"), "op comp_result");
        // A different comparison gets a tab of its own, filtered on its own scheme id.
        assertEquals(5, tabs.getItems().size());
        ListShowParameter second = (ListShowParameter) View.page(tabs.getItems().get(4).getKey()).getFormShowParameter();
        assertEquals(isc("DR2").getLong("id"), second.getListFilterParameter().getQFilters().get(0).getValue());
    }
}
