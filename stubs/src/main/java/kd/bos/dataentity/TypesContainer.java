/*
 * Host stand-in (SDK): creates instances of classes by name, or one shared instance per class.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Operations;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static <T> T createInstance(String className) {
        return Operations.newInstance(className);
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, Operations::newInstance);
    }
}
