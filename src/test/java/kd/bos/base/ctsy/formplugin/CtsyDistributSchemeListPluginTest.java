/*
 * Drives the distribution scheme list through Session commands and checks each toolbar item
 * against the stored triggers, links and executions. The saved helper creates schemes through the
 * form, so their triggers exist before the list opens. Fixtures.saved writes other records
 * directly to produce incomplete schemes. Assertions read the list View's tips, errors and
 * successes, the session output, and SchemeFixtures queries such as triggerStates, links and
 * executions.
 */
package kd.bos.base.ctsy.formplugin;

import static kd.bos.base.ctsy.formplugin.SchemeFixtures.executions;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.links;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.scheme;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.schemeId;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.triggerStates;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.View;

/** The list of distribution schemes. */
class CtsyDistributSchemeListPluginTest {

    /**
     * Opens a new form on the fixture scheme, applies the semicolon-separated commands in order
     * and then saves; for example "set manual_switch 1;set event_switch 1" becomes two run
     * arguments ahead of op save.
     */
    private static Session saved(String number, DynamicObject copy, String switches, DynamicObject... tenants) {
        return new Session().run(scheme(number, "bos_org", copy, tenants)).run(switches.split(";")).run("op save");
    }

    @Test
    void newNeedsAGroupNodeAndDisableEnableDeleteReachTheTriggers() {
        DynamicObject copy = SchemeFixtures.dataCopy("S4-DC", "bos_org");
        saved("S4", copy, "set manual_switch 1;set event_switch 1;set events save", SchemeFixtures.tenant("S4A"));
        DynamicObject group = Fixtures.saved("ctsy_scheme_group", "number", "S4-G", "name", "分组S4");
        long id = schemeId("S4");
        // tblcopy with no node chosen gives the tip to pick a concrete master data type; once the
        // group node is selected, tblnew opens the scheme form.
        Session session = new Session().run("list ctsy_distribut_scheme", "item tblcopy");
        View list = session.view();
        assertEquals("请选择具体的主数据类型。", list.tips.get(0));
        session.run("node " + group.getPkValue(), "item tblnew");
        assertEquals("ctsy_distribut_scheme", session.view().getFormShowParameter().getFormId());

        // Disable and enable switch both tenant triggers, read as number=state; delete first turns
        // them off, then removes the trigger links and the scheme itself.
        session.run("close", "select " + id, "item tbldisable");
        assertEquals(Arrays.asList("S4_EVENT_S4A=0", "S4_MANUAL_S4A=0"), triggerStates("S4"));
        session.run("item tblenable");
        assertEquals(Arrays.asList("S4_EVENT_S4A=1", "S4_MANUAL_S4A=1"), triggerStates("S4"));
        session.run("item tbldel");
        assertEquals(Arrays.asList("S4_EVENT_S4A=0", "S4_MANUAL_S4A=0"), triggerStates("S4"));
        assertTrue(QueryServiceHelper.query("ctsy_dist_trigger", "id", new QFilter[]{new QFilter("distid", "=", id)}).isEmpty());
        assertTrue(QueryServiceHelper.query("ctsy_distribut_scheme", "id", new QFilter[]{new QFilter("id", "=", id)}).isEmpty());
    }

    @Test
    void executeFromTheListBuildsOrReusesEachTenantsManualTrigger() {
        DynamicObject copy = SchemeFixtures.dataCopy("S4E-DC", "bos_org");
        saved("S4E", copy, "set event_switch 1;set events save;addrow params_entryentity;set params_name orgno 0;"
                + "set params_value 002 0", SchemeFixtures.tenant("S4EA"));
        saved("S4F", copy, "set enable 0;set manual_switch 1", SchemeFixtures.tenant("S4FA"));
        // Execute with no selection gives the select-data tip. With S4E and the disabled S4F
        // selected together, the whole request is refused with the not-enabled tip, and S4E
        // records nothing from it. S4E alone then gets one asynchronous and one synchronous
        // execution.
        Session session = new Session().run("list ctsy_distribut_scheme", "item execute",
                "select " + schemeId("S4E") + "," + schemeId("S4F"), "item execute",
                "select " + schemeId("S4E"), "item execute", "item syncexecute");
        View list = session.view();
        assertEquals(Arrays.asList("请选择要执行的数据。", "分发方案未启用。"), list.tips);
        // S4E was saved with only events on, yet executing it builds a manual trigger and link
        // beside the event one, and state 1 shows both enabled.
        assertEquals(Arrays.asList("S4E_EVENT_S4EA=1", "S4E_MANUAL_S4EA=1"), triggerStates("S4E"));
        assertEquals(Arrays.asList("S4EA/event", "S4EA/manual"), links("S4E"));
        assertEquals(Arrays.asList("S4E_MANUAL_S4EA {\"orgno\":\"002\",\"orgid\":\"\"} false", "S4E_MANUAL_S4EA {\"orgno\":\"002\",\"orgid\":\"\"} true"),
                executions("S4E"), session.output());

        // Three incomplete schemes: S4G has a tenant with no connection, S4H has no data copy, and
        // S4I has neither tenants nor a copy.
        DynamicObject bare = Fixtures.saved("ctsy_tenant", "number", "S4GA", "name", "无连接", "tenanttype", "1");
        DynamicObject unlinked = Fixtures.saved("ctsy_distribut_scheme", "number", "S4G", "enable", "1", "manual_switch", true,
                "iscdataid", copy.getPkValue(), "multenantid", new Object[]{bare.getPkValue()});
        DynamicObject noCopy = Fixtures.saved("ctsy_distribut_scheme", "number", "S4H", "enable", "1",
                "multenantid", new Object[]{bare.getPkValue()});
        DynamicObject gone = Fixtures.saved("ctsy_distribut_scheme", "number", "S4I", "enable", "1");
        // The expected errors come in order: S4I has no target tenants, S4G has no tenant data
        // source, and disabling S4H reports an integration scheme problem. S4I is deleted after it
        // is selected, so tbldel gives the data-no-longer-exists tip.
        Session refused = new Session().run("list ctsy_distribut_scheme", "select " + gone.getPkValue(), "item execute",
                "select " + unlinked.getPkValue(), "item execute",
                "select " + noCopy.getPkValue(), "item tbldisable", "select " + gone.getPkValue());
        DeleteServiceHelper.delete("ctsy_distribut_scheme", new QFilter[]{new QFilter("id", "=", gone.getPkValue())});
        refused.run("item tbldel");
        assertEquals(Arrays.asList("分发方案的目标租户为空。", "租户连接数据源不存在。", "数据集成方案异常。"), refused.view().errors,
                refused.output());
        assertEquals(Collections.emptyList(), refused.view().successes);
        assertEquals(Arrays.asList("数据已不存在，请刷新页面。"), refused.view().tips);
        // The refused execute of S4G must not leave any trigger behind.
        assertEquals(Collections.emptyList(), triggerStates("S4G"));
    }

    @Test
    void listOpensFilteredListsClassifiesExportsAndGeneratesRules() {
        DynamicObject copy = SchemeFixtures.dataCopy("S4L-DC", "bos_org");
        saved("S4L", copy, "set manual_switch 1;addrow params_entryentity;set params_name orgno 0;set params_value 003 0",
                SchemeFixtures.tenant("S4LA"));
        DynamicObject group = Fixtures.saved("ctsy_scheme_group", "number", "S4L-G", "name", "分组S4L");
        DynamicObject withoutTrigger = Fixtures.saved("ctsy_distribut_scheme", "number", "S4M", "iscdataid", copy.getPkValue());
        long id = schemeId("S4L");
        long trigger = QueryServiceHelper.queryOne("isc_data_copy_trigger", "id",
                new QFilter[]{new QFilter("number", "=", "S4L_MANUAL_S4LA")}).getLong("id");
        // viewisctrigger opens the trigger list filtered by the manual trigger's id, and
        // show_executions filters logs by the data copy. batchclassification moves the scheme into
        // the chosen group, and export writes the rows, parameters included, to the output. For
        // S4M, which has no trigger, viewisctrigger gives the tip that the start scheme does not
        // exist.
        Session session = new Session().run("list ctsy_distribut_scheme", "select " + id, "item viewisctrigger", "close",
                "item show_executions", "close", "op batchclassification", "select " + group.getPkValue(), "ok", "export",
                "select " + withoutTrigger.getPkValue(), "item viewisctrigger");
        String out = session.output();
        assertTrue(out.contains("list isc_data_copy_trigger page=") && out.contains("filter=[id in [" + trigger + "]]"), out);
        assertTrue(out.contains("filter=[data_copy_schama in [" + copy.getPkValue() + "]]"), out);
        assertEquals(group.getPkValue(), QueryServiceHelper.queryOne("ctsy_distribut_scheme", "group",
                new QFilter[]{new QFilter("id", "=", id)}).getLong("group"));
        assertTrue(out.contains("number=S4L,") && out.contains("params_name=orgno"), out);
        View list = session.view();
        assertEquals(Arrays.asList("批量分类成功。"), list.successes);
        assertEquals("分发启动方案不存在。", list.tips.get(0));

        // The comparison record is deleted first, so finding it afterwards proves generate_rule
        // created it again; its number contains bos_org and the tenant number S4LA.
        QFilter[] mirror = {new QFilter("number", "=", "KD_CTSY_bos_org(CURRENT-S4LA)")};
        DeleteServiceHelper.delete("ctsy_data_comp", mirror);
        session.run("select " + id, "op generate_rule");
        assertNotNull(QueryServiceHelper.queryOne("ctsy_data_comp", "id", mirror));
        assertEquals("生成转换规则成功。", list.successes.get(1));

        // User 101 lacks rights on the group classification, so each of the three buttons gives
        // its permission error in click order; the finally block restores user 100 even if run
        // throws.
        RequestContext.get().setCurrUserId(101L);
        Session denied;
        try {
            denied = new Session().run("list ctsy_distribut_scheme", "click btnnew", "click btnedit", "click btndel");
        } finally {
            RequestContext.get().setCurrUserId(100L);
        }
        assertEquals(Arrays.asList("无“主数据分类”的“新增”权限，请联系管理员。", "无“主数据分类”的“修改”权限，请联系管理员。",
                "无“主数据分类”的“删除”权限，请联系管理员。"), denied.view().errors);
    }
}
