/*
 * Host stand-in (SDK): a database instance of an account (data center).
 */
package kd.bos.dc.api.model;

public class DBInstance {
    private String dbtype;
    private String routeKey;
    private String readOnly;
    private String dbuser;
    private String dbInstance;

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDBInsatnce() {
        return dbInstance;
    }

    public void setDBInsatnce(String dbInstance) {
        this.dbInstance = dbInstance;
    }
}
