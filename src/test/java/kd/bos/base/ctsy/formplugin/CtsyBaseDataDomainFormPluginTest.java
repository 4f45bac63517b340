/*
 * Drives the ctsy_domain form through a console session. It checks that the basedataid picker
 * offers only entities not yet registered as domains, and that picking one fills number and name,
 * which saving stores. It then checks that a saved domain locks the field, and that both the
 * picker and a typed value refuse the same entity again.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures.Session;

/** The domain form, driven as the console drives it. */
class CtsyBaseDataDomainFormPluginTest {

    /**
     * Reads the entity numbers in the picker's billlistap list, in the order they are shown.
     */
    private static List<String> offered(Session session) {
        DynamicObjectCollection rows = ((BillList) session.view().getControl("billlistap")).getData();
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void pickedEntityIsCopiedSavedLockedAndNotOfferedAgain() {
        Session session = new Session().run("open ctsy_domain", "f7 basedataid");
        List<String> offered = offered(session);
        // bos_entityobject must not be offered, and none of the offered numbers may already be the
        // basedataid of a domain.
        assertFalse(offered.contains("bos_entityobject"), offered.toString());
        assertTrue(QueryServiceHelper.query("ctsy_domain", "id", new QFilter[]{new QFilter("basedataid", "in", offered)}).isEmpty());
        String picked = offered.get(offered.size() - 1);
        // The name comes from the same last row, so it pairs with picked.
        String name = ((BillList) session.view().getControl("billlistap")).getData().get(offered.size() - 1).getString("name");

        session.run("select " + picked, "ok");
        assertEquals(picked, session.view().getModel().getValue("number"));
        assertEquals(name, session.view().getModel().getValue("name"));
        session.run("op save");
        Object id = session.view().getModel().getDataEntity().getPkValue();
        DynamicObject stored = QueryServiceHelper.queryOne("ctsy_domain", "number,name,basedataid", new QFilter[]{new QFilter("id", "=", id)});
        assertEquals(picked, stored.getString("basedataid"));
        assertEquals(name, stored.getString("name"));

        session.run("open ctsy_domain " + id);
        assertEquals(Boolean.FALSE, session.view().enabled.get("basedataid"));
        session.run("open ctsy_domain", "f7 basedataid");
        assertFalse(offered(session).contains(picked));
        // Closing the picker and typing the saved entity straight into basedataid must raise the
        // duplicate error and leave number unfilled.
        session.run("close", "set basedataid " + picked);
        assertTrue(session.view().errors.contains("基础资料已存在，请选择其他基础资料。"), session.output());
        assertNotEquals(picked, session.view().getModel().getValue("number"));
    }
}
