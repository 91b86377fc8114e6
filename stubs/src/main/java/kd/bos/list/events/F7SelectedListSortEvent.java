/* Stand-in for the platform: the user reordered an F7 selected list; carries the item values in the new order. */
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

public class F7SelectedListSortEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Object> sortItems;

    public F7SelectedListSortEvent(Object source, List<Object> sortItems) {
        super(source);
        this.sortItems = sortItems;
    }

    public List<Object> getSortItems() {
        return sortItems;
    }
}
