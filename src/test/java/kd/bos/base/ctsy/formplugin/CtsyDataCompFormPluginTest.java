/*
 * Drives the data comparison form through console commands and checks both the form model and the
 * integration scheme (isc_data_comp) that a save writes. chain builds the linked records a
 * comparison needs, from tenant to data copy to trigger. Once a test sets the trigger, the form
 * fills in the copy, the compared object and the tenant group from it. The list tests reuse chain,
 * saveComparison and isc, so they start from comparisons saved the same way.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.View;

/** The data comparison form, driven as the console drives it. */
class CtsyDataCompFormPluginTest {

    /** A tenant, a data copy into bos_org and its trigger, linked: ids of tenant, copy and trigger. */
    static long[] chain(String number) {
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", number, "name", "租户" + number, "tenanttype", "1");
        // Source and target point to the same schema, and its full_name bos_org becomes the form's
        // compared object.
        DynamicObject schema = Fixtures.saved("isc_metadata_schema", "number", number, "full_name", "bos_org", "type", "ENTITY");
        DynamicObject copy = Fixtures.saved("isc_data_copy", "number", number, "target_schema", schema.getPkValue(),
                "source_schema", schema.getPkValue());
        DynamicObject trigger = Fixtures.saved("isc_data_copy_trigger", "number", number, "data_copy", copy.getPkValue());
        // The distribution trigger ties the copy trigger to the tenant, and this link is what the
        // form follows to fill the group.
        Fixtures.saved("ctsy_dist_trigger", "number", number, "triggerid", trigger.getPkValue(), "tenantid", tenant.getPkValue());
        // The casts expect Long ids; callers read the tenant, copy and trigger at indexes 0, 1 and
        // 2.
        return new long[]{(Long) tenant.getPkValue(), (Long) copy.getPkValue(), (Long) trigger.getPkValue()};
    }

    /** Saves a comparison from the form, filled from the trigger. */
    static Session saveComparison(Session session, String number, long trigger) {
        // The trigger fills in the other linked fields, so a number, a name and a trigger are all
        // the list tests set before saving.
        return session.run("open ctsy_data_comp", "set number " + number, "set name 对比" + number,
                "set data_copy_trigger " + trigger, "op save");
    }

    static DynamicObject isc(String number) {
        // Returns null when no scheme has that number, which lets tests assert that a scheme was
        // deleted or never written.
        return QueryServiceHelper.queryOne("isc_data_comp", "id,enable,ts_expr,strategy,callback_info,job_mutex.number",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    private static Collection<?> pickerIds(View view) {
        // The picker checked is the form shown most recently. A picker with no filters is
        // unrestricted and gives null; otherwise the value of the first filter is taken as the set
        // of ids it allows.
        FormShowParameter shown = view.shownForms.get(view.shownForms.size() - 1);
        List<QFilter> filters = ((ListShowParameter) shown).getListFilterParameter().getQFilters();
        return filters.isEmpty() ? null : (Collection<?>) filters.get(0).getValue();
    }

    @Test
    void aNewComparisonIsFilledFromItsTriggerSavedAndLoadedFromItsScheme() {
        long[] chain = chain("DC1");
        Session session = new Session().run("open ctsy_data_comp");
        View form = session.view();
        // A new form starts with two parameters, startTime and endTime, and one scope row that
        // filters modifytime below endTime.
        assertEquals(Arrays.asList("startTime", "endTime"), Arrays.asList(
                form.getModel().getValue("param_name", 0), form.getModel().getValue("param_name", 1)));
        assertEquals("modifytime < endTime", form.getModel().getValue("filter_column", 0) + " "
                + form.getModel().getValue("filter_compare", 0) + " " + form.getModel().getValue("filter_value_var", 0));

        // Setting only the trigger fills data_copy, the compared object taken from the schema's
        // full_name, and the tenant group, following the chain.
        session.run("set number DC1", "set name 对比DC1", "set data_copy_trigger " + chain[2]);
        assertEquals(chain[1], ((DynamicObject) form.getModel().getValue("data_copy")).getPkValue());
        assertEquals("bos_org", ((DynamicObject) form.getModel().getValue("comp_object")).getPkValue());
        assertEquals(chain[0], ((DynamicObject) form.getModel().getValue("group")).getPkValue());
        // The returned JSON holds source fields, target fields and an assert condition; only the
        // condition ends up in ts_expr, as the read-back shows.
        session.run("click ts_expr", "return {\"src_field\":[\"number\"],\"tar_field\":[\"name\"],\"assert_condition\":\"src.a == tar.b\"}",
                "op save", "op enable");

        DynamicObject isc = isc("DC1");
        assertEquals("src.a == tar.b", isc.getString("ts_expr"));
        assertEquals("1", isc.getString("enable"));
        // The save gives the scheme the shared job mutex and a callback that points back at this
        // module.
        assertEquals("ISCB_CTSY_DIST_JOBMUTEX", isc.getString("job_mutex.number"));
        assertTrue(isc.getString("callback_info").contains("callbackForComparisonResult"));
        DynamicObject saved = QueryServiceHelper.queryOne("ctsy_data_comp", "id,data_comp",
                new QFilter[]{new QFilter("number", "=", "DC1")});
        // The comparison stores the id of its integration scheme in data_comp, which is how later
        // operations find it.
        assertEquals(isc.getLong("id"), saved.getLong("data_comp"));

        // Reopening by id reloads the strategy, the fields and both parameter rows from the
        // scheme.
        View loaded = session.run("open ctsy_data_comp " + saved.getLong("id")).view();
        assertEquals("CheckUpdate", loaded.getModel().getValue("strategy"));
        assertEquals("number", loaded.getModel().getValue("src_field"));
        assertEquals(2, loaded.getModel().getEntryEntity("params_entryentity").size());
    }

    @Test
    void pickersFollowTheChainAndAChangedObjectClearsItsDependants() {
        long[] chain = chain("DC2");
        Session session = new Session().run("open ctsy_data_comp", "f7 data_copy_trigger", "close");
        View form = session.view();
        // With nothing chosen yet, the trigger and group pickers are both unfiltered.
        assertNull(pickerIds(form));
        session.run("f7 group", "close");
        assertNull(pickerIds(form));
        // Once the object is set, the trigger picker allows ids that include the chain's trigger,
        // and the copy picker allows ids that include its copy.
        session.run("set comp_object bos_org", "f7 data_copy_trigger", "close");
        assertTrue(pickerIds(form).contains(chain[2]));
        session.run("f7 trigger", "close");
        assertTrue(pickerIds(form).contains(chain[1]));
        assertEquals("isc_data_copy", ((ListShowParameter) form.shownForms.get(form.shownForms.size() - 1)).getBillFormId());
        session.run("set data_copy_trigger " + chain[2], "f7 group", "close");
        // After the trigger is set, the group picker offers exactly the one tenant linked to it.
        assertEquals(Collections.singleton(chain[0]), pickerIds(form));

        // Registers a second entity object so the compared object can be switched to it.
        Fixtures.saved("bos_entityobject", "id", "adminorg_form", "number", "bos_adminorg", "name", "行政组织");
        // ts_expr is set first so that the object change can be seen clearing it along with the
        // trigger and the copy.
        session.run("set ts_expr x", "set comp_object adminorg_form");
        assertNull(form.getModel().getValue("data_copy_trigger"));
        assertNull(form.getModel().getValue("data_copy"));
        assertNull(form.getModel().getValue("ts_expr"));
        session.run("set number DC2", "op save");
        // The save is refused with the tip about base data that has no modification-time field,
        // and no scheme is written.
        assertTrue(form.tips.contains("没有“修改时间”的基础资料不支持对比补发。"));
        assertNull(isc("DC2"));
    }

    @Test
    void dialogsWriteBackWithinTheirLimitsAndACopyStartsUnlinked() {
        long[] chain = chain("DC3");
        Session session = new Session().run("open ctsy_data_comp", "click ts_expr", "cell data_scope filter_column 0");
        View form = session.view();
        // Both dialogs need a trigger first, so each click only adds the same tip.
        assertEquals(Arrays.asList("请先选择“对比启动方案”。", "请先选择“对比启动方案”。"), form.tips);

        // Renaming row 1 to startTime would duplicate row 0, so the change is refused with a tip.
        session.run("set param_name startTime 1");
        assertTrue(form.tips.contains("参数名startTime重复,请重新输入。"));
        // The second dialog adds d, e and f to a, b and c, but the list stops at five fields, so f
        // is dropped with a tip; its condition "e" replaces ts_expr.
        session.run("set param_name endTime 1", "set data_copy_trigger " + chain[2],
                "click ts_expr", "return {\"src_field\":[\"a\",\"b\",\"c\"],\"tar_field\":[]}",
                "click ts_expr", "return {\"src_field\":[\"d\",\"e\",\"f\"],\"assert_condition\":\"e\"}");
        assertEquals("a,b,c,d,e", form.getModel().getValue("src_field"));
        assertEquals("e", form.getModel().getValue("ts_expr"));
        assertTrue(form.tips.contains("所选字段的数量不能超过5个。"));

        // The label dialog's $row value sends its result to row 1, and the column dialog's field
        // ends up in tar_desc row 2 as name, data type and primary-key marker joined by " - ".
        session.run("cell data_scope filter_label 1", "return {\"$row\":1,\"number\":\"createtime\",\"name\":\"创建时间\"}",
                "cell data_scope filter_column 0", "return [{\"full_number\":\"number\",\"full_name\":\"编码\","
                        + "\"data_type\":\"varchar\",\"is_primary_key\":true}]");
        assertEquals("createtime", form.getModel().getValue("filter_column", 1));
        assertEquals("创建时间", form.getModel().getValue("filter_label", 1));
        assertEquals("编码 - varchar - 主键", form.getModel().getValue("tar_desc", 2));

        session.run("set number DC3", "op save").run("open ctsy_data_comp "
                + QueryServiceHelper.queryOne("ctsy_data_comp", "id", new QFilter[]{new QFilter("number", "=", "DC3")}).getLong("id"),
                "op copy");
        // The copy starts without a link to an integration scheme but keeps the field settings.
        assertNull(session.view().getModel().getValue("data_comp"));
        assertEquals("a,b,c,d,e", session.view().getModel().getValue("src_field"));
    }
}
