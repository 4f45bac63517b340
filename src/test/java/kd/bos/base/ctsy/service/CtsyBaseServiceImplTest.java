/*
 * Calls the tenant service that ServiceFactory returns, both directly and through
 * DispatchServiceHelper, and checks its answers against rows saved in each test. The tests cover
 * three lookups: the tenant of an org through its relation row, whether a tenant has distribution
 * schemes for the entities named by their domains, and the ISC database links of a tenant. The
 * last test checks that ServiceFactory throws KDBizException for a name it has no implementation
 * for.
 */
package kd.bos.base.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyBaseService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.ctsy.servicehelper.ServiceFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Fixtures;

/** The tenant service as other apps reach it, answered locally. */
class CtsyBaseServiceImplTest {

    /**
     * Looked up once for the class; the cast relies on ServiceFactory resolving this name to an
     * ICtsyBaseService implementation.
     */
    private static final ICtsyBaseService SERVICE = (ICtsyBaseService) ServiceFactory.getService("ICtsyBaseService");

    @Test
    void organizationsMapToTheTenantsTheyAreRelatedTo() {
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", "S1", "tenantid", "tn-s1", "accountid", "1001",
                "tenanttype", "2", "enable", "1");
        DynamicObject unit = Fixtures.saved("bos_org", "number", "S1-U");
        DynamicObject other = Fixtures.saved("bos_org", "number", "S1-V");
        // Only unit gets a relation row, so other has no tenant.
        Fixtures.saved("ctsy_tenantorgrelation", "tenantid", tenant.getPkValue(), "orgid", unit.getPkValue(), "type", "1");

        CtsyTenant one = SERVICE.getCtsyTenant((Long) unit.getPkValue());
        assertEquals("tn-s1", one.getTenantId());
        // accountid was saved as the string "1001" but comes back as the long 1001L.
        assertEquals(1001L, one.getAccountId());
        assertEquals("2", one.getTenantType());
        assertNull(SERVICE.getCtsyTenant((Long) other.getPkValue()));

        // Given a list of org ids, the service answers with a map keyed by org id that holds only
        // the orgs that have a tenant, so other is absent rather than mapped to null.
        @SuppressWarnings("unchecked")
        Map<Long, CtsyTenant> many = (Map<Long, CtsyTenant>) DispatchServiceHelper.invokeBizService("bos", "ctsy",
                "ICtsyBaseService", "getCtsyTenant", Arrays.asList((Long) unit.getPkValue(), (Long) other.getPkValue()));
        assertEquals(Collections.singleton(unit.getPkValue()), many.keySet());
    }

    @Test
    void distributionSchemesAreFoundByTheirGroupsEntity() {
        DynamicObject tenant = Fixtures.saved("ctsy_tenant", "number", "S2", "tenantid", "tn-s2", "accountid", "1001");
        // The domain's basedataid names the entity bos_org, and the scheme reaches the tenant
        // through its multi-reference multenantid.
        DynamicObject group = Fixtures.saved("ctsy_domain", "number", "S2-G", "basedataid", "bos_org");
        Fixtures.saved("ctsy_distribut_scheme", "number", "S2-D", "group", group.getPkValue(),
                "multenantid", new Object[]{tenant.getPkValue()});

        // Every entity asked for appears in the result: bos_org is true because the scheme's
        // domain names it, and bos_user is false because no scheme of tn-s2 does.
        Map<String, Boolean> found = SERVICE.hasDistributionScheme("tn-s2", Arrays.asList("bos_org", "bos_user"));
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("bos_org", true);
        expected.put("bos_user", false);
        assertEquals(expected, found);
        // An empty entity list gives an empty map, not null.
        assertTrue(SERVICE.hasDistributionScheme("tn-s2", Collections.emptyList()).isEmpty());
    }

    @Test
    void aTenantsLinksAreItsIerpLinkAndItsAccountsApiLink() {
        // Saved through the save operation rather than Fixtures.saved, so the operation's plug-ins
        // run.
        DynamicObject tenant = Fixtures.tenant("S3", "tn-s3", "1003");
        OperationServiceHelper.executeOperate("save", "ctsy_tenant", new DynamicObject[]{tenant}, OperateOption.create());

        List<ISCDataBaseLink> links = SERVICE.getISCDataBaseLink("tn-s3", "1003");
        // The link numbers are built from the tenant number and the account id: S3 and 1003 give
        // S3_1003 and API_S3_1003. The list is sorted before comparing because the service's order
        // is not asserted.
        assertEquals(Arrays.asList("API_S3_1003", "S3_1003"),
                links.stream().map(ISCDataBaseLink::getNumber).sorted().collect(Collectors.toList()));
        // A tenant id with no tenant gives an empty list, not null.
        assertTrue(SERVICE.getISCDataBaseLink("tn-none", "1003").isEmpty());
    }

    @Test
    void anUnknownServiceNameIsRefused() {
        // The exception's message names the service that was asked for.
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("IUnknownService"));
        assertEquals("IUnknownService对应的服务实现在bos未找到。", e.getMessage());
    }
}
