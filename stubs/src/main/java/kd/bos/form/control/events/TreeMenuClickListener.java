/* Stand-in for the platform: told of clicks on a navigation menu. */
package kd.bos.form.control.events;

public interface TreeMenuClickListener {

    void treeMenuClick(TreeNodeEvent evt);

    void treeMenuDoubleClick(TreeNodeEvent evt);
}
