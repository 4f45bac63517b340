/*
 * Checks that opening a saved organization adds the number-editable plug-in exactly once and that
 * the number field's enabled state follows the numbereditable flag of the bos_org domain records.
 * numberEditable updates every matching domain, or creates one when none exists. The test
 * therefore holds whatever domains other tests stored. A new, unsaved organization form is
 * expected to leave the number field without an enabled entry.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;

/** A saved organization opened on its bos_basetpl form gets the number-editable plug-in once. */
class CtsyNumberEditableDynamicFormPluginTest {

    /** Sets numbereditable on the bos_org domain records (other tests may have made some), or on a new one. */
    private static void numberEditable(boolean editable) {
        DynamicObject[] domains = BusinessDataServiceHelper.load("ctsy_domain", "numbereditable",
                new QFilter[]{new QFilter("basedataid", "=", "bos_org")});
        // An empty load means no bos_org domain exists yet; a new one is saved so the flag has a
        // record to land on.
        if (domains.length == 0) {
            domains = new DynamicObject[]{Fixtures.saved("ctsy_domain", "number", "bos_org", "basedataid", "bos_org")};
        }
        for (DynamicObject domain : domains) {
            domain.set("numbereditable", editable);
        }
        // All matching domains are saved together after the flag is set on each.
        SaveServiceHelper.save(domains);
    }

    @Test
    void numberOfASavedOrganizationFollowsItsDomainAndNotANewOne() {
        DynamicObject tenant = Fixtures.tenant("D3", "tn-d3", "1001");
        // The tenant is saved through the save operation rather than written directly, and the
        // assertion stops the test if that operation fails.
        assertTrue(OperationServiceHelper.executeOperate("save", "ctsy_tenant", new DynamicObject[]{tenant},
                OperateOption.create()).isSuccess());
        DynamicObject org = Fixtures.saved("bos_org", "number", "D3-ORG", "name", "组织D3");

        numberEditable(true);
        Session session = new Session().run("open bos_org " + org.getPkValue());
        assertEquals(Boolean.TRUE, session.view().enabled.get("number"), session.output());
        // Counts instances of the plug-in among the view's plug-ins; exactly one is expected.
        assertEquals(1, session.view().getPlugins().stream().filter(p -> p instanceof CtsyNumberEditableDynamicFormPlugin).count());

        numberEditable(false);
        // Reopening after the flag changes shows the new value, while opening with no primary key
        // gives no entry for number at all.
        session.run("open bos_org " + org.getPkValue());
        assertEquals(Boolean.FALSE, session.view().enabled.get("number"));
        session.run("open bos_org");
        assertNull(session.view().enabled.get("number"));
    }
}
