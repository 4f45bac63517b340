/*
 * Host stand-in (SDK): a property of an entity type, as the project's code reads it.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The column (or, for collections, the table) that stores the property. */
    String getAlias();

    LocaleString getDisplayName();
}
