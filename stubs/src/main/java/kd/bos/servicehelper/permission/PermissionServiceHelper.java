/*
 * Host stand-in (SDK): permissions. Administrators are the users named in the settings
 * (admin.users) or marked isadmin on bos_user; they hold every permission, other users none.
 */
package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;
import standin.Settings;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        if (Arrays.asList(Settings.get("admin.users").split(",")).contains(String.valueOf(userId))) {
            return true;
        }
        DynamicObject user = Orm.loadOne("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isAdminUser(userId);
    }
}
