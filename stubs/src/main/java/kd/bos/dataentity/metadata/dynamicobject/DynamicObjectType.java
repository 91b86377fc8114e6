/* Stand-in for the platform: the type of a dynamic object, an ordered set of named properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Cloneable {

    private String name;
    private LocaleString displayName;
    private Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void addProperty(IDataEntityProperty property) {
        if (property != null) {
            properties.put(property.getName(), property);
        }
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The property at an index, in the order the properties were added. */
    public IDataEntityProperty getProperty(int index) {
        return getProperties().get(index);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>(properties);
        return copy;
    }
}
