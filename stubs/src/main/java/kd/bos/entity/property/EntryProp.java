/*
 * Host stand-in (SDK): a collection property (an entry, or the rows of a multi-reference), stored
 * in its own table (alias) and holding rows of its item type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, String table, String kind, String refEntity, String displayName,
                     DynamicObjectType itemType) {
        super(name, table, kind, refEntity, displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
