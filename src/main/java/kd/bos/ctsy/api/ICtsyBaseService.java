/*
 * The multi-tenant base service other apps call through ServiceFactory: the tenant of each
 * organization, whether a tenant has distribution schemes for entities, a tenant's integration
 * links, and the callback of a comparison run.
 */
package kd.bos.ctsy.api;

import java.util.List;
import java.util.Map;

public interface ICtsyBaseService {

    CtsyTenant getCtsyTenant(Long orgId);

    Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds);

    Map<String, Boolean> hasDistributionScheme(String tenantId, List<String> entityIds);

    List<ISCDataBaseLink> getISCDataBaseLink(String tenantId, String accountId);

    void callbackForComparisonResult(Map<String, Object> callbackParams);
}
