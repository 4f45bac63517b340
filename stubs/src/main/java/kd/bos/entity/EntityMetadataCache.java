/*
 * Host stand-in (SDK): entity types read from the stand-in's metadata; null for an unknown entity.
 */
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
