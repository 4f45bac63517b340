/*
 * Pins down how the ORM handles the data shapes the ctsy plug-ins read and write: references set
 * by id, boolean fields, entry rows and multi-reference fields. Each test saves rows through
 * Fixtures.saved or SaveServiceHelper. It reads them back once as whole objects through
 * BusinessDataServiceHelper and once as flat rows through QueryServiceHelper, and compares the two
 * views. Rows stay in the store after each test, so each test uses its own numbers.
 */
package kd.bos.base.ctsy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Fixtures.saved;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data rules the plug-ins rest on: references, booleans, entries and multi-references. */
class DataRulesTest {

    @Test
    void referencesSetByIdReadBackAsObjectsAndFilterByDottedPaths() {
        DynamicObject tenant = saved("ctsy_tenant", "number", "R1", "name", "租户R1", "enable", "1");
        // tenantid is given only the tenant's primary key; compensation 5 lets the != 0 filter
        // below match.
        DynamicObject link = saved("ctsy_dist_trigger", "number", "R1-L", "tenantid", tenant.getPkValue(), "compensation", 5L);

        // After loading, the reference is a whole DynamicObject, and its raw id is kept under the
        // property name with _id appended.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(link.getPkValue(), "ctsy_dist_trigger");
        assertEquals("R1", loaded.getDynamicObject("tenantid").getString("number"));
        assertEquals(tenant.getPkValue(), loaded.get("tenantid_id"));

        // In query rows a reference column holds just the id. A dotted path such as tenantid.name
        // reaches into the referenced row, and dotted paths also work in filters.
        DynamicObjectCollection rows = QueryServiceHelper.query("ctsy_dist_trigger", "id,tenantid,tenantid.name",
                new QFilter[]{new QFilter("tenantid.number", "=", "R1"), new QFilter("compensation", "!=", 0L)});
        assertEquals(1, rows.size());
        assertEquals(tenant.getPkValue(), rows.get(0).get("tenantid"));
        assertEquals("租户R1", rows.get(0).getString("tenantid.name"));
    }

    @Test
    void booleansAreStoredAsOneAndZeroAndMatchBooleanFilters() {
        // enable is given a Boolean and manual_switch the string "1"; on the saved object enable
        // already reads as "1".
        DynamicObject scheme = saved("ctsy_distribut_scheme", "number", "B1", "enable", Boolean.TRUE, "manual_switch", "1");
        assertEquals("1", scheme.getString("enable"));
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "ctsy_distribut_scheme");
        assertTrue(loaded.getBoolean("enable"));
        // After reloading, manual_switch, set as "1", reads as Boolean.TRUE.
        assertEquals(Boolean.TRUE, loaded.get("manual_switch"));
        // Boolean fields match both Boolean values and "1". event_switch was never set and still
        // matches FALSE, so an unset boolean counts as false.
        QFilter[] filters = {new QFilter("number", "=", "B1"), new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("manual_switch", "=", "1"), new QFilter("event_switch", "=", Boolean.FALSE)};
        assertEquals(1, QueryServiceHelper.query("ctsy_distribut_scheme", "id", filters).size());
    }

    @Test
    void entryRowsGiveOneQueryRowEachAndFilterTheirHeaders() {
        // Built with newDynamicObject so the entry collection can be filled directly before the
        // save.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("ctsy_bd_comp_result");
        result.set("entityid", "E1");
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        for (long total : new long[]{10L, 20L}) {
            DynamicObject row = entries.addNew();
            row.set("total", total);
            // Each row's starttime lies total hours in the past, so the two rows start 10 and 20
            // hours ago.
            row.set("starttime", new Date(System.currentTimeMillis() - total * 3_600_000L));
        }
        SaveServiceHelper.save(new DynamicObject[]{result});

        // Selecting an entry field returns one row per entry, so one header with two entries gives
        // two rows, here ordered by total descending.
        DynamicObjectCollection rows = QueryServiceHelper.query("ctsy_bd_comp_result", "id,entryentity.total",
                new QFilter[]{new QFilter("entityid", "=", "E1")}, "entryentity.total desc");
        assertEquals(Arrays.asList(20L, 10L), rows.stream().map(r -> r.getLong("entryentity.total")).collect(Collectors.toList()));
        // Fifteen hours back falls between the two start times, so only the 10-hour entry passes
        // this filter.
        Date fifteenHoursAgo = new Date(System.currentTimeMillis() - 15 * 3_600_000L);
        DynamicObject[] recent = BusinessDataServiceHelper.load("ctsy_bd_comp_result", "id",
                new QFilter[]{new QFilter("entityid", "=", "E1"), new QFilter("entryentity.starttime", ">=", fifteenHoursAgo)});
        // load returns the header once when any of its entries matches, and the loaded header
        // still carries both entries, not only the matching one.
        assertEquals(1, recent.length);
        assertEquals(2, recent[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void multiReferencesLiveInTheirOwnTable() {
        DynamicObject t1 = saved("ctsy_tenant", "number", "M1", "name", "租户M1");
        DynamicObject t2 = saved("ctsy_tenant", "number", "M2", "name", "租户M2");
        // multenantid takes an array of tenant primary keys.
        DynamicObject scheme = saved("ctsy_distribut_scheme", "number", "M", "multenantid",
                new Object[]{t1.getPkValue(), t2.getPkValue()});

        // findTenantIds gives the ids back in the order they were given, and findTenants on the
        // reloaded scheme keeps that order.
        List<Long> ids = CtsyUtils.findTenantIds(scheme);
        assertEquals(Arrays.asList(t1.getPkValue(), t2.getPkValue()), ids);
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "ctsy_distribut_scheme");
        assertEquals(Arrays.asList("M1", "M2"), CtsyUtils.findTenants(loaded).stream()
                .map(t -> t.getString("number")).collect(Collectors.toList()));
        // The filter goes through fbasedataid, the reference held in each row of the
        // multi-reference's own table.
        assertEquals(1, QueryServiceHelper.query("ctsy_distribut_scheme", "id",
                new QFilter[]{new QFilter("multenantid.fbasedataid.number", "=", "M2")}).size());
        // An id with no row loads as null rather than throwing.
        assertNull(BusinessDataServiceHelper.loadSingle(-1L, "ctsy_distribut_scheme"));
    }
}
