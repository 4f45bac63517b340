/*
 * Host stand-in (SDK): a text label.
 */
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text = " + text);
    }
}
