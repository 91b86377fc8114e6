/* Stand-in for the platform: holds a view's plug-ins and fires events on each in turn. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }

    /** Fires an event on every plug-in, in the order they were registered. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugIns)) {
            event.accept(p);
        }
    }
}
