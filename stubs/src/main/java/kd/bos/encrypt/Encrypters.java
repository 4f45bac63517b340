/*
 * Host stand-in (SDK): the reversible encoding of stored secrets. Encoded text carries a prefix so
 * that plain text passes decode unchanged.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String PREFIX = "enc:";

    public static String encode(String text) {
        if (text == null || text.startsWith(PREFIX)) {
            return text;
        }
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
