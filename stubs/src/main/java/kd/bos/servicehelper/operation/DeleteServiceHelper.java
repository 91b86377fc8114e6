/* Stand-in for the platform: deletes records of an entity from the stand-in store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {

    /** Deletes the records meeting the filters (all of them for null); returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    /** Deletes the records of the entity type with these primary keys. */
    public static void delete(DynamicObjectType entityType, Object[] pks) {
        Store.deleteByPks(entityType.getName(), pks);
    }
}
