/* Stand-in for the platform: the entity types of forms, bills and base data, from their metadata. */
package kd.bos.entity;

public class EntityMetadataCache {

    /** The main entity type of an entity: from its metadata, else from its seed records; null when unknown. */
    public static MainEntityType getDataEntityType(String entityId) {
        if (standin.Meta.form(entityId) != null) {
            return standin.Meta.form(entityId).entityType();
        }
        return standin.Store.seededType(entityId);
    }
}
