/* Stand-in for the platform: a list of items of which one is active; clicking an item tells the listeners. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Adds items after those already shown. */
    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
        show("items", new ArrayList<>(items));
    }

    /** Marks an item active without telling the listeners. */
    public void activeItem(String itemId) {
        show("activeItem", itemId);
    }

    /** The user clicks an item: it becomes active and the listeners hear of it. */
    public void clickItem(String itemId) {
        activeItem(itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
