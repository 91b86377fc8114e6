/* Stand-in for the platform: the navigation menu of an app home; its nodes pass the add-nodes listeners before they show. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {

    private final List<TreeMenuClickListener> clickListeners = new ArrayList<>();
    private final List<TreeMenuAddNodesListener> addNodesListeners = new ArrayList<>();
    private List<TreeMenuNode> nodes = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        addNodesListeners.add(listener);
    }

    /** Shows these nodes, after the add-nodes listeners have had their say. */
    public void addNodes(List<TreeMenuNode> newNodes) {
        List<TreeMenuNode> list = new ArrayList<>(newNodes);
        for (TreeMenuAddNodesListener l : new ArrayList<>(addNodesListeners)) {
            l.addNodes(new TreeMenuAddNodesEvent(this, list));
        }
        nodes = list;
        show("nodes", TreeMenuNode.texts(list));
    }

    public List<TreeMenuNode> getNodes() {
        return nodes;
    }

    /** The user clicks a node. */
    public void clickNode(String nodeId) {
        for (TreeMenuClickListener l : new ArrayList<>(clickListeners)) {
            l.treeMenuClick(new TreeNodeEvent(this, null, nodeId));
        }
    }
}
