/*
 * Host stand-in (SDK): registers dynamic plug-ins and their bindings (entities bos_dynplugin and
 * bos_dynpluginbind); forms built on a bound template get the plug-in (standin.Plugins).
 */
package kd.bos.servicehelper.dynplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Orm;

public class DynamicPluginServiceHelper {

    public static List<Object> loadDynPluginID(DynPlugin plugin) {
        return Orm.ids("bos_dynplugin", new QFilter[]{new QFilter("number", "=", plugin.getNumber())}, null, -1);
    }

    public static void saveDynPlugin(DynPlugin plugin) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_dynplugin");
        obj.set("number", plugin.getNumber());
        obj.set("classname", plugin.getClassName());
        obj.set("bizapp", plugin.getBizapp());
        obj.set("client", plugin.getClient());
        obj.set("eventmethod", plugin.getEventmethod());
        obj.set("codetype", plugin.getCodeType());
        obj.set("interfacetype", plugin.getInterfacetype());
        obj.set("isv", plugin.getIsv());
        obj.set("plugindesc", plugin.getPlugindesc());
        Orm.save(new DynamicObject[]{obj});
    }

    public static void saveDynPluginBind(DynPluginBind bind) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_dynpluginbind");
        obj.set("number", bind.getNumber());
        obj.set("objecttype", bind.getObjecttype());
        obj.set("enable", bind.getEnable());
        obj.set("isv", bind.getIsv());
        obj.set("operationkey", bind.getOperationkey());
        obj.set("dynplugin", bind.getDynpluginId());
        Orm.save(new DynamicObject[]{obj});
    }
}
