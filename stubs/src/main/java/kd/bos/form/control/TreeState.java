/*
 * Host stand-in (SDK): the focused node of a tree, as a map of id, parent and text.
 */
package kd.bos.form.control;

import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode;

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }
}
