/* Stand-in for the platform: helpers over entity types. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityTypeUtil {

    /** The entry entities of a main entity, in their order. */
    public static List<EntityType> getEntryEntities(MainEntityType type) {
        List<EntityType> entries = new ArrayList<>(type.getAllEntities().values());
        entries.remove(type);
        return entries;
    }
}
