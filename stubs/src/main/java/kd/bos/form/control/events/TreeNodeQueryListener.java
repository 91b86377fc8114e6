/* Stand-in for the platform: asked for the children of a tree node the user expands. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
