/*
 * Host stand-in: the dynamic plug-ins bound (enabled) to a form template, read from
 * bos_dynpluginbind and bos_dynplugin.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Plugins {
    private Plugins() {
    }

    public static List<String> boundTo(String objectType) {
        List<String> classes = new ArrayList<>();
        QFilter[] filters = {new QFilter("objecttype", "=", objectType), new QFilter("enable", "=", "1")};
        for (DynamicObject row : Orm.query("bos_dynpluginbind", "dynplugin.classname", filters, null, -1)) {
            String className = row.getString("dynplugin.classname");
            if (className != null && !className.isEmpty() && !classes.contains(className)) {
                classes.add(className);
            }
        }
        return classes;
    }
}
