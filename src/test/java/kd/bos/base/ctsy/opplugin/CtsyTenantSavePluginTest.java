/*
 * Runs the ctsy_tenant save operation on tenants created through the TenantHost extension and
 * checks which integration link and data source the plugin keeps or creates. resave reloads a
 * tenant, applies field changes, saves through the operation and reloads it again. links counts
 * rows with one number across isc_database_link and isc_data_source, so 2 means one link plus one
 * data source.
 */
package kd.bos.base.ctsy.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Orm;
import standin.TenantHost;

/** The save operation of ctsy_tenant (CtsyTenantSavePlugin) on saved tenants. */
@ExtendWith(TenantHost.class)
class CtsyTenantSavePluginTest {

    /**
     * fieldValues alternate field name and value; the save must succeed, otherwise the reload
     * would not show the plugin's changes.
     */
    private static DynamicObject resave(DynamicObject tenant, String... fieldValues) {
        DynamicObject stored = Orm.loadOne("ctsy_tenant", tenant.getPkValue());
        for (int i = 0; i < fieldValues.length; i += 2) {
            stored.set(fieldValues[i], fieldValues[i + 1]);
        }
        assertTrue(OperationServiceHelper.executeOperate("save", "ctsy_tenant", new DynamicObject[]{stored},
                OperateOption.create()).isSuccess());
        return Orm.loadOne("ctsy_tenant", tenant.getPkValue());
    }

    /**
     * Counts both tables by the same number, since a link and its data source share it, as in
     * P1_1002.
     */
    private static int links(String number) {
        return Orm.count("isc_database_link", new QFilter[]{new QFilter("number", "=", number)})
                + Orm.count("isc_data_source", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void resavingFindsTheTenantsIerpLinkByIdOrNumberAndKeepsTheStoredDataCenterName() {
        DynamicObject tenant = TenantHost.saved("P1", "1002", TenantHost.port(), "1");
        String linkId = Orm.loadOne("ctsy_tenant", tenant.getPkValue()).getString("isclinkid");
        assertEquals(linkId, resave(tenant).getString("isclinkid"));
        // Even with isclinkid set to "0", the save finds the same link again, by number, and
        // writes its id back.
        assertEquals(linkId, resave(tenant, "isclinkid", "0").getString("isclinkid"));
        assertEquals(2, links("P1_1002"));

        // With the link row deleted, saving with the other port creates a new link. The typed
        // account number is replaced by the stored data center name, and the count stays at 2.
        Orm.delete("isc_database_link", new Object[]{Long.valueOf(linkId)});
        DynamicObject moved = resave(tenant, "serverport", String.valueOf(TenantHost.downPort()), "accountnumber", "1002");
        assertNotEquals(linkId, moved.getString("isclinkid"));
        assertEquals("租户数据中心", moved.getString("accountnumber"));
        assertEquals(2, links("P1_1002"));
        assertEquals("secret-P1", Orm.loadOne("isc_database_link", moved.getString("isclinkid")).getString("appsecret_new"));
    }

    @Test
    void aLocalTenantLosesItsStateAndGetsOnlyTheApiLinkAndLongNumbersAreCut() {
        DynamicObject local = TenantHost.saved("P2", "1001", TenantHost.port(), "1");
        // A tenant with account 1001 loses its state and isclinkid, and gets only links numbered
        // with the API_ prefix.
        DynamicObject saved = resave(local, "state", "S");
        assertEquals("", saved.getString("state"));
        assertEquals("", saved.getString("isclinkid"));
        assertEquals(0, links("P2_1001"));
        assertEquals(2, links("API_P2_1001"));

        // This long number makes the link's number and name longer than the cut lengths checked
        // below.
        String number = "P3-ABCDEFGHIJKLMNOPQRSTUVWXYZ-ABCDEFGHIJKLMNOPQRSTU";
        DynamicObject remote = TenantHost.saved(number, "1002", TenantHost.port(), "1");
        DynamicObject link = Orm.loadOne("isc_database_link", Orm.loadOne("ctsy_tenant", remote.getPkValue()).getString("isclinkid"));
        // The link number is cut to the first 29 characters of "<number>_<account>", and the name
        // to 49 characters of the tenant name joined to the data center name.
        assertEquals((number + "_1002").substring(0, 29), link.getString("number"));
        assertEquals(("租户" + number + "_租户数据中心").substring(0, 49), link.getString("name"));
    }
}
