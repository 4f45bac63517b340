/*
 * Host stand-in: the settings of the stand-in host (standin.properties), each key overridable by a
 * system property of the same name.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Settings {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("standin.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : PROPS.getProperty(key, "");
    }
}
