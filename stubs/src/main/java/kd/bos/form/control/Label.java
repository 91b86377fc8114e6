/* Stand-in for the platform: a text label; the user may click it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Label extends Control implements ISuportClick {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void setText(String text) {
        show("text", text);
    }

    public String getText() {
        return (String) state("text");
    }

    /** Shows a tip beside the label. */
    public void addTips(Tips tips) {
        show("tips", tips);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks an item (a link) of this label. */
    public void itemClick(String itemKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, itemKey));
        }
    }
}
