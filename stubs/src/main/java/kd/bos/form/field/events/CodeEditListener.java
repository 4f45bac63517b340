/*
 * Host stand-in (SDK): listens to the code editor's hint requests.
 */
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {
    default void customHints(Map<String, Object> word) {
    }

    default void getHints(Map<String, Object> word) {
    }
}
