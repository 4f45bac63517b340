/*
 * Host stand-in (SDK): a code editor with its text, the selected part and hint listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.CodeEditListener;

public class CodeEdit extends Control {
    private String text = "";
    private String selectionText = "";
    private final List<CodeEditListener> customHintsListeners = new ArrayList<>();
    private final List<CodeEditListener> hintsListeners = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        show("text =\n" + this.text);
    }

    public String getSelectionText() {
        return selectionText;
    }

    public void setSelectionText(String selectionText) {
        this.selectionText = selectionText == null ? "" : selectionText;
    }

    public void addCustomHintsListerner(CodeEditListener listener) {
        customHintsListeners.add(listener);
    }

    public List<CodeEditListener> getCustomHintsListeners() {
        return customHintsListeners;
    }

    public void addHintsListener(CodeEditListener listener) {
        hintsListeners.add(listener);
    }

    public List<CodeEditListener> getHintsListeners() {
        return hintsListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        customHintsListeners.clear();
        hintsListeners.clear();
    }
}
