package kd.bos.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Fixtures;

/** Job L1: a subclass names its entities; records older than the storage days are deleted. */
class AbstractBaseDataClearTaskTest {

    /** Clears tenant-organization relations by their create time. */
    static class RelationClearTask extends AbstractBaseDataClearTask {
        @Override
        protected void addBaseDataClearParam(List<BaseDataClearParam> params) {
            params.add(new BaseDataClearParam("ctsy_tenantorgrelation"));
            params.add(null);
        }
    }

    private static DynamicObject relation(DynamicObject tenant, int daysAgo) {
        return Fixtures.saved("ctsy_tenantorgrelation", "tenantid", tenant.getPkValue(), "type", "0",
                "createtime", new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
    }

    private static int left(DynamicObject tenant) {
        return QueryServiceHelper.query("ctsy_tenantorgrelation", "id",
                new QFilter[]{new QFilter("tenantid", "=", tenant.getPkValue())}).size();
    }

    @Test
    void recordsOlderThanTheStorageDaysAreDeleted() {
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", "L1");
        relation(tenant, 40);
        relation(tenant, 10);
        relation(tenant, 1);

        new RelationClearTask().execute(RequestContext.get(), Collections.emptyMap());
        assertEquals(2, left(tenant));
        new RelationClearTask().execute(RequestContext.get(), Collections.singletonMap("storageDays", "5"));
        assertEquals(1, left(tenant));
    }
}
