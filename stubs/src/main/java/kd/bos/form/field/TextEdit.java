/*
 * Host stand-in (SDK): a text field editor; its button clicks reach the click listeners.
 */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
