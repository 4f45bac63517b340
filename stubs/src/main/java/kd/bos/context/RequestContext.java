/*
 * Host stand-in (SDK): who is asking: account (data center), tenant, user and language. Each thread
 * starts from the settings; the stand-in's HTTP server switches it to another account.
 */
package kd.bos.context;

import kd.bos.lang.Lang;
import standin.Settings;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::fromSettings);
    private String accountId;
    private String tenantId;
    private long currUserId;
    private Lang lang;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext fromSettings() {
        RequestContext context = new RequestContext();
        context.accountId = Settings.get("context.accountId");
        context.tenantId = Settings.get("context.tenantId");
        context.currUserId = Long.parseLong(Settings.get("context.userId"));
        context.lang = Lang.valueOf(Settings.get("context.lang"));
        return context;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
