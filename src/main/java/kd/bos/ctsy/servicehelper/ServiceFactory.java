/*
 * Maps a service name to an implementation class name in a fixed table, then obtains that class's
 * instance from TypesContainer. Names absent from the table fail with a localized business error.
 */
package kd.bos.ctsy.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>(1);

    static {
        SERVICES.put("ICtsyBaseService", "kd.bos.base.ctsy.service.CtsyBaseServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        // An unknown name, or null, finds no entry, so the error reports both the requested name
        // and the current app name.
        if (className == null) {
            String appName = Instance.getAppName();
            String msg = ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到。",
                    "ServiceFactory_0", "bos-base-formplugin");
            throw new KDBizException(String.format(msg, serviceName, appName));
        }

        // The result is typed Object, so callers must cast it to the expected service interface.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
