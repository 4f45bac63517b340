/*
 * Saves distribution schemes through form lines built by SchemeFixtures.scheme, then checks the
 * triggers, tenant links and comparisons the save writes. Triggers are found by the number prefix
 * "<scheme>_" and are numbered <scheme>_<TYPE>_<tenant>, one for each tenant and each switch
 * turned on. Links are read from ctsy_dist_trigger by scheme id. The tests cover a first save, a
 * repeat save that must not duplicate rows, the refusals of the form and then of the server
 * validator, and the branches for disabled schemes, schedules, entities without a modify time and
 * tenants whose link or data source is missing.
 */
package kd.bos.base.ctsy.opplugin;

import static kd.bos.base.ctsy.formplugin.SchemeFixtures.links;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.scheme;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.triggerStates;
import static kd.bos.base.ctsy.formplugin.SchemeFixtures.triggers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.ctsy.formplugin.SchemeFixtures;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;

/** Saving a distribution scheme from its form. */
class CtsyDistributSchemeSavePluginTest {

    /**
     * Loads the comparison together with its data_scope rows so scope() can read their columns;
     * the result is null when no row has the number, which the bos_adminorg check further down
     * relies on.
     */
    private static DynamicObject comparison(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, "id,number,group,comp_object,data_copy_trigger,data_scope,"
                + "data_scope.filter_column,data_scope.filter_compare", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * Joins each scope row's column and operator, so "modifytime" with "<" gives "modifytime<";
     * the list then shows the filter's shape without its values.
     */
    private static List<String> scope(DynamicObject comparison) {
        return comparison.getDynamicObjectCollection("data_scope").stream()
                .map(r -> r.getString("filter_column") + r.getString("filter_compare")).collect(Collectors.toList());
    }

    @Test
    void aSavedSchemeHasATriggerPerTenantAndTypeLinksAndAComparisonPerTenant() {
        DynamicObject copy = SchemeFixtures.dataCopy("S2-DC", "bos_org");
        DynamicObject a = SchemeFixtures.tenant("S2A");
        DynamicObject b = SchemeFixtures.tenant("S2B");
        // SchemeFixtures.tenant gives a and b their own link and data source; with the manual and
        // event switches on and the save event chosen, each tenant gets two trigger types.
        Session session = new Session().run(scheme("S2", "bos_org", copy, a, b))
                .run("set manual_switch 1", "set event_switch 1", "set events save", "op save");

        // triggerStates orders by number, so EVENT rows come before MANUAL rows; "=1" means
        // enabled because the scheme itself is enabled.
        assertEquals(Arrays.asList("S2_EVENT_S2A=1", "S2_EVENT_S2B=1", "S2_MANUAL_S2A=1", "S2_MANUAL_S2B=1"),
                triggerStates("S2"), session.output());
        DynamicObjectCollection triggers = triggers("S2");
        assertEquals("方案S2_事件触发_租户S2A", triggers.get(0).getString("name"));
        assertEquals("方案S2_人工启动_租户S2B", triggers.get(3).getString("name"));
        // Tenant a's event trigger targets the data source that hangs off a's isclinkid, found by
        // source().
        assertEquals(source(a), triggers.get(0).getLong("new_target_system"));
        assertEquals(Arrays.asList("S2A/event", "S2A/manual", "S2B/event", "S2B/manual"), links("S2"));
        // Comparison numbers follow KD_CTSY_<entity>(CURRENT-<tenant number>), and the
        // isc_data_comp points at that tenant's event trigger, the first trigger by number.
        DynamicObject isc = comparison("isc_data_comp", "KD_CTSY_bos_org(CURRENT-S2A)");
        assertEquals(triggers.get(0).getLong("id"), isc.getDynamicObject("data_copy_trigger").getPkValue());
        // The data copy's fixed number filter is kept, and two modifytime bounds are added so the
        // comparison covers a time window.
        assertEquals(Arrays.asList("number=", "modifytime<", "modifytime>="), scope(isc));
        DynamicObject mirror = comparison("ctsy_data_comp", "KD_CTSY_bos_org(CURRENT-S2B)");
        assertEquals(b.getPkValue(), mirror.getDynamicObject("group").getPkValue());
        assertEquals("bos_org", mirror.getDynamicObject("comp_object").getPkValue());

        // Saving the unchanged scheme again updates in place: triggers and links stay at 4 and
        // only one ctsy_data_comp has the number.
        session.run("op save");
        assertEquals(4, triggers("S2").size());
        assertEquals(4, links("S2").size());
        assertEquals(1, QueryServiceHelper.query("ctsy_data_comp", "id",
                new QFilter[]{new QFilter("number", "=", "KD_CTSY_bos_org(CURRENT-S2A)")}).size());
        // Turning the manual switch off disables its triggers instead of deleting them, so four
        // rows remain with MANUAL at 0.
        session.run("set manual_switch 0", "op save");
        assertEquals(Arrays.asList("S2_EVENT_S2A=1", "S2_EVENT_S2B=1", "S2_MANUAL_S2A=0", "S2_MANUAL_S2B=0"), triggerStates("S2"));
    }

    @Test
    void incompleteSchemesAreRefusedWithTheFormsTipsAndTheValidatorsMessage() {
        DynamicObject copy = SchemeFixtures.dataCopy("S2R-DC", "bos_org");
        // Each "op save" is a separate attempt after one more field change, and each is refused on
        // the first condition still unmet: no start mode, no events, no frequency, a zero
        // interval, dates in the past, then a start after the expiry.
        Session session = new Session().run(scheme("S2R", "bos_org", copy, SchemeFixtures.tenant("S2RA"))).run("op save",
                "set event_switch 1", "op save", "set event_switch 0", "set schedule_switch 1", "op save",
                "set interval 0", "op save", "set interval 2", "op save",
                "set validated_time 2020-01-01", "set expired_time 2020-02-01", "op save",
                "set validated_time 2099-03-01", "set expired_time 2099-02-01", "op save");

        // One tip per refused save, in order, and none of the saves wrote a trigger.
        assertEquals(Arrays.asList("请选择一种启动方式。", "请选择要拦截的事件。", "请选择执行频率。", "请填写执行计划触发间隔。",
                "请填写启用时间和过期时间。", "过期时间必须大于当前时间。", "启用时间必须在过期时间之前。"), session.view().tips);
        assertTrue(triggers("S2R").isEmpty());

        // Setting event_switch on the model's entity and calling the save operation directly skips
        // the form's checks, so the server validator's message about the missing events comes
        // back.
        DynamicObject data = session.view().getModel().getDataEntity();
        data.set("event_switch", true);
        OperationResult result = OperationServiceHelper.executeOperate("save", "ctsy_distribut_scheme",
                new DynamicObject[]{data}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals("事件启动开启时，请填写要拦截的事件。", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void saveBranchesForDisabledSchedulesOrgsWithoutModifytimeAndMissingSources() {
        DynamicObject copy = SchemeFixtures.dataCopy("S2D-DC", "bos_org");
        // A scheme with enable 0 still saves, but its triggers are written disabled; choosing the
        // audit event makes an EVENT trigger just as save did.
        Session disabled = new Session().run(scheme("S2D", "bos_org", copy, SchemeFixtures.tenant("S2DA")))
                .run("set enable 0", "set manual_switch 1", "op save", "set event_switch 1", "set events audit", "op save");
        assertEquals(Arrays.asList("S2D_EVENT_S2DA=0", "S2D_MANUAL_S2DA=0"), triggerStates("S2D"), disabled.output());

        // Only the schedule switch is on, so exactly one AUTO trigger is expected.
        Session schedule = new Session().run(scheme("S2S", "bos_org", copy, SchemeFixtures.tenant("S2SA"))).run("set schedule_switch 1",
                "set interval 5", "set validated_time 2026-01-01", "set expired_time 2099-01-01", "op save");
        assertEquals(1, triggers("S2S").size(), schedule.output());
        DynamicObject auto = BusinessDataServiceHelper.loadSingle(triggers("S2S").get(0).get("id"), "isc_data_copy_trigger");
        // The test pins the stored interval, the schedule text and the expiry date formatted by
        // %tF.
        assertEquals(Arrays.asList("S2S_AUTO_S2SA", "auto", "5", "0 0/12 * * * ?", "2099-01-01"), Arrays.asList(auto.getString("number"),
                auto.getString("trigger_type"), auto.getString("interval"), auto.getString("schedule"),
                String.format("%tF", auto.getDate("expired_time"))));

        DynamicObject adminCopy = SchemeFixtures.dataCopy("S2O-DC", "bos_adminorg");
        DynamicObject orgTenant = SchemeFixtures.tenant("S2OA");
        // With bos_adminorg and no data copy, the save shows the tip about data without a modify
        // time and ends with the scheme error message.
        Session org = new Session().run(scheme("S2O", "bos_adminorg", null, orgTenant)).run("set manual_switch 1", "op save");
        assertTrue(org.view().tips.contains("没有“修改时间”的基础资料不支持对比补发。"));
        assertEquals("数据集成方案异常。", org.view().getLastResult().getMessage(), org.output());
        // Once the admin-org data copy is set the save goes through and the manual trigger copies
        // the data copy's orgid parameter; no comparison is made for bos_adminorg.
        org.run("set iscdataid " + adminCopy.getPkValue(), "op save");
        DynamicObject manual = BusinessDataServiceHelper.loadSingle(triggers("S2O").get(0).get("id"), "isc_data_copy_trigger");
        assertEquals("orgid", manual.getDynamicObjectCollection("params_entryentity").get(0).getString("params_name"));
        assertNull(comparison("isc_data_comp", "KD_CTSY_bos_adminorg(CURRENT-S2OA)"));
        // Changing the object to bos_org and giving a data copy yields a comparison, and the link
        // row's compensation points at it.
        Session corrected = new Session().run(scheme("S2C", "bos_adminorg", null, SchemeFixtures.tenant("S2CA")))
                .run("set distributionobject bos_org", "set iscdataid " + copy.getPkValue(), "set manual_switch 1", "op save");
        DynamicObject isc = comparison("isc_data_comp", "KD_CTSY_bos_org(CURRENT-S2CA)");
        assertEquals(isc.getPkValue(), QueryServiceHelper.queryOne("ctsy_dist_trigger", "compensation",
                new QFilter[]{new QFilter("distid", "=", SchemeFixtures.schemeId("S2C"))}).getLong("compensation"), corrected.output());

        // This tenant has no isclinkid, so the save fails with the missing-link message; after a
        // link without a data source is attached, it fails with a different message.
        DynamicObject bare = Fixtures.saved("ctsy_tenant", "number", "S2NA", "name", "无连接", "tenanttype", "1");
        Session noLink = new Session().run(scheme("S2N", "bos_org", copy, bare)).run("set manual_switch 1", "op save");
        assertEquals("租户连接数据源不存在。", noLink.view().getLastResult().getMessage());
        bare.set("isclinkid", String.valueOf(Fixtures.saved("isc_database_link", "number", "L-S2NA").getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{bare});
        noLink.run("op save");
        assertEquals("租户连接数据源异常。", noLink.view().getLastResult().getMessage());
        // Neither refused save left any trigger behind.
        assertEquals(Collections.emptyList(), triggerStates("S2N"));
    }

    /** The data source of a tenant's link. */
    private static long source(DynamicObject tenant) {
        // isclinkid is stored as text, so it is parsed to Long to match the dblink column.
        return QueryServiceHelper.queryOne("isc_data_source", "id",
                new QFilter[]{new QFilter("dblink", "=", Long.valueOf(tenant.getString("isclinkid")))}).getLong("id");
    }
}
