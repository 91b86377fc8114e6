/* Stand-in for the platform: the user checked or unchecked a node of a tree. */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    private static final long serialVersionUID = 1L;

    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
