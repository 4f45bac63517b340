/*
 * Drives batch_new on the ctsy_domain list. The entities picked in its picker are saved as domains
 * with fixed control settings and then listed. An entity that becomes a domain while the picker is
 * open is not saved a second time.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures;
import standin.Fixtures.Session;

/** The batch_new operation on the domain list, driven as the console drives it. */
class CtsyBaseDataDomainListPluginTest {

    private static DynamicObjectCollection rows(Session session) {
        return ((BillList) session.view().getControl("billlistap")).getData();
    }

    /**
     * Gets the domains whose basedataid is one of the given entities, with every field the
     * assertions compare.
     */
    private static DynamicObjectCollection domains(List<String> entities) {
        return QueryServiceHelper.query("ctsy_domain", "number,name,basedataid,controltype,status,enable,ispreset,creator",
                new QFilter[]{new QFilter("basedataid", "in", entities)});
    }

    @Test
    void pickedEntitiesAreSavedAsEnabledDomainsAndListed() {
        Session session = new Session().run("list ctsy_domain", "item batch_new");
        DynamicObjectCollection offered = rows(session);
        // The last two offered rows are picked, and their numbers and names are kept to compare
        // with what is saved.
        DynamicObject a = offered.get(offered.size() - 1);
        DynamicObject b = offered.get(offered.size() - 2);
        List<String> picked = Arrays.asList(a.getString("number"), b.getString("number"));
        session.run("select " + String.join(",", picked), "ok");

        assertTrue(session.view().successes.contains("批量新增操作成功。"), session.output());
        DynamicObjectCollection saved = domains(picked);
        assertEquals(2, saved.size());
        for (DynamicObject domain : saved) {
            // Each saved domain is matched to its picked row by number, since the query is not
            // sorted.
            DynamicObject entity = domain.getString("number").equals(a.getString("number")) ? a : b;
            assertEquals(entity.getString("number"), domain.getString("basedataid"));
            assertEquals(entity.getString("name"), domain.getString("name"));
            // Joining five fields with "|" checks them in one assertion: controltype 1, status C,
            // enable 1, ispreset 0 and creator 100.
            assertEquals("1|C|1|0|100", String.join("|", domain.getString("controltype"), domain.getString("status"),
                    domain.getString("enable"), domain.getString("ispreset"), domain.getString("creator")));
        }
        List<String> listed = rows(session).stream().map(r -> r.getString("number")).collect(Collectors.toList());
        // The same session's list is read again, so the new domains must show without reopening
        // it.
        assertTrue(listed.containsAll(picked), listed.toString());
    }

    @Test
    void anEntityRegisteredWhileThePickerIsOpenIsNotSavedAgain() {
        Session session = new Session().run("list ctsy_domain", "item batch_new");
        String picked = rows(session).get(rows(session).size() - 1).getString("number");
        // Registers the picked entity as a domain after the picker opened but before OK is
        // pressed.
        Fixtures.saved("ctsy_domain", "number", picked, "basedataid", picked);
        session.run("select " + picked, "ok");

        // The operation still reports success, and the entity ends with exactly one domain, so a
        // number registered in between is neither saved again nor failed.
        assertTrue(session.view().successes.contains("批量新增操作成功。"), session.output());
        assertEquals(1, domains(Arrays.asList(picked)).size());
    }
}
