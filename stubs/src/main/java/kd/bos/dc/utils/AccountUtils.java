/*
 * Host stand-in (SDK): finds an account (data center) with its database instances: one PostgreSQL
 * instance (dbtype "1") per route of the settings (db.routes), on the database and user of jdbc.url
 * and jdbc.user, read-only as db.readonly says.
 */
package kd.bos.dc.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import standin.Settings;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        Account account = new Account();
        String url = Settings.get("jdbc.url");
        String database = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", "");
        for (String route : routes().keySet()) {
            DBInstance instance = new DBInstance();
            instance.setDbtype("1");
            instance.setRouteKey(route);
            instance.setReadOnly(Settings.get("db.readonly"));
            instance.setDbuser(Settings.get("jdbc.user"));
            instance.setDBInsatnce(database);
            account.getDBInstanceList().add(instance);
        }
        return account;
    }

    /** The routes of the settings, route to name. */
    static Map<String, String> routes() {
        Map<String, String> routes = new LinkedHashMap<>();
        for (String item : Settings.get("db.routes").split(",")) {
            String[] parts = item.trim().split(":", 2);
            routes.put(parts[0], parts.length > 1 ? parts[1] : parts[0]);
        }
        return routes;
    }
}
