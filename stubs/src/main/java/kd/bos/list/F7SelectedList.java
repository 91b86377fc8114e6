/* Stand-in for the platform: the panel of a picking (F7) list's form that shows the picked rows; the user may remove, clear or reorder its items. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();
    private final List<F7SelectedListSortListener> sortListeners = new ArrayList<>();

    /** Shows these items in place of the ones shown. */
    public void addItems(List<ValueTextItem> newItems) {
        items.clear();
        items.addAll(newItems);
        show("items", new ArrayList<>(items));
    }

    /** The client empties the panel (the list's selection is not touched). */
    public void removeAllItemsByClient() {
        items.clear();
        show("items", new ArrayList<>(items));
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener l) {
        removeAllListeners.add(l);
    }

    public void addF7SelectedListSortListener(F7SelectedListSortListener l) {
        sortListeners.add(l);
    }

    /** The user removes the item with this value. */
    public void remove(String value) {
        items.removeIf(i -> i.getValue().equals(value));
        show("items", new ArrayList<>(items));
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeListeners)) {
            l.remove(new F7SelectedListRemoveEvent(this, value));
        }
    }

    /** The user removes all items. */
    public void removeAll() {
        removeAllItemsByClient();
        for (F7SelectedListRemoveAllListener l : new ArrayList<>(removeAllListeners)) {
            l.removeAll(new F7SelectedListRemoveEvent(this, null));
        }
    }

    /** The user drags the items into this order of values. */
    public void sort(List<Object> values) {
        for (F7SelectedListSortListener l : new ArrayList<>(sortListeners)) {
            l.sort(new F7SelectedListSortEvent(this, values));
        }
    }
}
