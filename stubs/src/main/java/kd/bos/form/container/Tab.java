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

    /** The page shown: the one last activated, else the first page the metadata lists for this tab (items). */
    public String getCurrentTab() {
        String active = (String) state("activeTab");
        if (active == null && view instanceof kd.bos.mvc.form.FormView) {
            List<String> pages = ((kd.bos.mvc.form.FormView) view).getMeta().items.get(key);
            active = pages == null || pages.isEmpty() ? null : pages.get(0);
        }
        return active;
    }

    /** The user selects a page. */
    public void select(String tabKey) {
        activeTab(tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
