/* Stand-in for the platform: a control on a form. What the user would see of it is kept in its state and logged on the screen. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    /** The client of the page this control is on. */
    protected IClientViewProxy clientViewProxy;
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** The user clicks this control. */
    public void click() {
        fireClick(new EventObject(this));
    }

    /** Tells the click listeners of a click; controls whose clicks carry more (a chart's point) pass their own event. */
    protected void fireClick(EventObject e) {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    /** What the user sees of this control, by property. */
    public Map<String, Object> getState() {
        return state;
    }

    public Object state(String property) {
        return state.get(property);
    }

    /** Keeps a property the user sees and logs it on the screen. */
    protected void show(String property, Object value) {
        state.put(property, value);
        standin.Screen.log(view == null ? null : view.getPageId(), key + "." + property + " = " + standin.Screen.text(value));
    }
}
