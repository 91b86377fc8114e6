/* Stand-in for the platform: the common part of dynamic properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private LocaleString displayName;
    private boolean dbIgnore;
    private Class<?> propertyType = Object.class;
    private String alias;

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

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public String getAlias() {
        return dbIgnore ? null : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getDbType() {
        Class<?> t = propertyType;
        if (t == String.class) {
            return java.sql.Types.VARCHAR;
        } else if (t == java.math.BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        } else if (t == Integer.class) {
            return java.sql.Types.INTEGER;
        } else if (t == java.util.Date.class) {
            return java.sql.Types.TIMESTAMP;
        } else if (t == Boolean.class) {
            return java.sql.Types.CHAR;
        }
        return java.sql.Types.BIGINT;
    }

    /** The value a new object holds for this property. */
    public Object getDefaultValue() {
        return null;
    }
}
