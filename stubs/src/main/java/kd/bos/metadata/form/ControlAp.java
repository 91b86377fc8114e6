/* Stand-in for the platform: the designer metadata of a control. createControl gives the map the client receives; buildRuntimeControl the control object. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {

    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String key;
    private final List<ControlAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        props.put("controlId", id);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setStyle(Style style) {
        props.put("style", style.toMap());
    }

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setWidth(LocaleString width) {
        props.put("width", width == null ? null : width.toString());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height == null ? null : height.toString());
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    /** The controls inside this one (panels only). */
    public List<ControlAp> getItems() {
        return items;
    }

    /** The simple class name of the runtime control. */
    protected String runtimeType() {
        return "Control";
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(props);
        map.put("id", key);
        map.put("type", runtimeType());
        if (!items.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (ControlAp item : items) {
                children.add(item.createControl());
            }
            map.put("items", children);
        }
        return map;
    }

    public Control buildRuntimeControl() {
        return standin.Forms.fromMeta(createControl());
    }
}
