/*
 * Maps each tenant type to its stored string code, "0" through "5", which getType returns.
 */
package kd.bos.base.ctsy.common;

/**
 * 租户类型枚举
 *
 */
public enum TenantType {
    GROUP("0"), COMPANY("1"), BRANCH_COMPANY("2"), BUSINESS_DIVISION("3"), DEPARTMENT("4"), FACTORY("5");

    private final String type;


    TenantType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
