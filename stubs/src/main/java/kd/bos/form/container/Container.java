/* Stand-in for the platform: a panel holding other controls. Plug-ins may add and remove controls at run time; the view then finds them by key. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Folds or unfolds the panel. */
    public void setCollapse(boolean collapse) {
        show("collapse", collapse);
    }

    /** Adds controls, given as metadata maps (ControlAp.createControl), at the end of the panel. */
    public void addControls(List<Map<String, Object>> metas) {
        insertControls(items.size(), metas);
    }

    /** Inserts controls, given as metadata maps, at a position of the panel. */
    public void insertControls(int index, List<Map<String, Object>> metas) {
        int at = Math.max(0, Math.min(index, items.size()));
        for (Map<String, Object> meta : metas) {
            Control c = standin.Forms.fromMeta(meta);
            items.add(at++, c);
            if (view instanceof FormView) {
                ((FormView) view).addRuntimeControl(c);
            }
        }
        showItems();
    }

    /** Removes the controls with these keys from the panel (at any depth) and from the view. */
    public void deleteControls(String... keys) {
        List<String> gone = Arrays.asList(keys);
        remove(items, gone);
        if (view instanceof FormView) {
            for (String key : keys) {
                ((FormView) view).removeControl(key);
            }
        }
        showItems();
    }

    private static void remove(List<Control> list, List<String> keys) {
        list.removeIf(c -> keys.contains(c.getKey()));
        for (Control c : list) {
            if (c instanceof Container) {
                remove(((Container) c).items, keys);
            }
        }
    }

    private void showItems() {
        List<String> keys = new ArrayList<>();
        for (Control c : items) {
            keys.add(c.getKey());
        }
        show("items", keys);
    }
}
