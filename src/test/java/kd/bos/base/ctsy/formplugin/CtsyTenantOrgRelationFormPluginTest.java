/*
 * Drives the tenant-organization relation form through a console Session and reads
 * ctsy_tenantorgrelation back by tenant id to check what the form saved. Each test selects a
 * tenant node, adds organizations with the new button's picker and deletes grid rows. The first
 * test covers adding, showing and deleting one organization for one tenant. The second checks that
 * an organization already tied to one tenant is refused for a second tenant, and that delete with
 * no row selected only shows a tip.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;

/** The tenant-organization relation form, driven as the console drives it. */
class CtsyTenantOrgRelationFormPluginTest {

    /**
     * Each call saves a new enabled tenant of type 1, so tests pass distinct numbers to keep their
     * rows apart.
     */
    private static DynamicObject tenant(String number) {
        return Fixtures.saved("ctsy_tenant", "number", number, "name", "租户" + number, "tenanttype", "1", "enable", "1");
    }

    /**
     * Filters by tenant id so each test sees only its own tenant's relations; the dotted field
     * orgid.number joins to the organization's number.
     */
    private static DynamicObjectCollection relations(DynamicObject tenant) {
        return QueryServiceHelper.query("ctsy_tenantorgrelation", "orgid,orgid.number,type",
                new QFilter[]{new QFilter("tenantid", "=", tenant.getPkValue())});
    }

    @Test
    void pickedOrganizationsAreRelatedToTheClickedTenantAndShown() {
        DynamicObject tenant = tenant("O1");
        DynamicObject org = Fixtures.saved("bos_adminorg", "number", "O1-ORG", "name", "组织O1");
        Session session = new Session().run("open ctsy_tenant_orgrelation", "node " + tenant.getPkValue(),
                "item advconbaritemnew", "select " + org.getPkValue(), "ok");

        DynamicObjectCollection saved = relations(tenant);
        assertEquals(1, saved.size());
        assertEquals("O1-ORG", saved.get(0).getString("orgid.number"));
        // "0" is the type the form stores for an organization picked through the new button.
        assertEquals("0", saved.get(0).getString("type"));
        DynamicObjectCollection grid = session.view().getModel().getEntryEntity("orgentity");
        assertEquals(1, grid.size());
        assertEquals(org.getPkValue(), grid.get(0).getDynamicObject("orgid").getPkValue());

        // Row 0 must be selected before the delete button; the second test shows that delete
        // without a selection only gives a tip.
        session.run("rows orgentity 0", "item advconbaritemdel");
        assertTrue(relations(tenant).isEmpty());
    }

    @Test
    void anOrganizationOfAnotherTenantIsRefused() {
        DynamicObject first = tenant("O2");
        DynamicObject second = tenant("O3");
        DynamicObject org = Fixtures.saved("bos_adminorg", "number", "O2-ORG", "name", "组织O2");
        Session session = new Session().run("open ctsy_tenant_orgrelation",
                "node " + first.getPkValue(), "item advconbaritemnew", "select " + org.getPkValue(), "ok",
                "node " + second.getPkValue(), "item advconbaritemnew", "select " + org.getPkValue(), "ok");

        // The message gives the failure and success counts, then names the organization as
        // (number)name and the owning tenant by its number; session.output() is shown if the check
        // fails.
        assertTrue(session.view().messages.contains("保存失败1条，成功0条。\n组织“(O2-ORG)组织O2”在租户“O2”已存在，不允许重复添加。"),
                session.output());
        assertTrue(relations(second).isEmpty());
        session.run("item advconbaritemdel");
        assertTrue(session.view().tips.contains("请选中待删除行。"));
    }
}
