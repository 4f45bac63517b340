/*
 * Host stand-in (SDK): the running service instance.
 */
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return "bos";
    }
}
