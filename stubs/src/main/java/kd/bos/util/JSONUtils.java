/*
 * Host stand-in (SDK): JSON text of an object.
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
