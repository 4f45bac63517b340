/*
 * The tenant an organization belongs to: tenant id, account (data center) id and tenant type.
 */
package kd.bos.ctsy.api;

import java.io.Serializable;

public class CtsyTenant implements Serializable {
    private static final long serialVersionUID = 1L;
    private String tenantId;
    private Long accountId;
    private String tenantType;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getTenantType() {
        return tenantType;
    }

    public void setTenantType(String tenantType) {
        this.tenantType = tenantType;
    }
}
