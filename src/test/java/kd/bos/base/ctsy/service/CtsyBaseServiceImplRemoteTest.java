/*
 * Checks the tenant service's answers when an enabled group tenant (tenanttype "0") sits on
 * another account, with its serverip and serverport pointing at the port of the TenantHost
 * extension. The test saves a type "1" tenant linked to an org unit and a distribution scheme. It
 * switches off every other enabled group tenant, so the master saved here is the only one. It then
 * runs console calls through a Session and searches its output. The finally block deletes the
 * master and re-enables the group tenants, so later tests find the store as it was.
 */
package kd.bos.base.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.Orm;
import standin.TenantHost;

/** The tenant service with the enabled group tenant on another account: its host answers. */
@ExtendWith(TenantHost.class)
class CtsyBaseServiceImplRemoteTest {

    @Test
    void theGroupTenantsHostAnswersAndADownHostGivesNothing() {
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", "R1", "tenantid", "tn-r1", "accountid", "1001",
                "tenanttype", "1", "enable", "1");
        DynamicObject unit = Fixtures.saved("bos_org", "number", "R1-U");
        Fixtures.saved("ctsy_tenantorgrelation", "tenantid", tenant.getPkValue(), "orgid", unit.getPkValue(), "type", "1");
        DynamicObject group = Fixtures.saved("ctsy_domain", "number", "R1-G", "basedataid", "bos_org");
        Fixtures.saved("ctsy_distribut_scheme", "number", "R1-D", "group", group.getPkValue(),
                "multenantid", new Object[]{tenant.getPkValue()});
        // Every enabled group tenant is switched off so the master below is the only one; the same
        // array is switched back on in the finally block.
        DynamicObject[] groups = Orm.load("ctsy_tenant", new QFilter[]{new QFilter("tenanttype", "=", "0"),
                new QFilter("enable", "=", "1")}, null);
        for (DynamicObject other : groups) {
            other.set("enable", "0");
        }
        Orm.save(groups);
        // The master points at localhost on the TenantHost port, and its appsecret is stored
        // encoded with Encrypters.encode.
        DynamicObject master = Fixtures.saved("ctsy_tenant", "number", "R-M", "tenantid", "tn-rm", "accountid", "1002",
                "tenanttype", "0", "enable", "1", "serverip", "http://127.0.0.1", "serverport", String.valueOf(TenantHost.port()),
                "web_app", "/ierp", "appid", "app-rm", "appsecret", Encrypters.encode("s-rm"));
        try {
            // Console commands name the interface and method, then give the arguments as a JSON
            // array; here the argument is the org unit's primary key.
            String ask = "call ICtsyBaseService getCtsyTenant [" + unit.getPkValue() + "]";
            String schemes = "call ICtsyBaseService hasDistributionScheme [\"tn-r1\", [\"bos_org\", \"bos_user\"]]";
            Session up = new Session().run(ask, schemes);
            // accountId prints as the number 1001 although it was saved as the string "1001".
            assertTrue(up.output().contains("[result] {\"accountId\":1001,\"tenantId\":\"tn-r1\",\"tenantType\":\"1\"}"), up.output());
            assertTrue(up.output().contains("\"bos_org\":true") && up.output().contains("\"bos_user\":false"), up.output());

            // After the master is moved to TenantHost.downPort, the same two calls give null for
            // the tenant and an empty map for the schemes.
            master.set("serverport", String.valueOf(TenantHost.downPort()));
            Orm.save(new DynamicObject[]{master});
            Session down = new Session().run(ask, schemes);
            assertTrue(down.output().contains("[result] null\n") && down.output().contains("[result] {}\n"), down.output());
        } finally {
            // Cleanup runs even when an assertion fails, so a failed run does not leave a second
            // group tenant or disabled ones behind.
            Orm.delete("ctsy_tenant", new Object[]{master.getPkValue()});
            for (DynamicObject other : groups) {
                other.set("enable", "1");
            }
            Orm.save(groups);
        }
    }
}
