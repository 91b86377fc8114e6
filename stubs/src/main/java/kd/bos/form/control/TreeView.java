/* Stand-in for the platform: a tree of nodes. It keeps the nodes, focus and expanded nodes the user sees and fires click, expand (query) and check events. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    /** The top nodes, shown live: children added to a node after addNode show too. */
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** The focused and expanded nodes of a tree. */
    public static class TreeState {

        private String focusNodeId;
        private final List<String> expandedNodes = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getExpandedNodes() {
            return expandedNodes;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        if (!queryListeners.contains(listener)) {
            queryListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!checkListeners.contains(listener)) {
            checkListeners.add(listener);
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        show("nodes", nodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNodeId = null;
        treeState.expandedNodes.clear();
        show("nodes", nodes);
    }

    /** Shows a node's new text, icon and data in place of the node with the same id. */
    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old != null) {
            old.setText(node.getText());
            old.setIcon(node.getIcon());
            old.setData(node.getData());
            old.setIsOpened(node.isOpened());
            show("nodes", nodes);
        }
    }

    /** The node with this id, or null. */
    public TreeNode find(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Puts the focus on a node, without telling the listeners. */
    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        show("focus", node.getId());
    }

    public void expand(String nodeId) {
        if (!treeState.expandedNodes.contains(nodeId)) {
            treeState.expandedNodes.add(nodeId);
        }
        show("expanded", new ArrayList<>(treeState.expandedNodes));
    }

    public void collapse(String nodeId) {
        treeState.expandedNodes.remove(nodeId);
        show("expanded", new ArrayList<>(treeState.expandedNodes));
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void setRootVisible(boolean visible) {
        show("rootVisible", visible);
    }

    public void setMulti(boolean multi) {
        show("multi", multi);
    }

    public void setDraggable(boolean draggable) {
        show("draggable", draggable);
    }

    /** The user clicks a node: it gets the focus and the listeners hear of it. */
    public void clickNode(String nodeId) {
        TreeNode node = find(nodeId);
        treeState.focusNodeId = nodeId;
        show("focus", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** The user expands a node: the query listeners are asked for its children. */
    public void expandNode(String nodeId) {
        TreeNode node = find(nodeId);
        expand(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** The user ticks (or unticks) a node's check box. */
    public void checkNode(String nodeId, boolean checked) {
        TreeNode node = find(nodeId);
        show("checked " + nodeId, checked);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }
}
