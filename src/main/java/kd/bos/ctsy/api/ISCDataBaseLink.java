/*
 * An integration link of a tenant, as isc_database_link holds it.
 */
package kd.bos.ctsy.api;

import java.io.Serializable;

/**
 * A plain bean with no checks, so every field may stay null. ICtsyBaseService.getISCDataBaseLink
 * returns lists of it to callers, and it implements Serializable.
 */
public class ISCDataBaseLink implements Serializable {
    /**
     * Because the value is fixed, instances serialized before a field was added can still be read.
     */
    private static final long serialVersionUID = 1L;
    /**
     * id is boxed, so an unset link holds null rather than 0.
     */
    private Long id;
    private String account;
    private String appId;
    private String number;
    private String name;
    private String databaseType;
    /**
     * The query analyzer masks the t_isc_database_link columns fappsecret_new and fnewpwd as
     * secrets; this field and newPwd carry values of the same names.
     */
    private String appSecretNew;
    private String currentAccount;
    private String ierpProxyUser;
    private String newPwd;
    /**
     * serverIp and serverPort are both Strings, so the port is neither parsed nor range-checked
     * here.
     */
    private String serverIp;
    private String serverPort;
    private String webApp;
    /**
     * tenant is a String, like tenantId in CtsyTenant and the tenantId argument of
     * getISCDataBaseLink.
     */
    private String tenant;
    private String user;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getAppSecretNew() {
        return appSecretNew;
    }

    public void setAppSecretNew(String appSecretNew) {
        this.appSecretNew = appSecretNew;
    }

    public String getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(String currentAccount) {
        this.currentAccount = currentAccount;
    }

    public String getIerpProxyUser() {
        return ierpProxyUser;
    }

    public void setIerpProxyUser(String ierpProxyUser) {
        this.ierpProxyUser = ierpProxyUser;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getWebApp() {
        return webApp;
    }

    public void setWebApp(String webApp) {
        this.webApp = webApp;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
