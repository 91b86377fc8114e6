/* Stand-in for the platform: the user changed the selected rows of an entry grid or card entry. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int[] newRows;

    public SelectRowsEvent(Object source, int[] newRows) {
        super(source);
        this.newRows = newRows;
    }

    /** The rows selected now. */
    public int[] getNewRows() {
        return newRows;
    }
}
