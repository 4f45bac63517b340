/*
 * Exercises three helpers with no data store involved: TimestampUtil parsing and formatting, path
 * resolution across entries in DataIntegrationObject, and DataCompUtils expression parsing and
 * value-to-string conversion. Each test checks returned values only.
 */
package kd.bos.base.ctsy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.ctsy.pojo.DataIntegrationObject;

/** The public calls of TimestampUtil, DataIntegrationObject and DataCompUtils. */
class LibraryCallsTest {

    @Test
    void timestampsParseTheirShapesAndKeepTheFraction() throws Exception {
        // Surrounding spaces are trimmed, and the six fraction digits become 123456000
        // nanoseconds.
        Timestamp ts = TimestampUtil.parse(" 2024-03-05 12:34:56.123456 ");
        assertEquals(123456000, ts.getNanos());
        // Formatting with SSS still prints all six digits, so the fraction is not cut to
        // milliseconds.
        assertEquals("2024-03-05 12:34:56.123456", TimestampUtil.format(ts, "yyyy-MM-dd HH:mm:ss.SSS"));
        // The compact form 20240305T123456 parses to the same instant as the dashed form.
        assertEquals(TimestampUtil.parse("2024-03-05 12:34:56"), TimestampUtil.parse("20240305T123456"));
        assertEquals(TimestampUtil.parse("2024/03/05").getTime(), TimestampUtil.parse("2024.03.05").getTime());
        // An explicit zone is honoured: 12:00 at +08:00 is the same instant as 04:00Z.
        assertEquals(TimestampUtil.parse("2024-03-05T04:00:00Z").getTime(),
                TimestampUtil.parse("2024-03-05T12:00:00+08:00").getTime());
        // A time that gives only the hour is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TimestampUtil.parse("2024-03-05 12"));
    }

    @Test
    void integrationObjectsResolveDottedPathsThroughTheirEntries() {
        DataIntegrationObject head = new DataIntegrationObject(1L, "bill", 7, "bd_bill");
        DataIntegrationObject entry = new DataIntegrationObject(2L, "bill_entry", 7, "bd_bill_entry");
        head.addRef("org", "bos_org", "REF");
        // addRef answers false for an ENTRIES property. Even so, items.material resolves later,
        // through the bill_entry object registered by addEntry.
        assertFalse(head.addRef("items", "bill_entry", "ENTRIES"));
        entry.addRef("material", "bd_material", "REF");
        head.addEntry("bill_entry", entry);

        assertEquals("bos_org", head.getRefEntityId("org"));
        assertEquals("bd_material", head.getRefEntityId("items.material"));
        assertTrue(head.existProp("items.material"));
        assertFalse(head.existProp("items.unit"));
        // An unknown first segment gives null rather than throwing.
        assertNull(head.getRefEntityId("lines.material"));
        // The unique key joins the number 7 and the name with a dash.
        assertEquals("7-bill", head.getUniqueKey());
        // The map keys each object by its unique key, yet the entry's key 7-bill_entry looks up
        // head, the object that holds that entry.
        assertEquals(head, DataIntegrationObject.buildUniqueInteObMap(Arrays.asList(head, entry)).get("7-bill_entry"));
    }

    @Test
    void expressionsGiveTheirSourceAndTargetPaths() {
        // Paths are grouped under their src or tar prefix with the prefix stripped; tar paths keep
        // the order in which they appear.
        Map<String, List<String>> paths = DataCompUtils.parseExpression(
                "src.org.number = tar.org_no and src.a > tar.modifytime");
        assertEquals(Arrays.asList("org.number"), paths.get("src"));
        assertEquals(Arrays.asList("org_no", "modifytime"), paths.get("tar"));
        // s prints a BigDecimal in plain notation, so 1E+3 gives 1000, and it turns an all-blank
        // string into null.
        assertEquals("1000", DataCompUtils.s(new java.math.BigDecimal("1E+3")));
        assertNull(DataCompUtils.s("   "));
    }
}
