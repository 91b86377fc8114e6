/* Stand-in for the platform: told when a node of a tree is clicked. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
