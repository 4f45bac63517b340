/*
 * Runs the ctsy_tenant save operation and checks what CtsyTenantSaveValidator and the tenant save
 * plug-in refuse: a duplicate tenant id with data centre, a change to the tenant id or data
 * centre, a second group tenant, and any save by a non-administrator. One test switches the
 * current user, so the AfterEach rebuilds the request context after every test.
 */
package kd.bos.base.ctsy.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Fixtures;
import standin.Orm;

/** Saving ctsy_tenant through its save operation runs CtsyTenantSaveValidator before the plug-in. */
class CtsyTenantSaveValidatorTest {

    @AfterEach
    void backToAdmin() {
        // One test sets the current user to 101; rebuilding the context from settings restores the
        // administrator before the next test runs.
        RequestContext.set(RequestContext.fromSettings());
    }

    static DynamicObject tenant(String number, String tenantId, String accountId) {
        return Fixtures.tenant(number, tenantId, accountId);
    }

    static OperationResult save(DynamicObject tenant) {
        return OperationServiceHelper.executeOperate("save", "ctsy_tenant", new DynamicObject[]{tenant}, OperateOption.create());
    }

    private static String errors(OperationResult result) {
        // The top-level message comes first, then each error message. String.valueOf turns a null
        // message into the text "null" instead of failing.
        StringBuilder s = new StringBuilder(String.valueOf(result.getMessage()));
        result.getAllErrorInfo().forEach(e -> s.append(e.getMessage()));
        return s.toString();
    }

    @Test
    void aSecondTenantWithTheSameIdsAndAChangedTenantIdAreRefused() {
        DynamicObject first = tenant("V1", "tn-v1", "1002");
        assertTrue(save(first).isSuccess());

        // Same tenantid and accountid as V1 under a new number; the refusal names the existing V1.
        OperationResult twin = save(tenant("V2", "tn-v1", "1002"));
        assertFalse(twin.isSuccess());
        assertTrue(errors(twin).contains("编码：“V1”，已存在相同的租户ID、租户数据中心。"), errors(twin));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "ctsy_tenant");
        stored.set("tenantid", "tn-v1-changed");
        // Changing tenantid on a stored tenant is refused, and the stored value stays tn-v1.
        OperationResult changed = save(stored);
        assertFalse(changed.isSuccess());
        assertTrue(errors(changed).contains("保存失败。不允许修改“租户ID”。"), errors(changed));
        assertEquals("tn-v1", BusinessDataServiceHelper.loadSingle(first.getPkValue(), "ctsy_tenant").getString("tenantid"));
    }

    @Test
    void validatorsRunBeforeThePlugInWhichCancelsForNonAdministrators() {
        assertTrue(save(tenant("V3", "tn-v3", "1001")).isSuccess());
        // From here on the current user is 101, whom the plug-in does not accept as an
        // administrator.
        RequestContext.get().setCurrUserId(101L);

        OperationResult twin = save(tenant("V4", "tn-v3", "1001"));
        // The duplicate error still appears for user 101, which shows the validators run before
        // the plug-in's administrator check.
        assertTrue(errors(twin).contains("已存在相同的租户ID、租户数据中心"), errors(twin));

        // A valid new tenant is cancelled by the plug-in: the message is on getMessage and no
        // primary keys are reported as saved.
        OperationResult fresh = save(tenant("V5", "tn-v5", "1001"));
        assertFalse(fresh.isSuccess());
        assertEquals("只有管理员才可以操作租户。", fresh.getMessage());
        assertTrue(fresh.getSuccessPkIds().isEmpty());
    }

    @Test
    void aChangedDataCenterAndASecondGroupTenantAreRefused() {
        DynamicObject first = tenant("V6", "tn-v6", "1002");
        assertTrue(save(first).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "ctsy_tenant");
        // Changing accountid on a stored tenant is refused the same way as a tenantid change.
        stored.set("accountid", "1003");
        assertTrue(errors(save(stored)).contains("保存失败。不允许修改“租户数据中心”。"));

        // Saved through Fixtures.saved rather than the save operation, as an existing group
        // tenant; it is deleted in finally.
        DynamicObject group = Fixtures.saved("ctsy_tenant", "number", "V7", "tenantid", "tn-v7", "accountid", "1001",
                "tenanttype", "0");
        try {
            // A second tenant with tenanttype "0" is refused while V7 exists.
            DynamicObject second = tenant("V8", "tn-v8", "1001");
            second.set("tenanttype", "0");
            OperationResult refused = save(second);
            assertTrue(errors(refused).contains("保存失败。只能有一个租户为集团租户，请检查修改租户属性。"), errors(refused));
        } finally {
            Orm.delete("ctsy_tenant", new Object[]{group.getPkValue()});
        }
    }
}
