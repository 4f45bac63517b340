/*
 * Host stand-in (SDK): the type of a DynamicObject: its name, table (alias), display name and
 * properties. Query rows get a type of their own whose properties are the selected names.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private String alias;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void registerProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** The primary key property, "id" where the type has one. */
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
