/* Stand-in for the platform: a drop-down field; its items are "value=caption" pairs from the metadata. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {

    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public ComboProp(String name) {
        super(name, String.class, null);
    }

    /** Item value to caption. */
    public Map<String, String> getItems() {
        return items;
    }

    public String getItemByName(String value) {
        return items.get(value);
    }
}
