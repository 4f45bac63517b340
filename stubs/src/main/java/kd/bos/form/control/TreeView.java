/*
 * Host stand-in (SDK): a tree of nodes with one focused node.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        show("node " + describe(node, ""));
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
        show("nodes cleared");
    }

    public void expand(String nodeId) {
        show("expanded " + nodeId);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parent", node.getParentid());
        focus.put("text", node.getText());
        treeState.setFocusNode(focus);
        show("focus " + node.getId() + " " + node.getText());
    }

    /** The node with this id among all nodes, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String describe(TreeNode node, String indent) {
        StringBuilder s = new StringBuilder(node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                s.append("\n  ").append(indent).append(describe(child, indent + "  "));
            }
        }
        return s.toString();
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }
}
