/*
 * Host stand-in (SDK): calls the management center's API.
 */
package kd.bos.dc.utils;

import java.util.HashMap;

public class MCApiUtil {

    public static String callMcApiService(String path, String contentType, HashMap<String, String> header,
                                          HashMap<String, Object> params, int timeout) {
        throw new UnsupportedOperationException("MCApiUtil.callMcApiService");
    }
}
