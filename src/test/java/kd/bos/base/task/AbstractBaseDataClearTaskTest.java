/*
 * Checks the base-data clearing task end to end on relation records created 40, 10 and 1 days ago.
 * The subclass passes the task a null entry, an unknown entity and a parameter naming a missing
 * date property, all ahead of the valid one. The test captures System.err to see that the unknown
 * entity and the missing date property are reported while the run still carries on. With no
 * storageDays, two of the three records remain. A non-numeric value throws NumberFormatException
 * and deletes nothing, and a value of 5 leaves only the newest record.
 */
package kd.bos.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures;

/** A subclass names its entities; records older than the storage days are deleted. */
class AbstractBaseDataClearTaskTest {

    /** Clears tenant-organization relations by their create time, after entries it has to skip. */
    static class RelationClearTask extends AbstractBaseDataClearTask {
        @Override
        protected void addBaseDataClearParam(List<BaseDataClearParam> params) {
            // The bad entries come first, so a deletion at the end shows the task moves past them
            // instead of stopping.
            params.add(null);
            params.add(new BaseDataClearParam("ctsy_no_such_entity"));
            BaseDataClearParam noDate = new BaseDataClearParam("ctsy_tenantorgrelation");
            noDate.setDatePropertyName("closetime");
            params.add(noDate);
            // With no date property set, this entry uses the task's default, and the counts below
            // rely on that being createtime, the only date the fixture fills.
            params.add(new BaseDataClearParam("ctsy_tenantorgrelation"));
        }
    }

    private static DynamicObject relation(DynamicObject tenant, int daysAgo) {
        // The long literal widens daysAgo before multiplying: 40 days gives 3,456,000,000 ms,
        // which would overflow an int.
        return Fixtures.saved("ctsy_tenantorgrelation", "tenantid", tenant.getPkValue(), "type", "0",
                "createtime", new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
    }

    private static int left(DynamicObject tenant) {
        // Counting only this tenant's relations keeps rows saved by other tests out of the result.
        return QueryServiceHelper.query("ctsy_tenantorgrelation", "id",
                new QFilter[]{new QFilter("tenantid", "=", tenant.getPkValue())}).size();
    }

    @Test
    void recordsOlderThanTheStorageDaysAreDeleted() {
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", "L1");
        relation(tenant, 40);
        relation(tenant, 10);
        relation(tenant, 1);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The autoflushing PrintStream makes each println land in the buffer at once, so the
        // warnings can be read right after execute.
        System.setErr(new PrintStream(log, true));
        try {
            new RelationClearTask().execute(RequestContext.get(), Collections.emptyMap());
        } finally {
            System.setErr(err);
        }
        // The default period lies between 10 and 40 days, so only the 40-day record goes.
        assertEquals(2, left(tenant));
        String warnings = new String(log.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(warnings.contains("实体“ctsy_no_such_entity”不存在。"), warnings);
        assertTrue(warnings.contains("日期属性名的参数“datePropertyName”不存在。"), warnings);

        assertThrows(NumberFormatException.class, () -> new RelationClearTask().execute(RequestContext.get(),
                Collections.singletonMap("storageDays", "a week")));
        // Still 2, so the parse failure came before any deletion.
        assertEquals(2, left(tenant));
        // With a 5-day cut-off the 10-day record goes and the 1-day record stays, leaving 1.
        new RelationClearTask().execute(RequestContext.get(), Collections.singletonMap("storageDays", "5"));
        assertEquals(1, left(tenant));
    }
}
