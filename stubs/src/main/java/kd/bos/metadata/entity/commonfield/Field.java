/* Stand-in for the platform: the designer metadata of a field. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        props.put("key", key);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    public void setEmptyText(LocaleString emptyText) {
        props.put("emptyText", emptyText == null ? null : emptyText.toString());
    }

    /** The simple class name of the field's edit control. */
    public String editType() {
        return "FieldEdit";
    }

    public Map<String, Object> toMap() {
        return props;
    }
}
