/* Stand-in for the platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /** The column name in the database; empty for properties that are not stored. */
    String getAlias();

    /** The column's java.sql.Types code. */
    int getDbType();
}
