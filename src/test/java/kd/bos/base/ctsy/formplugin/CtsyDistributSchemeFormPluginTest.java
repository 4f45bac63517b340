/*
 * Drives the distribution scheme form through scripted Session commands and checks what it shows
 * and stores. Each test builds fixtures with SchemeFixtures and feeds commands to Session.run. It
 * then reads the View's model, tips, errors and successes, and the session's output log. Commands
 * in one run call happen in sequence, so each step sees the state the earlier ones left; the first
 * test relies on this to show pickers filtering by the chosen object, dialog results written back,
 * and dependant fields cleared. The other two tests check which executions reach each tenant's
 * manual trigger and which are refused, with which message.
 */
package kd.bos.base.ctsy.formplugin;

import static kd.bos.base.ctsy.formplugin.SchemeFixtures.executions;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.scheme;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.schemeId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Db;
import standin.Fixtures.Session;
import standin.View;

/** The distribution scheme form. */
class CtsyDistributSchemeFormPluginTest {

    /**
     * Joins the values of the events combo's items with commas, so a combo with no items gives the
     * empty string; the tests compare it with "save,audit" to see which events the form offers for
     * the chosen object.
     */
    private static String events(View view) {
        return ((ComboEdit) view.getControl("events")).getComboItems().stream()
                .map(i -> String.valueOf(i.getValue())).collect(Collectors.joining(","));
    }

    @Test
    void theFormFiltersClearsDependantsAndWritesBackItsDialogs() {
        DynamicObject copy = SchemeFixtures.dataCopy("S1-DC", "bos_org");
        Session session = new Session().run("open ctsy_distribut_scheme");
        View view = session.view();
        // The first iscdataid picker opens before distributionobject is set and is expected to
        // carry the always-false filter 1 = 0; after bos_org is chosen, the same picker filters on
        // target_schema.number. An interval of 2 is expected to become the schedule cron 0 0/30 *
        // * * ?. Clicking filter_column on row 0 opens the field dialog with that row index and
        // the copy's source_schema_id as parameters.
        session.run("f7 iscdataid", "close", "set distributionobject bos_org", "f7 iscdataid", "close", "f7 multenantid", "close",
                "set interval 2", "set iscdataid " + copy.getPkValue(), "addrow filter_entries", "rows filter_entries 0",
                "click filter_column");
        String out = session.output();
        assertTrue(out.contains("[picker] iscdataid filter=[1 = 0]"), out);
        assertTrue(out.contains("[picker] iscdataid filter=[target_schema.number = bos_org]"), out);
        assertTrue(out.contains("[picker] multenantid filter=[tenanttype != 0]"), out);
        assertTrue(out.contains("caption=选择字段属性 params={\"$row\":0,\"id\":"
                + copy.getLong("source_schema_id") + "}"), out);
        assertEquals("0 0/30 * * * ?", view.getModel().getValue("schedule"));
        assertEquals("save,audit", events(view));

        // The return command feeds a dialog result back; its $row key of 0 sends name and 名称 into
        // the first row, while the second row gets only number by hand and is expected to have its
        // label 编码 filled by the form.
        session.run("return {\"$row\":0,\"number\":\"name\",\"name\":\"名称\"}", "addrow filter_entries",
                "set filter_column number 1", "click ts_expr", "return {\"assert_condition\":\"src.name = tar.name\"}");
        assertEquals(Arrays.asList("name 名称", "number 编码"), view.getModel().getEntryEntity("filter_entries").stream()
                .map(r -> r.getString("filter_column") + " " + r.getString("filter_label")).collect(Collectors.toList()));
        assertEquals("src.name = tar.name", view.getModel().getValue("ts_expr"));
        assertTrue(session.output().contains("[open] assert_condition_design page="), session.output());

        // The first delete runs before any row exists or is selected and must only give the
        // select-data tip; after two adds and deleting the selected row 0, exactly one row
        // remains.
        session.run("op delete_param_entry", "op add_param_entry", "set params_name p1 0", "op add_param_entry",
                "rows params_entryentity 0", "op delete_param_entry");
        assertEquals("请选择要执行的数据。", view.tips.get(0));
        assertEquals(1, view.getModel().getEntryRowCount("params_entryentity"));

        // Clearing iscdataid is expected to clear events, remove every filter row and empty the
        // events combo.
        session.run("set events save", "set iscdataid null");
        assertNull(view.getModel().getValue("events"));
        assertEquals(0, view.getModel().getEntryRowCount("filter_entries"));
        assertEquals("", events(view));
        // Changing distributionobject after a copy is chosen clears iscdataid and resets ts_expr
        // to the empty string.
        session.run("set iscdataid " + copy.getPkValue(), "set distributionobject bos_adminorg");
        assertNull(view.getModel().getValue("iscdataid"));
        assertEquals("", view.getModel().getValue("ts_expr"));
    }

    /**
     * Saves scheme S3 with manual start on, one parameter and two tenants, reopens it by id, then
     * runs an asynchronous and a synchronous execution.
     */
    @Test
    void executeStartsEachTenantsManualTriggerWithTheSchemesParameters() {
        DynamicObject copy = SchemeFixtures.dataCopy("S3-DC", "bos_org");
        new Session().run(scheme("S3", "bos_org", copy, SchemeFixtures.tenant("S3A"), SchemeFixtures.tenant("S3B")))
                .run("set manual_switch 1", "addrow params_entryentity", "set params_name orgno 0", "set params_value 001 0", "op save");

        Session session = new Session().run("open ctsy_distribut_scheme " + schemeId("S3"));
        View view = session.view();
        // The reopened form shows orgno=001 and also an orgid row with an empty value, which the
        // form is expected to add; ts_expr comes back with the modifytime comparison.
        assertEquals("orgno=001,orgid=", view.getModel().getEntryEntity("params_entryentity").stream()
                .map(r -> r.getString("params_name") + "=" + r.getString("params_value")).collect(Collectors.joining(",")));
        assertEquals("src.modifytime <= tar.modifytime", view.getModel().getValue("ts_expr"));
        assertEquals("save,audit", events(view));

        // Each of execute and syncexecute starts the manual trigger of every tenant, in tenant
        // order, with the parameters as JSON. The trailing false or true in each recorded
        // execution separates the two operations, and each operation gives one success message.
        session.run("op execute", "op syncexecute");
        assertEquals(Arrays.asList("S3_MANUAL_S3A {\"orgno\":\"001\",\"orgid\":\"\"} false", "S3_MANUAL_S3B {\"orgno\":\"001\",\"orgid\":\"\"} false",
                "S3_MANUAL_S3A {\"orgno\":\"001\",\"orgid\":\"\"} true", "S3_MANUAL_S3B {\"orgno\":\"001\",\"orgid\":\"\"} true"), executions("S3"), session.output());
        assertEquals(Arrays.asList("分发方案执行成功，点击查看执行结果日志。", "分发方案执行成功，点击查看执行结果日志。"), view.successes);
        // show_executions is expected to open the log list filtered by the scheme's data copy id.
        session.run("op show_executions");
        assertTrue(session.output().contains("filter=[data_copy_schama in ["
                + copy.getPkValue() + "]]"), session.output());
    }

    /**
     * Walks one scheme through each refusal in turn, so the order of tips and errors asserted at
     * the end follows the order of the execute commands.
     */
    @Test
    void executeRefusesUnsavedOffDisabledOrUnlinkedSchemes() {
        DynamicObject copy = SchemeFixtures.dataCopy("S3R-DC", "bos_org");
        // Execute meets these refusals in order: manual start off, then manual start switched on
        // but not yet saved, then the scheme disabled, then the manual trigger disabled through
        // the data copy service.
        Session session = new Session().run(scheme("S3R", "bos_org", copy, SchemeFixtures.tenant("S3RA")))
                .run("set event_switch 1", "set events save", "op save", "op execute", "set manual_switch 1", "op execute",
                        "set enable 0", "op save", "op execute", "set enable 1", "op save",
                        "call iscb/ISCDataCopyService disableTrigger [\"S3R_MANUAL_S3RA\"]", "op execute");
        long id = schemeId("S3R");
        // Copying the manual link row directly in the table gives two manual links for one scheme,
        // which execute reports as an error rather than a tip.
        DynamicObject manualLink = QueryServiceHelper.queryOne("ctsy_dist_trigger", "id",
                new QFilter[]{new QFilter("distid", "=", id), new QFilter("trigger_type", "=", "manual")});
        Db.execute("insert into t_ctsy_disttriggers (fid, fdistidid, ftenantidid, fiscdataidid, ftrigger_type, ftriggeridid) "
                + "select ?, fdistidid, ftenantidid, fiscdataidid, ftrigger_type, ftriggeridid from t_ctsy_disttriggers where fid = ?",
                Db.genLongId(), manualLink.getLong("id"));
        session.run("op execute");
        // With no manual link left, the refusal is a tip; removing the scheme's tenant rows
        // afterwards gives the empty target tenant error.
        DeleteServiceHelper.delete("ctsy_dist_trigger", new QFilter[]{new QFilter("distid", "=", id), new QFilter("trigger_type", "=", "manual")});
        session.run("op execute");
        Db.execute("delete from t_ctsy_distschemetenants where fid = ?", id);
        session.run("op execute");

        View view = session.view();
        assertEquals(Arrays.asList("请先开启人工启动。", "请先保存。", "分发方案未启用。", "集成启动方案未启用。", "启动方案不存在。"),
                view.tips, session.output());
        assertEquals(Arrays.asList("找到多个“人工启动”方式的集成启动方案，请保删除留一个。", "分发方案的目标租户为空。"), view.errors);
        // No refused attempt may record an execution.
        assertTrue(executions("S3R").isEmpty());
    }
}
