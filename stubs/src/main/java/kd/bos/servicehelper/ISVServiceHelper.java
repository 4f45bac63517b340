/*
 * Host stand-in (SDK): the developer (ISV) of this host, from the settings.
 */
package kd.bos.servicehelper;

import standin.Settings;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(Settings.get("isv"));
    }

    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
