/*
 * Host stand-in (SDK): the address of this host's web application (the stand-in HTTP server).
 */
package kd.bos.url;

import standin.Settings;

public class UrlService {

    public static String getDomainContextUrl() {
        return "http://localhost:" + Settings.get("http.port") + "/ierp";
    }
}
