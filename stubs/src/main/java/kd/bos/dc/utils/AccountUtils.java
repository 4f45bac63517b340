/*
 * Host stand-in (SDK): finds an account (data center) with its database instances.
 */
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        throw new UnsupportedOperationException("AccountUtils.getCorrectAccount");
    }
}
