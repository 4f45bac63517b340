/*
 * Host stand-in: the services other apps offer through DispatchServiceHelper: an app's own
 * ServiceFactory (kd.bos.<app>.servicehelper.ServiceFactory), or the stand-ins registered here for
 * hosts that are not rebuilt.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public final class Services {
    private static final Map<String, String> STAND_INS = new HashMap<>();

    static {
        STAND_INS.put("iscb/IscDataCompService", "standin.IscDataCompService");
        STAND_INS.put("iscb/ISCDataCopyService", "standin.IscDataCopyService");
    }

    private Services() {
    }

    public static Object find(String appId, String serviceName) {
        String standIn = STAND_INS.get(appId + "/" + serviceName);
        if (standIn != null) {
            return kd.bos.dataentity.TypesContainer.getOrRegisterSingletonInstance(standIn);
        }
        try {
            Class<?> factory = Class.forName("kd.bos." + appId + ".servicehelper.ServiceFactory");
            return factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("no service " + serviceName + " in app " + appId);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
