/* Stand-in for the platform: a tab container; selecting a page tells the listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Shows a page without telling the listeners. */
    public void activeTab(String tabKey) {
        show("activeTab", tabKey);
    }

    public String getCurrentTab() {
        return (String) state("activeTab");
    }

    /** The user selects a page. */
    public void select(String tabKey) {
        activeTab(tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
