/* Stand-in for the platform: lets a plug-in change the nodes a navigation menu is about to show. */
package kd.bos.form.control.events;

public interface TreeMenuAddNodesListener {

    void addNodes(TreeMenuAddNodesEvent evt);
}
